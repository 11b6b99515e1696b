/*
 * Counts the bytes that reads return and stamps the time of the first one. HttpExchange reads a
 * response header through it to record its size and arrival.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Counts the bytes read through it and notes when the first one came.
 */
public class CountingInputStream extends FilterInputStream
{
	private long count;
	private Date firstReadTime;

	public CountingInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		int c = super.read();
		if(c != -1)
			counted(1);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// read(byte[]) also lands here through FilterInputStream. Bytes passed over by skip are
		// not counted.
		int n = super.read(b, off, len);
		if(n > 0)
			counted(n);
		return n;
	}

	private void counted(int n)
	{
		if(firstReadTime == null)
			firstReadTime = new Date();
		count += n;
	}

	public long getCount()
	{
		return count;
	}

	public Date getFirstReadTime()
	{
		// Null until a byte has been read.
		return firstReadTime;
	}
}
