/*
 * True when the header holds a proxy authorization field, whatever its value.
 */
package com.xk72.proxy.http;

public class HttpAuthChecks
{
	public static boolean hasProxyAuthorization(HttpFields fields)
	{
		return fields.get(HttpConstants.PROXY_AUTHORIZATION) != null;
	}
}
