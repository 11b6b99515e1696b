package com.xk72.proxy;

/**
 * The client may not use the proxy; it gets the 403 "deny" page.
 */
public class ProxyDenyException extends ProxyException
{
	public ProxyDenyException(String message)
	{
		super(message);
	}
}
