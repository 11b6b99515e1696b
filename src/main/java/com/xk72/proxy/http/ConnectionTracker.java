package com.xk72.proxy.http;

import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.core.ProxyHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * One open client connection of a proxy, so that it can be closed when the proxy stops. A
 * connection that waits for its next request closes at once; one that is busy ends after the
 * current exchange, or once its tunnel falls quiet.
 */
public class ConnectionTracker
{
	private final Socket clientSocket;
	private ProxyConnection connection;
	private boolean idle;
	private boolean closing;

	public ConnectionTracker(ProxyHandler handler, Socket clientSocket)
	{
		this.clientSocket = clientSocket;
		handler.getContext().getConnections().add(this);
	}

	public Socket getClientSocket()
	{
		return clientSocket;
	}

	/**
	 * Marks the connection idle (waiting for a request) or busy, and tells whether it must close.
	 */
	public synchronized boolean isClosing(boolean idle)
	{
		this.idle = idle;
		return closing;
	}

	public synchronized void markRequestRead()
	{
		idle = false;
	}

	public synchronized boolean isClosed()
	{
		return closing;
	}

	/**
	 * The remote connection now in use.
	 */
	public synchronized void setConnection(ProxyConnection connection)
	{
		this.connection = connection;
	}

	public synchronized void close()
	{
		closing = true;
		if(!idle)
			return;
		try
		{
			clientSocket.close();
			if(connection != null)
				connection.close();
		}
		catch(IOException e)
		{
		}
	}
}
