/*
 * Runs the proxy's listening sockets. Each listen call binds a server socket and starts a daemon
 * accept thread, and each accepted socket gets a fresh handler from the supplier and its own
 * daemon thread. start binds the main port with the default handler factory and keeps the bound
 * port. stop closes the listeners and the tracked connections and resets the port to -1.
 */
package com.xk72.proxy.core;

import com.xk72.proxy.http.ConnectionTracker;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens on the proxy port, and on any other ports given to listen, and serves each accepted
 * socket with its own handler on its own thread.
 */
public class ProxyServer extends ProxyContext
{
	private static final Logger LOG = Logger.getLogger("com.xk72.proxy.core.ProxyServer");

	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private int port = -1;

	public ProxyServer()
	{
	}

	/**
	 * Listens on the proxy port (0 for a free one) and returns the port bound.
	 */
	public synchronized int start(int port) throws IOException
	{
		this.port = listen(port, this::createHandler);
		return this.port;
	}

	public synchronized int listen(int port, Supplier<ProxyHandler> handlers) throws IOException
	{
		ServerSocket server = new ServerSocket(port);
		listeners.add(server);
		Thread thread = new Thread(() -> accept(server, handlers), "Proxy port " + server.getLocalPort());
		// Daemon threads do not keep the JVM running once the other threads end.
		thread.setDaemon(true);
		thread.start();
		// The bound port, which differs from the argument when 0 was given.
		return server.getLocalPort();
	}

	private void accept(ServerSocket server, Supplier<ProxyHandler> handlers)
	{
		// stop closes the socket, accept then throws, the closed check skips the warning, and this
		// test ends the loop.
		while(!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				ProxyHandler handler = handlers.get();
				Thread thread = new Thread(() -> serve(handler, socket), "Proxy connection " + socket.getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			}
			catch(IOException e)
			{
				if(!server.isClosed())
					LOG.log(Level.WARNING, "Proxy port " + server.getLocalPort() + ": " + e, e);
			}
		}
	}

	private void serve(ProxyHandler handler, Socket socket)
	{
		try
		{
			handler.handleConnection(socket);
		}
		catch(Exception e)
		{
			LOG.log(Level.WARNING, "Connection from " + socket.getRemoteSocketAddress() + ": " + e, e);
		}
		finally
		{
			// Drops this socket's tracker whether handling ended normally or by exception, so
			// finished connections do not stay in the set.
			getConnections().removeIf(c -> c.getClientSocket() == socket);
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Closes every listener and every client connection.
	 */
	public synchronized void stop()
	{
		for(ServerSocket server : listeners)
		{
			try
			{
				server.close();
			}
			catch(IOException e)
			{
			}
		}
		listeners.clear();
		// The set comes from ConcurrentHashMap, so serve threads can remove entries while this
		// loop runs.
		for(ConnectionTracker connection : getConnections())
			connection.close();
		port = -1;
	}

	protected ProxyHandler createHandler()
	{
		return new SSLHttpProxyHandler(this);
	}
}
