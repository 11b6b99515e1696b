package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Paces the bytes written to a rate in bits a second (none unless above 0), in pieces of at most
 * mtu bytes, after a delay in ms before the first byte.
 */
public class ThrottledOutputStream extends FilterOutputStream
{
	private final double bitsPerSecond;
	private final int mtu;
	private final long delay;
	private long start = -1;
	private long written;

	public ThrottledOutputStream(OutputStream out, double bitsPerSecond, int mtu, long delay)
	{
		super(out);
		this.bitsPerSecond = bitsPerSecond;
		this.mtu = Math.max(mtu, 1);
		this.delay = Math.max(delay, 0);
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		try
		{
			if(start == -1)
			{
				Thread.sleep(delay);
				start = System.currentTimeMillis();
			}
			for(int n; len > 0; off += n, len -= n)
			{
				n = Math.min(len, mtu);
				out.write(b, off, n);
				out.flush();
				written += n;
				if(bitsPerSecond > 0)
					Thread.sleep(Math.max(0, start + (long) (written * 8000 / bitsPerSecond) - System.currentTimeMillis()));
			}
		}
		catch(InterruptedException e)
		{
			throw new InterruptedIOException();
		}
	}
}
