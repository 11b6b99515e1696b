/*
 * Reads the first Content-Type value of a header, or null when that field is absent.
 */
package com.xk72.charles.lib;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpConstants;

public class HeaderDecoder
{
	public static String getContentType(Fields header)
	{
		return header.get(HttpConstants.CONTENT_TYPE);
	}
}
