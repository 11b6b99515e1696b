package com.xk72.proxy;

/**
 * Ends a transaction as aborted, without an answer to the client.
 */
public class ProxyAbortException extends ProxyException
{
	public ProxyAbortException(String message)
	{
		super(message);
	}
}
