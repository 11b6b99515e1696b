/*
 * Holds what is recorded for one request and its response through generated getters and setters.
 * It adds a few derived views: the port falling back to a default, the path split from its query
 * string, combined sizes, and the decoded size of a gzip or deflate body.
 */
package com.xk72.charles.model;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpConstants;
import lombok.Getter;
import lombok.Setter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * One recorded request and its response: times, URL parts, headers, bodies, sizes, addresses and
 * the outcome.
 */
@Getter
@Setter
public class Transaction extends ModelNode
{
	public enum Status
	{
		IN_PROGRESS, COMPLETE, FAILED, ABORTED
	}

	private Status status = Status.IN_PROGRESS;
	private Date startTime;
	private Date requestCompleteTime;
	private Date responseBeginTime;
	private Date endTime;
	/**
	 * The phase durations stay -1 until they are measured.
	 */
	private long dnsDuration = -1;
	private long connectDuration = -1;
	private long sslDuration = -1;

	private String method;
	private String protocol;
	private String protocolVersion;
	private String host;
	/**
	 * -1 means no explicit port; getPortOrDefault then uses defaultPort, which is also -1 until it
	 * is set.
	 */
	private int port = -1;
	private int defaultPort = -1;
	/** The path with its query string, as in a request line. */
	private String file;

	private Fields requestHeader;
	private Fields responseHeader;
	private int requestHeaderSize;
	private int responseHeaderSize;
	private int responseStatus = -1;
	private byte[] requestBody;
	private byte[] responseBody;
	private long requestSize;
	private long responseSize;

	private InetAddress clientAddress;
	private InetAddress remoteAddress;
	private Exception exception;
	private final List<String> notes = new ArrayList<String>();

	public static String statusName(Status status)
	{
		switch(status)
		{
		case COMPLETE:
			return "Complete";
		case FAILED:
			return "Failed";
		case ABORTED:
			return "Aborted";
		// IN_PROGRESS is handled by this branch.
		default:
			return "In Progress";
		}
	}

	public int getPortOrDefault()
	{
		return port != -1 ? port : defaultPort;
	}

	/**
	 * The path without the query string.
	 */
	public String getPath()
	{
		if(file == null)
			return "";
		// Example: "/a/b?x=1" gives "/a/b", and "/a/b", which has no '?', comes back whole.
		int q = file.indexOf('?');
		return q == -1 ? file : file.substring(0, q);
	}

	/**
	 * Replaces the path and keeps the query string.
	 */
	public void setPath(String path)
	{
		// Example: file "/old?x=1" with path "/new" gives "/new?x=1"; a null file, or one with no
		// '?', is replaced by path.
		int q = file == null ? -1 : file.indexOf('?');
		file = q == -1 ? path : path + file.substring(q);
	}

	public boolean hasRequestBody()
	{
		return requestSize > 0;
	}

	public boolean hasResponseBody()
	{
		return responseSize > 0;
	}

	public long getTotalSize()
	{
		// The request header and body sizes plus the response total; the int header sizes widen to
		// long in the sum.
		return requestHeaderSize + requestSize + getTotalResponseSize();
	}

	public long getTotalResponseSize()
	{
		return responseHeaderSize + responseSize;
	}

	public String getRequestContentEncoding()
	{
		return requestHeader != null ? requestHeader.get(HttpConstants.CONTENT_ENCODING) : null;
	}

	public String getResponseContentEncoding()
	{
		return responseHeader != null ? responseHeader.get(HttpConstants.CONTENT_ENCODING) : null;
	}

	public long getDecodedRequestSize()
	{
		return decodedSize(getRequestContentEncoding(), requestBody);
	}

	public long getDecodedResponseSize()
	{
		return decodedSize(getResponseContentEncoding(), responseBody);
	}

	/**
	 * The size of a gzip or deflate body once decoded; -1 for other encodings or a body that does
	 * not decode.
	 */
	private static long decodedSize(String encoding, byte[] body)
	{
		// With no encoding header the result is -1, not the raw length.
		if(encoding == null || body == null)
			return -1;
		try
		{
			InputStream in = new ByteArrayInputStream(body);
			// Names compare ignoring case, so "GZIP" and "x-gzip" both take the gzip path.
			if(encoding.equalsIgnoreCase("gzip") || encoding.equalsIgnoreCase("x-gzip"))
				in = new GZIPInputStream(in);
			else if(encoding.equalsIgnoreCase("deflate"))
				in = new InflaterInputStream(in);
			else
				return -1;
			// Decompresses the whole body into memory and keeps only its byte count.
			return in.readAllBytes().length;
		}
		catch(IOException e)
		{
			// Truncated or corrupt compressed data throws here, which also gives -1.
			return -1;
		}
	}

	public String getURL()
	{
		return (protocol != null ? protocol + "://" : "") + host + (port != -1 ? ":" + port : "") + (file != null ? file : "");
	}

	@Override
	public String toString()
	{
		return getURL();
	}
}
