package com.xk72.proxy;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectionTracker;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A transaction as the proxy handles it: the recorded data plus the proxy-side state.
 */
@Getter
@Setter
public class ProxyEvent extends Transaction
{
	/** The list attribute that holds the transaction's notes. */
	public static final String NOTES = "com.xk72.charles.NOTES";

	private final ProxyContext context;
	private ConnectionTracker tracker;
	private byte[] receivingBuffer;
	private int receivingBufferLength;
	private boolean tunnel;
	private boolean keptAlive;
	/** The host before mapLocation changed it. */
	private String originalHost;
	@Getter(AccessLevel.NONE)
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public ProxyEvent(ProxyContext context)
	{
		this.context = context;
		attributes.put(NOTES, getNotes());
	}

	public void initWithClientSocket(ConnectionTracker tracker, Socket socket)
	{
		this.tracker = tracker;
		setClientAddress(socket.getInetAddress());
	}

	/**
	 * Starts the next transaction on the same client connection as previous.
	 */
	public void initWithTransaction(ConnectionTracker tracker, ProxyEvent previous)
	{
		this.tracker = tracker;
		setClientAddress(previous.getClientAddress());
	}

	public void setTransactionEndIfUnset(Date date)
	{
		if(getEndTime() == null)
			setEndTime(date);
	}

	public synchronized Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	@SuppressWarnings("unchecked")
	public synchronized void addToListAttribute(String key, Object value)
	{
		((List<Object>) attributes.computeIfAbsent(key, k -> new ArrayList<Object>())).add(value);
	}
}
