/*
 * Stands in for a connected socket while taking reads from a given stream, which may already hold
 * bytes read from that socket. Writes, closing, shutdown, timeouts, and the peer address and port
 * all go to the wrapped socket. The base Socket is built unconnected, so any method not overridden
 * here answers for that unconnected socket, not the wrapped one.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A connected socket whose input comes through a stream that may already hold bytes read from it,
 * so that a socket layered over this one sees those bytes first.
 */
public class WrappedSocket extends Socket
{
	private final Socket socket;
	private final InputStream input;

	public WrappedSocket(Socket socket, InputStream input)
	{
		this.socket = socket;
		this.input = input;
	}

	@Override
	public InputStream getInputStream()
	{
		return input;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}

	@Override
	public void close() throws IOException
	{
		// Closing the wrapped socket also closes its streams. input is affected only as far as it
		// reads from them.
		socket.close();
	}

	@Override
	public void shutdownInput() throws IOException
	{
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException
	{
		socket.shutdownOutput();
	}

	@Override
	public boolean isInputShutdown()
	{
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown()
	{
		return socket.isOutputShutdown();
	}

	@Override
	public int getSoLinger() throws SocketException
	{
		return socket.getSoLinger();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException
	{
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException
	{
		return socket.getSoTimeout();
	}

	@Override
	public InetAddress getInetAddress()
	{
		return socket.getInetAddress();
	}

	@Override
	public int getPort()
	{
		return socket.getPort();
	}
}
