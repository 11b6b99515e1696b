package com.xk72.proxy.http;

import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.HttpInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

/**
 * A socket to the remote server, kept open across requests to the same protocol, host and port.
 */
public class HttpRemoteConnection implements ProxyConnection
{
	protected ProxyContext context;
	protected Socket socket;
	private HttpInputStream in;
	private OutputStream out;
	private String protocol;
	private String host;
	private int port;
	/** An exchange started and has not finished cleanly. */
	private boolean busy;
	private boolean viaProxy;

	public HttpRemoteConnection(ProxyContext context)
	{
		this.context = context;
	}

	/**
	 * Opens a new socket to the event's host and port, or to the external proxy for them, timing
	 * the name lookup and the connect.
	 */
	public void connect(ProxyEvent event) throws ProxyException, IOException
	{
		close();
		InetSocketAddress proxy = externalProxy(event);
		long start = System.currentTimeMillis();
		InetAddress address = InetAddress.getByName(proxy != null ? proxy.getHostString() : event.getHost());
		long resolved = System.currentTimeMillis();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(address, proxy != null ? proxy.getPort() : event.getPortOrDefault()));
		event.setDnsDuration(resolved - start);
		event.setConnectDuration(System.currentTimeMillis() - resolved);
		viaProxy = proxy != null;
		// Through a proxy the origin's address stays unknown.
		if(!viaProxy)
			event.setRemoteAddress(address);
		protocol = event.getProtocol();
		host = event.getHost();
		port = event.getPortOrDefault();
		busy = false;
		open(s);
	}

	/**
	 * Makes s the socket the streams are on.
	 */
	protected void open(Socket s) throws IOException
	{
		socket = s;
		in = new HttpInputStream(new BufferedInputStream(s.getInputStream()));
		out = new BufferedOutputStream(s.getOutputStream());
	}

	/**
	 * The external proxy this connection goes through for the event, or null.
	 */
	protected InetSocketAddress externalProxy(ProxyEvent event)
	{
		return context.getExternalProxy(event.getHost(), event.getProtocol());
	}

	/**
	 * Opens a new socket to where the current one goes.
	 */
	public void reconnect() throws IOException
	{
		close();
		Socket s = new Socket();
		s.connect(socket.getRemoteSocketAddress());
		open(s);
	}

	public void reuse(ProxyEvent event) throws ProxyException, IOException
	{
		if(!viaProxy)
			event.setRemoteAddress(socket.getInetAddress());
	}

	public boolean isConnected()
	{
		return socket != null && !socket.isClosed();
	}

	public boolean needsNewConnection(ProxyEvent event)
	{
		return !isConnected() || busy || !Objects.equals(protocol, event.getProtocol()) || !event.getHost().equalsIgnoreCase(host) || event.getPortOrDefault() != port;
	}

	public void startRequest()
	{
		busy = true;
	}

	public void exchangeFinished()
	{
		busy = false;
	}

	public HttpInputStream getInputStream()
	{
		return in;
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	@Override
	public void close() throws IOException
	{
		if(socket != null)
			socket.close();
	}
}
