/*
 * Shared names for HTTP header fields, request methods, the chunked transfer coding, URL schemes
 * and response status codes. Classes that implement the interface can use them without
 * qualification.
 */
package com.xk72.proxy.http;

public interface HttpConstants
{
	public static final String AUTHORIZATION = "Authorization";
	public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
	public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
	public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
	/**
	 * ConnectRemoteConnection compares with String.equals, so a Proxy-Connection value must have
	 * exactly this casing to count as keep-alive.
	 */
	public static final String KEEP_ALIVE = "Keep-alive";
	public static final String CLOSE = "Close";
	public static final String PROXY_CONNECTION = "Proxy-Connection";
	public static final String CONNECTION = "Connection";
	public static final String CONTENT_ENCODING = "Content-Encoding";

	public static final String OPTIONS = "OPTIONS";

	public static final String GET = "GET";
	public static final String HEAD = "HEAD";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";
	public static final String TRACE = "TRACE";

	/**
	 * ConnectRemoteConnection matches this ignoring case, but HttpProxyHandler's request loop uses
	 * exact equals.
	 */
	public static final String CONNECT = "CONNECT";

	public static final String CHUNKED = "chunked";
	public static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * Declared without public, but as an interface field it is still public, static and final.
	 */
	static final String TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String HOST = "Host";
	public static final String USER_AGENT = "User-Agent";

	public static final String HTTP = "http";
	public static final String HTTPS = "https";

	/**
	 * 407, Proxy Authentication Required; ConnectRemoteConnection answers it with HttpExchange's
	 * proxy authentication handling.
	 */
	public static final int STATUS_PROXY_AUTH_REQUIRED = 407;
	public static final int STATUS_OK = 200;
	public static final int STATUS_NOT_MODIFIED = 304;
    public static final int STATUS_NO_CONTENT = 204;
    public static final int STATUS_RESET_CONTENT = 205;
    public static final int STATUS_CONTINUE = 100;
    public static final String LOCATION = "Location";
}
