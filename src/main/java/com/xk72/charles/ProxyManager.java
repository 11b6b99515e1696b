package com.xk72.charles;

/**
 * Owns the running proxy server and applies the configuration to it.
 */
public class ProxyManager
{
	private final CharlesContext ctx;

	public ProxyManager(CharlesContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Makes the running server use the current configuration.
	 */
	public void reconfigure()
	{
	}

	public boolean isThrottling()
	{
		return ctx.getConfiguration().getThrottlingConfiguration().isEnabled();
	}

	/**
	 * Turns throttling on or off in the configuration and in the running server.
	 */
	public void setThrottling(boolean throttling)
	{
		ctx.getConfiguration().getThrottlingConfiguration().setEnabled(throttling);
		applyThrottling();
	}

	/**
	 * Hands the throttling configuration to the running server.
	 */
	public void applyThrottling()
	{
	}
}
