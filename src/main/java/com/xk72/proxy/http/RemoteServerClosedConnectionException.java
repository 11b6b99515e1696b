package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed the connection before it answered.
 */
public class RemoteServerClosedConnectionException extends IOException
{
	public RemoteServerClosedConnectionException(String message)
	{
		super(message);
	}
}
