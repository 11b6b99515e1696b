/*
 * Maps the protocol names http and https, in any case, to the default ports 80 and 443; any other
 * name, null included, throws UnsupportedProtocolException.
 */
package com.xk72.util;

public class HttpUtils
{
	public static int getDefaultPort(String protocol) throws UnsupportedProtocolException
	{
		if("http".equalsIgnoreCase(protocol))
			return 80;
		if("https".equalsIgnoreCase(protocol))
			return 443;
		throw new UnsupportedProtocolException(protocol);
	}

	public static class UnsupportedProtocolException extends Exception
	{
		public UnsupportedProtocolException(String protocol)
		{
			super("Unsupported protocol: " + protocol);
		}
	}
}
