package com.xk72.proxy;

/**
 * A request the proxy cannot serve; its message is shown on the error page.
 */
public class ProxyException extends Exception
{
	public ProxyException(String message)
	{
		super(message);
	}

	public ProxyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
