package com.xk72.proxy.core;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.ConnectionTracker;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the handlers ask of the proxy: its settings, and the events of each transaction. The fire
 * methods are the points where a subclass follows the transactions; it calls super.
 */
public abstract class ProxyContext
{
	private final Set<ConnectionTracker> connections = ConcurrentHashMap.newKeySet();

	/**
	 * The open client connections.
	 */
	public Set<ConnectionTracker> getConnections()
	{
		return connections;
	}

	/**
	 * The stream for the event's bytes down to the client or up to the remote; a subclass may slow it.
	 */
	public OutputStream throttle(ProxyEvent event, OutputStream out, boolean down)
	{
		return out;
	}

	public void fireRequestStarted(ProxyEvent event)
	{
	}

	/**
	 * May refuse the request, for example with a ProxyDenyException.
	 */
	public void fireRequestParsed(ProxyEvent event) throws ProxyException
	{
	}

	public void fireRequestReady(ProxyEvent event)
	{
	}

	public void fireRequestSent(ProxyEvent event)
	{
	}

	public void fireResponseStarted(ProxyEvent event)
	{
	}

	public void fireResponseHeader(ProxyEvent event)
	{
	}

	public void fireResponseComplete(ProxyEvent event)
	{
	}

	public void fireTransactionComplete(ProxyEvent event)
	{
		finish(event, Transaction.Status.COMPLETE);
	}

	public void fireTransactionFailed(ProxyEvent event)
	{
		finish(event, Transaction.Status.FAILED);
	}

	public void fireTransactionAborted(ProxyEvent event)
	{
		finish(event, Transaction.Status.ABORTED);
	}

	private static void finish(ProxyEvent event, Transaction.Status status)
	{
		event.setTransactionEndIfUnset(new Date());
		event.setStatus(status);
	}

	public boolean usesExternalProxy(String host, String protocol)
	{
		return getExternalProxy(host, protocol) != null;
	}

	/**
	 * The upstream proxy for requests of that protocol to that host, or null to go direct.
	 */
	public InetSocketAddress getExternalProxy(String host, String protocol)
	{
		return null;
	}

	/**
	 * "user:password" to answer an upstream proxy's 407 with, or null.
	 */
	public String getExternalProxyCredentials()
	{
		return null;
	}

	/**
	 * True when clients reach the proxy without knowing it, so a CONNECT gets no reply line.
	 */
	public boolean isTransparentMode()
	{
		return false;
	}

	/**
	 * True when origin-form requests are served, taking the host from the Host header.
	 */
	public boolean isTransparentProxyingEnabled()
	{
		return false;
	}

	/**
	 * Records the host the client asked for before any mapping changes it.
	 */
	public void mapLocation(ProxyEvent event)
	{
		if(event.getOriginalHost() == null)
			event.setOriginalHost(event.getHost());
	}

	/**
	 * The CONNECT of an SSL-proxied connection passed the handshake: it is recorded as complete.
	 */
	public void connectSucceeded(ProxyEvent event)
	{
		fireTransactionComplete(event);
	}

	public void connectFailed(ProxyEvent event)
	{
		fireTransactionFailed(event);
	}
}
