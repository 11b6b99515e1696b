package com.xk72.charles;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Starts and stops the proxy of the shared context.
 */
public final class ProxyControl
{
	private ProxyControl()
	{
	}

	/**
	 * Starts the proxy on its configured port; a failure is shown to the user when tell is true,
	 * else only logged.
	 */
	public static void start(boolean tell)
	{
		CharlesContext ctx = CharlesContext.getInstance();
		try
		{
			ctx.getProxyManager().start();
		}
		catch(IOException e)
		{
			String message = "Failed to start the proxy on port " + ctx.getConfiguration().getProxyConfiguration().getPort() + ": " + e.getMessage();
			if(tell)
				ctx.error(message);
			else
				Logger.getLogger("com.xk72.charles.ProxyControl").warning(message);
		}
	}

	public static void stop()
	{
		CharlesContext.getInstance().getProxyManager().stop();
	}

	/**
	 * Drops the stopped server, so the next start builds one from the current configuration.
	 */
	public static void reset()
	{
		CharlesContext.getInstance().getProxyManager().reset();
	}
}
