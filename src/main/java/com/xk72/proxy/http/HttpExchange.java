package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Relays one request and its response between the client and a remote connection, and records
 * both on the event.
 */
public class HttpExchange
{
	/** Body lengths that are not a byte count. */
	static final long CHUNKED_BODY = -2, BODY_TO_CLOSE = -1;

	private final ProxyContext context;
	private final ProxyEvent event;
	private final HttpInputStream clientIn;
	private final HttpOutputStream clientOut;
	private final HttpRemoteConnection connection;
	private final boolean viaExternalProxy;
	private final boolean transparent;

	/**
	 * @param viaExternalProxy the connection goes to an external proxy, which gets the absolute URL
	 * @param transparent the client's Host field goes unchanged
	 */
	public HttpExchange(ProxyContext context, ProxyEvent event, HttpInputStream clientIn, HttpOutputStream clientOut, HttpRemoteConnection connection, boolean viaExternalProxy, boolean transparent)
	{
		this.context = context;
		this.event = event;
		this.clientIn = clientIn;
		this.clientOut = clientOut;
		this.connection = connection;
		this.viaExternalProxy = viaExternalProxy;
		this.transparent = transparent;
	}

	/**
	 * @return 1 when both the client and the remote connection stay open for another request, 2
	 * when they close
	 */
	public int process() throws ProxyException, IOException
	{
		HttpFields request = (HttpFields) event.getRequestHeader();
		boolean keepAlive = isKeepAlive(request, event.getProtocolVersion());
		HttpFields remoteRequest = (HttpFields) request.clone();
		remoteRequest.setFirstLine(event.getMethod() + " " + (viaExternalProxy ? event.getURL() : event.getFile()) + " " + event.getProtocolVersion());
		if(!viaExternalProxy)
			remoteRequest.remove(HttpConstants.PROXY_AUTHORIZATION);
		if(!transparent)
			remoteRequest.set(HttpConstants.HOST, event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : ""));
		setConnection(remoteRequest, keepAlive);
		OutputStream remoteOut = context.throttle(event, connection.getOutputStream(), false);
		remoteRequest.write(remoteOut);

		byte[] body = relayBody(clientIn, remoteOut, bodyLength(request, event.getMethod(), -1));
		remoteOut.flush();
		event.setRequestBody(body);
		event.setRequestSize(body.length);
		event.setRequestCompleteTime(new Date());

		HttpFields response;
		do
		{
			response = readResponseHeader(true);
		}
		while(response.getResponseStatus() / 100 == 1 && response.getResponseStatus() != 101);
		if(response.getResponseStatus() == -1)
			throw new RemoteServerClosedConnectionException("The remote server closed the connection without a response");
		context.fireResponseStarted(event);
		event.setResponseHeader(response);
		context.fireResponseHeader(event);
		boolean close = relayResponse(request, response, keepAlive, true);
		event.setEndTime(new Date());
		context.fireResponseComplete(event);
		context.fireTransactionComplete(event);
		if(close || !keepAlive)
			return 2;
		connection.exchangeFinished();
		return 1;
	}

	public void writeRequestHeader(HttpFields fields, boolean flush) throws IOException
	{
		fields.write(connection.getOutputStream());
		if(flush)
			connection.getOutputStream().flush();
	}

	/**
	 * Reads the remote's response header; one without a status line (status -1) when the remote
	 * closed before answering.
	 *
	 * @param record whether the header's size, status and arrival go on the event
	 */
	public HttpFields readResponseHeader(boolean record) throws IOException
	{
		HttpFields fields = new HttpFields();
		CountingInputStream in = new CountingInputStream(connection.getInputStream());
		try
		{
			fields.read(in);
		}
		catch(EOFException e)
		{
			if(in.getCount() > 0)
				throw e;
		}
		if(record)
		{
			event.setResponseBeginTime(in.getFirstReadTime());
			event.setResponseHeaderSize((int) in.getCount());
			event.setResponseStatus(fields.getResponseStatus());
		}
		return fields;
	}

	/**
	 * Answers an external proxy's 407 with the configured credentials: the request goes again,
	 * on a new connection when the proxy closes this one. Otherwise the event keeps the last
	 * response header, whose body is still to be read.
	 *
	 * @return true when the request was sent again with credentials and accepted
	 */
	public boolean handleProxyAuthentication(HttpFields request, boolean closeConnection, HttpFields response) throws ProxyException, IOException
	{
		String credentials = context.getExternalProxyCredentials();
		if(credentials == null)
			return false;
		if(closeConnection)
			connection.reconnect();
		else
			relayBody(connection.getInputStream(), OutputStream.nullOutputStream(), bodyLength(response, event.getMethod(), response.getResponseStatus()));
		request.set(HttpConstants.PROXY_AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		writeRequestHeader(request, true);
		HttpFields answer = readResponseHeader(true);
		if(answer.getResponseStatus() == -1)
			throw new IOException("External proxy closed the connection before a response was received");
		if(answer.getResponseStatus() == HttpConstants.STATUS_OK)
			return true;
		event.setResponseHeader(answer);
		return false;
	}

	/**
	 * Writes the response header to the client and relays the body, recording it on the event.
	 *
	 * @param clientKeepAlive the client connection stays open if the remote one does
	 * @param rewrite whether the header's connection fields are set for the client; else the
	 * header goes unchanged
	 * @return true when the remote connection must close
	 */
	public boolean relayResponse(HttpFields request, HttpFields response, boolean clientKeepAlive, boolean rewrite) throws IOException
	{
		long length = bodyLength(response, event.getMethod(), response.getResponseStatus());
		String version = response.getFirstLine().split(" ")[0];
		boolean close = length == BODY_TO_CLOSE || !isKeepAlive(response, version);
		HttpFields fields = response;
		if(rewrite)
		{
			fields = (HttpFields) response.clone();
			setConnection(fields, clientKeepAlive && !close);
		}
		OutputStream out = context.throttle(event, clientOut, true);
		fields.write(out);
		byte[] body = relayBody(connection.getInputStream(), out, length);
		out.flush();
		event.setResponseBody(body);
		event.setResponseSize(body.length);
		return close;
	}

	/**
	 * Whether the sender of a message of that HTTP version keeps its connection open after it.
	 */
	static boolean isKeepAlive(Fields fields, String version)
	{
		String connection = fields.get(HttpConstants.CONNECTION);
		if(connection == null)
			connection = fields.get(HttpConstants.PROXY_CONNECTION);
		if(connection != null && connection.toLowerCase().contains("close"))
			return false;
		if(connection != null && connection.toLowerCase().contains("keep-alive"))
			return true;
		return !"HTTP/1.0".equals(version);
	}

	/**
	 * Drops the fields that only concern one hop, and says whether this hop stays open.
	 */
	private static void setConnection(HttpFields fields, boolean keepAlive)
	{
		for(String connection : fields.getAll(HttpConstants.CONNECTION))
			for(String name : connection.split(","))
				fields.remove(name.trim());
		fields.remove(HttpConstants.PROXY_CONNECTION);
		fields.remove("Keep-Alive");
		fields.set(HttpConstants.CONNECTION, keepAlive ? "keep-alive" : "close");
	}

	/**
	 * The length of the message's body: a byte count, CHUNKED_BODY or BODY_TO_CLOSE.
	 *
	 * @param status the response status, or -1 for a request
	 */
	static long bodyLength(HttpFields fields, String method, int status)
	{
		if(status != -1 && (HttpConstants.HEAD.equals(method) || status / 100 == 1 || status == HttpConstants.STATUS_NO_CONTENT || status == HttpConstants.STATUS_NOT_MODIFIED))
			return 0;
		String encoding = fields.get(HttpConstants.TRANSFER_ENCODING);
		if(encoding != null && encoding.toLowerCase().contains(HttpConstants.CHUNKED))
			return CHUNKED_BODY;
		String length = fields.get(HttpConstants.CONTENT_LENGTH);
		if(length != null)
			return Long.parseLong(length.trim());
		return status == -1 ? 0 : BODY_TO_CLOSE;
	}

	/**
	 * Copies a body of that length from in to out as it is, and returns its content (chunks
	 * joined).
	 */
	static byte[] relayBody(InputStream in, OutputStream out, long length) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if(length != CHUNKED_BODY)
		{
			copy(in, out, body, length);
			return body.toByteArray();
		}
		long size;
		while((size = chunkSize(relayLine(in, out))) > 0)
		{
			copy(in, out, body, size);
			relayLine(in, out);
		}
		while(relayLine(in, out).length() > 0)
			;
		return body.toByteArray();
	}

	private static long chunkSize(String line) throws IOException
	{
		try
		{
			return Long.parseLong(line.split(";")[0].trim(), 16);
		}
		catch(NumberFormatException e)
		{
			throw new IOException("Invalid chunk size \"" + line + "\"");
		}
	}

	private static String relayLine(InputStream in, OutputStream out) throws IOException
	{
		String line = HttpFields.readLine(in);
		if(line == null)
			throw new EOFException("Chunked body ended early");
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return line;
	}

	/**
	 * Copies length bytes, or up to the end of in for BODY_TO_CLOSE.
	 */
	private static void copy(InputStream in, OutputStream out, ByteArrayOutputStream body, long length) throws IOException
	{
		byte[] buffer = new byte[8192];
		for(long left = length; left != 0; )
		{
			int n = in.read(buffer, 0, (int) (left < 0 ? buffer.length : Math.min(left, buffer.length)));
			if(n == -1)
			{
				if(left < 0)
					return;
				throw new EOFException("Body ended " + left + " bytes early");
			}
			out.write(buffer, 0, n);
			out.flush();
			body.write(buffer, 0, n);
			left = left < 0 ? left : left - n;
		}
	}
}
