/*
 * Exports a session to CSV before and after recording two transactions through the proxy. The
 * first export of the empty session must contain only the header row. The second must hold one row
 * per request in the order the requests were sent. The plain response gives a 5-byte size and an
 * empty last field. The gzip response gives its compressed size and a compression ratio against
 * the 1000 bytes it expands to.
 */
package com.xk72.charles.export;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.lib.CompressionRatio;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvExporterTest
{
	@Test
	@Timeout(20)
	void exportsRecordedTransactionsInStartOrder(@TempDir File dir) throws Exception
	{
		// 1000 repeated characters compress to far fewer bytes, so g[22] expects gz.size() and
		// g[24] the ratio of that size to 1000.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try(GZIPOutputStream out = new GZIPOutputStream(gz))
		{
			out.write("x".repeat(1000).getBytes());
		}
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			boolean zip = exchange.getRequestURI().getPath().equals("/gz");
			byte[] body = zip ? gz.toByteArray() : "hello".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			if(zip)
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.start();
		CharlesConfiguration configuration = new CharlesConfiguration();
		configuration.getProxyConfiguration().setPort(0);
		CharlesContext ctx = new CharlesContext(configuration, null);
		ProxyControl.start(false);
		try
		{
			File file = new File(dir, new CsvExporter().getDefaultFileName());
			new CsvExporter().exportToFile(ctx.getSession(), file);
			String header = Files.readString(file.toPath());
			assertTrue(header.startsWith("URL,Status,Response Code,Protocol,Method,Content-Type,"));
			// Splitting on the CRLF row ending gives one element, so the empty session exports
			// only the header.
			assertEquals(1, header.split("\r\n").length);

			String base = "http://127.0.0.1:" + origin.getAddress().getPort();
			for(String path : new String[] { "/a", "/gz" })
			{
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getHttpPort()));
				try(InputStream in = new URL(base + path).openConnection(proxy).getInputStream())
				{
					in.readAllBytes();
				}
			}
			// The sleep lets the proxy finish both transactions, and invokeAndWait drains session
			// updates queued on the Swing thread before the second export.
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> { });
			new CsvExporter().exportToFile(ctx.getSession(), file);
			String[] rows = Files.readString(file.toPath()).split("\r\n");
			assertEquals(3, rows.length);
			assertEquals(header.trim(), rows[0]);
			// A limit of -1 keeps trailing empty fields, so every row splits into all 25 columns.
			String[] a = rows[1].split(",", -1), g = rows[2].split(",", -1);
			assertEquals(25, a.length);
			assertEquals(base + "/a,Complete,200,http,GET,text/plain", String.join(",", Arrays.copyOf(a, 6)));
			assertEquals(base + "/gz", g[0]);
			assertTrue(!a[9].isEmpty() && !a[12].isEmpty() && !a[13].isEmpty(), rows[1]);
			// Five is the byte length of "hello".
			assertEquals("5", a[22]);
			// The plain response has no compression ratio, so this field is empty.
			assertEquals("", a[24]);
			assertEquals(String.valueOf(gz.size()), g[22]);
			assertEquals(CompressionRatio.getInstance().formatRatio(gz.size(), 1000), g[24]);
		}
		finally
		{
			// In finally, so the proxy and origin stop even when an assertion fails.
			ProxyControl.stop();
			origin.stop(0);
		}
	}
}
