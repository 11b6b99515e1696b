package com.xk72.charles;

import com.xk72.proxy.forwarding.ForwardingConfig;
import com.xk72.proxy.forwarding.ForwardingHandler;

import java.io.IOException;

/**
 * Owns the running proxy server and applies the configuration to it.
 */
public class ProxyManager
{
	private final CharlesContext ctx;
	private RecordingProxyServer server;

	public ProxyManager(CharlesContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Listens on the configured port and the forwards' local ports, unless already listening.
	 */
	public synchronized void start() throws IOException
	{
		if(isEnabled())
			return;
		if(server == null)
			server = new RecordingProxyServer(ctx);
		applyExternalProxies();
		applyThrottling();
		RecordingProxyServer proxy = server;
		proxy.start(ctx.getConfiguration().getProxyConfiguration().getPort());
		for(ForwardingConfig forward : ctx.getConfiguration().getProxyConfiguration().getForwards())
			proxy.listen(forward.getLocalPort(), () -> new ForwardingHandler(forward, proxy));
	}

	public synchronized void stop()
	{
		if(server != null)
			server.stop();
	}

	public synchronized void reset()
	{
		stop();
		server = null;
	}

	public synchronized boolean isEnabled()
	{
		return getHttpPort() != -1;
	}

	/**
	 * The port the proxy listens on, or -1 when stopped.
	 */
	public synchronized int getHttpPort()
	{
		return server != null ? server.getPort() : -1;
	}

	/**
	 * There is no separate SSL port: https goes through the proxy port.
	 */
	public int getSslPort()
	{
		return -1;
	}

	/**
	 * Hands the configuration's external proxies to the server.
	 */
	public synchronized void applyExternalProxies()
	{
		if(server != null)
			server.setExternalProxies(ctx.getConfiguration().getExternalProxyConfiguration());
	}

	/**
	 * Makes the running server use the current configuration.
	 */
	public void reconfigure()
	{
		ctx.getSSLManager().reset();
	}

	public boolean isThrottling()
	{
		return ctx.getConfiguration().getThrottlingConfiguration().isEnabled();
	}

	public void setThrottling(boolean throttling)
	{
		ctx.getConfiguration().getThrottlingConfiguration().setEnabled(throttling);
		applyThrottling();
	}

	public synchronized void applyThrottling()
	{
		if(server != null)
			server.setThrottling(ctx.getConfiguration().getThrottlingConfiguration());
	}

	/**
	 * The server reads the access list from the configuration at each request, so a new list
	 * holds from the next request on: there is nothing to hand on.
	 */
	public void applyAccessControl()
	{
	}
}
