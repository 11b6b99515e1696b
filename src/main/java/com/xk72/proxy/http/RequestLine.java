package com.xk72.proxy.http;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The three parts of a request line, as in "GET /a HTTP/1.1".
 */
@Getter
@AllArgsConstructor
public class RequestLine
{
	private final String method;
	private final String uri;
	private final String version;
}
