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
}
