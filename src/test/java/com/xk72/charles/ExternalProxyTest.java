/*
 * Tests the local proxy when an upstream proxy is set as the external proxy for both http and
 * https. Each test starts an origin HttpServer and the proxy, both on ports the system picks.
 * useUpstream then points the proxy manager at an upstream, and client() opens a socket to the
 * proxy's HTTP port. The tests check that GET and CONNECT both pass through the upstream, and that
 * a 407 is answered with the configured credentials. They also check that the 407 reaches the
 * client unchanged when no username is set, and that an unreachable upstream gives a 503 error
 * page.
 */
package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class ExternalProxyTest
{
	/**
	 * A raw 407 response whose body is the four bytes "auth"; the relay test reads exactly
	 * DENIED.length() bytes and compares them with this string.
	 */
	private static final String DENIED = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"up\"\r\nContent-Length: 4\r\n\r\nauth";
	private final BlockingQueue<ProxyEvent> upstreamEvents = new LinkedBlockingQueue<ProxyEvent>();
	/**
	 * A second proxy that acts as the upstream; each transaction it completes is queued, so take()
	 * blocks until the upstream has handled the request.
	 */
	private final ProxyServer upstream = new ProxyServer()
	{
		@Override
		public void fireTransactionComplete(ProxyEvent event)
		{
			super.fireTransactionComplete(event);
			upstreamEvents.add(event);
		}
	};
	private ServerSocket authenticating;
	private HttpServer origin;
	private CharlesContext ctx;

	@BeforeEach
	void setUp() throws Exception
	{
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		origin.start();
		CharlesConfiguration configuration = new CharlesConfiguration();
		// Port 0 lets the system choose a free port, which the tests read back through
		// getHttpPort.
		configuration.getProxyConfiguration().setPort(0);
		ctx = new CharlesContext(configuration, null);
		ProxyControl.start(false);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		ProxyControl.stop();
		upstream.stop();
		if(authenticating != null)
			authenticating.close();
		origin.stop(0);
	}

	/** http and https go through the upstream on port; a 407 gets username:pw. */
	private void useUpstream(int port, String username)
	{
		ExternalProxyConfiguration c = new ExternalProxyConfiguration();
		for(ExternalProxyConfiguration.ExternalProxy proxy : List.of(c.getHttpProxy(), c.getHttpsProxy()))
		{
			proxy.setEnabled(true);
			proxy.setHost("127.0.0.1");
			proxy.setPort(port);
		}
		c.setUsername(username);
		c.setPassword("pw");
		ctx.getConfiguration().setExternalProxyConfiguration(c);
		// The new external proxy settings are applied at once, so the next client connection
		// already uses the upstream.
		ctx.getProxyManager().applyExternalProxies();
	}

	/** Wants "Basic user:pw": answers DENIED and closes, else opens a tunnel that echoes. */
	private int authenticatingUpstream() throws Exception
	{
		ServerSocket server = authenticating = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			while(true)
			{
				try(Socket s = server.accept())
				{
					HttpFields request = new HttpFields();
					request.read(s.getInputStream());
					// This is the header that the username "user" and password "pw" from
					// useUpstream are expected to produce; any other value gets DENIED and a
					// closed socket.
					boolean ok = "Basic dXNlcjpwdw==".equals(request.get("Proxy-Authorization"));
					s.getOutputStream().write((ok ? "HTTP/1.1 200 Connection established\r\n\r\n" : DENIED).getBytes(ISO_8859_1));
					// After the 200, every byte the client sends is echoed back until the client
					// closes, so data through the tunnel makes a round trip.
					if(ok)
						s.getInputStream().transferTo(s.getOutputStream());
				}
				catch(Exception e)
				{
					// accept throws once tearDown closes the server socket; returning ends the
					// loop and the thread.
					return;
				}
			}
		});
		// A daemon thread, so a thread still blocked in accept cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private static HttpFields send(Socket s, String request) throws Exception
	{
		s.getOutputStream().write(request.getBytes(ISO_8859_1));
		HttpFields response = new HttpFields();
		response.read(s.getInputStream());
		return response;
	}

	private Socket client() throws Exception
	{
		Socket s = new Socket("127.0.0.1", ctx.getProxyManager().getHttpPort());
		// A 10 s read timeout makes a proxy that never answers fail the test instead of blocking
		// until the 30 s class timeout.
		s.setSoTimeout(10000);
		return s;
	}

	@Test
	void sendsGetAndConnectThroughTheUpstream() throws Exception
	{
		useUpstream(upstream.start(0), null);
		String target = "127.0.0.1:" + origin.getAddress().getPort();
		try(Socket s = client())
		{
			// The absolute URL in the request line names the origin, and Connection: close lets
			// readAllBytes read the body to end of stream.
			assertEquals(200, send(s, "GET http://" + target + "/a HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getResponseStatus());
			assertEquals("hello", new String(s.getInputStream().readAllBytes(), ISO_8859_1));
		}
		// For a plain GET, the upstream records the full URL.
		assertEquals("http://" + target + "/a", upstreamEvents.take().getURL());
		try(Socket s = client())
		{
			// After the 200 to CONNECT, the same socket carries a plain GET through the tunnel to
			// the origin.
			assertEquals(200, send(s, "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getResponseStatus());
			assertEquals(200, send(s, "GET /b HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getResponseStatus());
		}
		// For a CONNECT, the upstream records only host:port as the URL.
		assertEquals(target, upstreamEvents.take().getURL());
	}

	@Test
	void answersThe407WithTheCredentials() throws Exception
	{
		useUpstream(authenticatingUpstream(), "user");
		try(Socket s = client())
		{
			// The authenticating upstream never contacts port 9 and only echoes. The status line
			// is HTTP/1.0, which shows it was written by the local proxy once the retry with
			// credentials succeeded.
			assertEquals("HTTP/1.0 200 Connection established", send(s, "CONNECT 127.0.0.1:9 HTTP/1.1\r\nHost: x\r\n\r\n").getFirstLine());
			s.getOutputStream().write("ping".getBytes(ISO_8859_1));
			// The echoed bytes prove the tunnel reaches the upstream's echo loop.
			assertEquals("ping", new String(s.getInputStream().readNBytes(4), ISO_8859_1));
		}
	}

	@Test
	void relaysThe407AsSentWithoutCredentials() throws Exception
	{
		useUpstream(authenticatingUpstream(), null);
		try(Socket s = client())
		{
			s.getOutputStream().write("CONNECT 127.0.0.1:9 HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(ISO_8859_1));
			// With no username, the upstream's 407 must reach the client byte for byte.
			assertEquals(DENIED, new String(s.getInputStream().readNBytes(DENIED.length()), ISO_8859_1));
		}
	}

	@Test
	void anUnreachableUpstreamGetsItsErrorPage() throws Exception
	{
		// Binding and then closing a socket gives a port with nothing listening on it, so
		// connecting to the upstream is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		useUpstream(closed.getLocalPort(), null);
		try(Socket s = client())
		{
			assertEquals(503, send(s, "GET http://127.0.0.1:9/ HTTP/1.1\r\nHost: x\r\n\r\n").getResponseStatus());
			assertTrue(new String(s.getInputStream().readAllBytes(), ISO_8859_1).contains("The external proxy could not be connected to"));
		}
	}
}
