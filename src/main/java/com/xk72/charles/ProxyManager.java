package com.xk72.charles;

import java.io.IOException;

/**
 * Owns the running proxy server and applies the configuration to it.
 */
public class ProxyManager
{
	private final CharlesContext ctx;
	private RecordingProxyServer server;
	private int httpPort = -1;

	public ProxyManager(CharlesContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Listens on the configured port, unless already listening.
	 */
	public synchronized void start() throws IOException
	{
		if(httpPort != -1)
			return;
		if(server == null)
			server = new RecordingProxyServer(ctx);
		httpPort = server.start(ctx.getConfiguration().getProxyConfiguration().getPort());
	}

	public synchronized void stop()
	{
		if(server != null)
			server.stop();
		httpPort = -1;
	}

	public synchronized void reset()
	{
		stop();
		server = null;
	}

	public synchronized boolean isEnabled()
	{
		return httpPort != -1;
	}

	/**
	 * The port the proxy listens on, or -1 when stopped.
	 */
	public synchronized int getHttpPort()
	{
		return httpPort;
	}

	/**
	 * There is no separate SSL port: https goes through the proxy port.
	 */
	public int getSslPort()
	{
		return -1;
	}

	/**
	 * Makes the running server use the current configuration.
	 */
	public void reconfigure()
	{
		ctx.getSSLManager().reset();
	}
}
