/*
 * Writes a small HTML error response straight to the client stream. The title and text are chosen
 * by key, and the escaped exception message is added. The status line, headers and body go out in
 * turn with the connection marked to close. A write failure is logged at fine level and not
 * rethrown, so callers see no error.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTML pages the proxy answers with when it cannot relay a request.
 */
public class ErrorPages
{
	private static final Logger LOG = Logger.getLogger("com.xk72.proxy.ErrorPages");

	/** Title and text for each key. */
	private static final Map<String, String[]> PAGES = Map.of(
		"unknownhost", new String[] { "Unknown Host", "The name of the remote host could not be resolved." },
		"unknownhost.externalproxy", new String[] { "Unknown Host", "The name of the external proxy could not be resolved. Check the external proxy settings." },
		"connect", new String[] { "Connection Failed", "The remote host could not be connected to." },
		"connect.externalproxy", new String[] { "Connection Failed", "The external proxy could not be connected to. Check the external proxy settings." },
		"deny", new String[] { "Access Denied", "Your address is not allowed to use this proxy." });
	private static final String[] GENERIC = { "Proxy Error", "The proxy could not complete the request." };

	/**
	 * Writes a complete response; key null or unknown gives the generic page. The exception's
	 * message is shown as the detail.
	 */
	public static void sendErrorPage(int status, String key, Exception exception, HttpOutputStream out)
	{
		// Keys match exactly: "connect.externalproxy" gives the Connection Failed page, while
		// "connect.other" falls back to the generic page.
		String[] page = key != null && PAGES.containsKey(key) ? PAGES.get(key) : GENERIC;
		String detail = exception != null && exception.getMessage() != null ? exception.getMessage() : "";
		// The & is replaced first, so the & inside the entities added next is not escaped a second
		// time.
		detail = detail.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The length is taken from the UTF-8 bytes, not the characters, so Content-Length matches
		// what is written.
		byte[] body = ("<html><head><title>" + page[0] + "</title></head><body><h1>" + page[0] + "</h1><p>" + page[1] + "</p><p>" + detail + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
		try
		{
			// The page title doubles as the reason phrase: status 502 with key "connect" gives
			// "HTTP/1.1 502 Connection Failed".
			out.writeString("HTTP/1.1 " + status + " " + page[0] + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
			out.write(body);
			out.flush();
		}
		catch(IOException e)
		{
			LOG.log(Level.FINE, "Could not send the error page: " + e, e);
		}
	}
}
