package com.xk72.proxy.core;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.StreamPump;

import java.io.OutputStream;

/**
 * Relays a tunnel's client bytes to the remote side, counting them as the request.
 */
public class ClientPump extends StreamPump
{
	private final ProxyEvent event;

	public ClientPump(HttpInputStream clientIn, OutputStream remoteOut, ProxyContext context, ProxyEvent event)
	{
		super(clientIn, context.throttle(event, remoteOut, false));
		this.event = event;
	}

	@Override
	protected void transferred(int length)
	{
		event.setRequestSize(event.getRequestSize() + length);
	}
}
