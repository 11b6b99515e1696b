/*
 * Pumps a tunnel's remote-to-client bytes through the context's throttle, stamping the response
 * start time on the first transfer and adding each chunk to the response size.
 */
package com.xk72.proxy.core;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamPump;

import java.util.Date;

/**
 * Relays a tunnel's remote bytes to the client, counting them as the response.
 */
public class RemotePump extends StreamPump
{
	private final ProxyEvent event;

	public RemotePump(HttpInputStream remoteIn, HttpOutputStream clientOut, ProxyContext context, ProxyEvent event)
	{
		super(remoteIn, context.throttle(event, clientOut, true));
		this.event = event;
	}

	@Override
	protected void transferred(int length)
	{
		// Set only on the first chunk, so later chunks keep the first-byte time.
		if(event.getResponseBeginTime() == null)
			event.setResponseBeginTime(new Date());
		event.setResponseSize(event.getResponseSize() + length);
	}
}
