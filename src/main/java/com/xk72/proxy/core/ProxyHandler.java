/*
 * Base for handlers that each serve one client socket with the proxy context given at
 * construction, which subclasses reach through the protected field.
 */
package com.xk72.proxy.core;

import com.xk72.proxy.ProxyException;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one accepted client socket.
 */
public abstract class ProxyHandler
{
	protected ProxyContext context;

	public ProxyHandler(ProxyContext context)
	{
		this.context = context;
	}

	public ProxyContext getContext()
	{
		return context;
	}

	public abstract void handleConnection(Socket socket) throws ProxyException, IOException;
}
