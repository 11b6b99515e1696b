package com.xk72.proxy.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream of HTTP messages.
 */
public class HttpInputStream extends FilterInputStream
{
	public HttpInputStream(InputStream in)
	{
		super(in.markSupported() ? in : new BufferedInputStream(in));
	}

	/**
	 * Waits for the next message and skips the empty lines a client may send before it.
	 */
	public void beginMessage() throws IOException
	{
		int c;
		do
		{
			mark(1);
			c = read();
		}
		while(c == '\r' || c == '\n');
		reset();
	}

	public boolean hasBufferedData() throws IOException
	{
		return available() > 0;
	}

	/**
	 * Blocks until a byte can be read without taking it.
	 *
	 * @throws EOFException when the stream ends first
	 */
	public void waitForData() throws IOException
	{
		mark(1);
		if(read() == -1)
			throw new EOFException();
		reset();
	}
}
