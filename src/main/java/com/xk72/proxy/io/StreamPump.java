package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream to another on its own thread until the input ends or pumping is stopped. The
 * pump notifies waiters on itself when it ends; activity is a count of the reads that passed data.
 */
public class StreamPump implements Runnable
{
	private final InputStream in;
	private final OutputStream out;
	private volatile boolean pumping;
	private volatile long activity;
	private volatile IOException exception;

	public StreamPump(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	public void startPumping()
	{
		pumping = true;
		Thread thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[8192];
		try
		{
			int n;
			while(pumping && (n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				out.flush();
				transferred(n);
				activity++;
			}
		}
		catch(IOException e)
		{
			if(pumping)
				exception = e;
		}
		finally
		{
			synchronized(this)
			{
				pumping = false;
				notifyAll();
			}
		}
	}

	/**
	 * Called after each block of length bytes has passed.
	 */
	protected void transferred(int length)
	{
	}

	public boolean isPumping()
	{
		return pumping;
	}

	public void stopPumping()
	{
		pumping = false;
	}

	public IOException getException()
	{
		return exception;
	}

	/**
	 * Waits up to timeout ms for data to pass, and returns the activity mark taken before waiting.
	 */
	public long pollActivity(long timeout)
	{
		long since = activity;
		pollActivitySince(timeout, since);
		return since;
	}

	/**
	 * Waits up to timeout ms until data has passed since the mark, and returns the current mark.
	 */
	public synchronized long pollActivitySince(long timeout, long since)
	{
		long end = System.currentTimeMillis() + timeout;
		try
		{
			for(long left = timeout; pumping && activity == since && left > 0; left = end - System.currentTimeMillis())
				wait(Math.min(left, 10));
		}
		catch(InterruptedException e)
		{
		}
		return activity;
	}

	public boolean isIdleSince(long since)
	{
		return activity == since;
	}
}
