/*
 * Runs a ProxyServer on an ephemeral port against loopback origin servers and talks raw HTTP to it
 * over sockets. The proxy subclass queues every completed or failed transaction event into
 * finished. serve queues each request the origin reads into originRequests and counts origin
 * connections, so tests block on take to check what the proxy sent and recorded. Cases cover
 * keep-alive relaying with header rewriting, POST and chunked bodies, error pages, transparent
 * proxying, CONNECT tunnels and https URLs. Further cases cover the HttpExchange helpers for body
 * framing and keep-alive.
 */
package com.xk72.proxy.http;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class ProxyServerTest
{
	/**
	 * Filled from proxy threads; take blocks until the next event arrives.
	 */
	private final BlockingQueue<ProxyEvent> finished = new LinkedBlockingQueue<ProxyEvent>();
	private final BlockingQueue<HttpFields> originRequests = new LinkedBlockingQueue<HttpFields>();
	/**
	 * Counts accepted origin connections, showing whether keep-alive reused one.
	 */
	private final AtomicInteger originConnections = new AtomicInteger();
	/**
	 * Every origin socket, closed after each test so its accept loop ends.
	 */
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	/**
	 * volatile because the proxy reads it on its own threads while a test changes it.
	 */
	private volatile boolean transparentProxying;
	private final ProxyServer proxy = new ProxyServer()
	{
		@Override
		public void fireTransactionComplete(ProxyEvent event)
		{
			super.fireTransactionComplete(event);
			finished.add(event);
		}

		@Override
		public void fireTransactionFailed(ProxyEvent event)
		{
			super.fireTransactionFailed(event);
			finished.add(event);
		}

		@Override
		public boolean isTransparentProxyingEnabled()
		{
			return transparentProxying;
		}
	};
	private int proxyPort;

	record Response(HttpFields header, String body) {}

	@BeforeEach
	void start() throws Exception
	{
		// start(0) binds an ephemeral port and returns the one chosen.
		proxyPort = proxy.start(0);
	}

	@AfterEach
	void stop() throws Exception
	{
		proxy.stop();
		for(ServerSocket server : servers)
			server.close();
	}

	/** A loopback server that answers each request with reply(request, body), or echoes bytes when reply is null. */
	private int serve(ServerSocket server, BiFunction<HttpFields, byte[], String> reply)
	{
		// Recording the socket lets stop close it, which makes accept throw and the loop end.
		servers.add(server);
		Thread thread = new Thread(() -> {
			while(!server.isClosed())
			{
				try(Socket s = server.accept())
				{
					originConnections.incrementAndGet();
					InputStream in = s.getInputStream();
					if(reply == null)
						in.transferTo(s.getOutputStream());
					// Reads requests until the connection closes or a read fails; the exception is
					// swallowed and the loop accepts the next connection.
					while(reply != null)
					{
						HttpFields request = new HttpFields();
						request.read(in);
						originRequests.add(request);
						// The request body is read off in full, with no method and status -1, so
						// the next request on the connection starts at its first line.
						byte[] body = HttpExchange.relayBody(in, OutputStream.nullOutputStream(), HttpExchange.bodyLength(request, null, -1));
						s.getOutputStream().write(reply.apply(request, body).getBytes(ISO_8859_1));
					}
				}
				catch(Exception e)
				{
				}
			}
		});
		// Daemon, so a blocked accept never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private static String ok(String body)
	{
		// Content-Length counts characters, which equals bytes here since bodies are sent as
		// ISO-8859-1.
		return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	private Socket client() throws Exception
	{
		Socket s = new Socket("127.0.0.1", proxyPort);
		// A 10 s read timeout turns a stalled proxy into a failure rather than a hang.
		s.setSoTimeout(10000);
		return s;
	}

	private static Response exchange(Socket s, String request) throws Exception
	{
		s.getOutputStream().write(request.getBytes(ISO_8859_1));
		HttpFields header = new HttpFields();
		header.read(s.getInputStream());
		// Frames the body from the response header, treating it as a reply to GET with the
		// header's own status.
		byte[] body = HttpExchange.relayBody(s.getInputStream(), OutputStream.nullOutputStream(), HttpExchange.bodyLength(header, "GET", header.getResponseStatus()));
		return new Response(header, new String(body, ISO_8859_1));
	}

	private Response request(String request) throws Exception
	{
		try(Socket s = client())
		{
			return exchange(s, request);
		}
	}

	@Test
	void relaysTwoGetsOnOneKeptAliveConnectionWithHeadersRewritten() throws Exception
	{
		// The origin replies with the request line it received, showing how the proxy rewrote the
		// target.
		int port = serve(new ServerSocket(0), (request, body) -> ok(request.getFirstLine()));
		try(Socket s = client())
		{
			for(String path : new String[] { "/a", "/b?x=1" })
			{
				// Absolute-form request with a misleading Host and two Proxy-* headers; the origin
				// must see origin-form, a Host taken from the URL, Connection: keep-alive and
				// neither Proxy-* header.
				Response r = exchange(s, "GET http://127.0.0.1:" + port + path + " HTTP/1.1\r\nHost: elsewhere\r\nProxy-Connection: keep-alive\r\nProxy-Authorization: Basic eDp5\r\n\r\n");
				assertEquals("GET " + path + " HTTP/1.1", r.body());
				assertEquals("keep-alive", r.header().get("Connection"));
				HttpFields seen = originRequests.take();
				assertEquals("127.0.0.1:" + port, seen.get("Host"));
				assertEquals("keep-alive", seen.get("Connection"));
				assertNull(seen.get("Proxy-Connection"));
				assertNull(seen.get("Proxy-Authorization"));
				ProxyEvent event = finished.take();
				assertEquals("http://127.0.0.1:" + port + path, event.getURL());
				assertEquals(200, event.getResponseStatus());
				assertEquals(r.body().length(), event.getResponseSize());
				assertEquals(Transaction.Status.COMPLETE, event.getStatus());
			}
			// Both requests went over a single origin connection.
			assertEquals(1, originConnections.get());
			// Stopping the proxy closes the kept-alive client connection, seen as end of stream.
			proxy.stop();
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void relaysPostBodyAndChunkedResponse() throws Exception
	{
		// The response is chunked: a "got" chunk, then the request body echoed in a chunk sized by
		// its length in hex, e.g. 5 for "hello".
		int port = serve(new ServerSocket(0), (request, body) -> "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\ngot\r\n" + Integer.toHexString(body.length) + "\r\n" + new String(body, ISO_8859_1) + "\r\n0\r\n\r\n");
		Response r = request("POST http://127.0.0.1:" + port + "/form HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n\r\nhello");
		assertEquals("gothello", r.body());
		ProxyEvent event = finished.take();
		assertEquals("POST", event.getMethod());
		assertEquals("hello", new String(event.getRequestBody(), ISO_8859_1));
		assertEquals(5, event.getRequestSize());
		// Response size counts decoded body bytes: 3 for "got" plus 5 for "hello" gives 8.
		assertEquals(8, event.getResponseSize());
	}

	@Test
	void answersUnknownHostRefusedPortAndUnsupportedSchemeWithErrorPages() throws Exception
	{
		// Binding then closing leaves a port with no listener, so connecting is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Each target pairs with the text its 503 page must contain: an unresolvable host, a
		// refused port and a non-http scheme.
		String[][] cases = {
			{ "http://nosuch.invalid/", "Unknown Host" },
			{ "http://127.0.0.1:" + closed.getLocalPort() + "/", "Connection Failed" },
			{ "ftp://127.0.0.1/f", "Unsupported protocol" } };
		for(String[] c : cases)
		{
			Response r = request("GET " + c[0] + " HTTP/1.1\r\nHost: x\r\n\r\n");
			assertEquals(503, r.header().getResponseStatus());
			assertTrue(r.body().contains(c[1]), r.body());
			ProxyEvent event = finished.take();
			// Each failure still produces a FAILED event carrying the requested URL.
			assertEquals(Transaction.Status.FAILED, event.getStatus());
			assertEquals(c[0], event.getURL());
		}
	}

	@Test
	void servesOriginFormRequestsOnlyWithTransparentProxying() throws Exception
	{
		int port = serve(new ServerSocket(0), (request, body) -> ok("t"));
		// An origin-form request with only a path, so the target comes solely from the Host
		// header.
		String request = "GET /t HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n";
		Response refused = request(request);
		assertEquals(503, refused.header().getResponseStatus());
		assertTrue(refused.body().contains("Consider enabling Transparent proxying"));
		// With transparent proxying on, the same request reaches the origin named by Host.
		transparentProxying = true;
		assertEquals("t", request(request).body());
	}

	@Test
	void tunnelsConnectBothWays() throws Exception
	{
		// A null reply makes this origin echo raw bytes, acting as the far end of a tunnel.
		int port = serve(new ServerSocket(0), null);
		try(Socket s = client())
		{
			s.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(ISO_8859_1));
			HttpFields reply = new HttpFields();
			reply.read(s.getInputStream());
			assertEquals("HTTP/1.0 200 Connection established", reply.getFirstLine());
			s.getOutputStream().write("ping".getBytes(ISO_8859_1));
			assertEquals("ping", new String(s.getInputStream().readNBytes(4), ISO_8859_1));
		}
		ProxyEvent event = finished.take();
		assertEquals("CONNECT", event.getMethod());
		assertEquals("127.0.0.1:" + port, event.getURL());
		// Request size counts the 4 bytes of "ping" sent through the tunnel.
		assertEquals(4, event.getRequestSize());
		assertEquals(Transaction.Status.COMPLETE, event.getStatus());
	}

	@Test
	void relaysHttpsUrlsOverSsl() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		// Self-signed certificate for CN=localhost, valid from a day ago to a day ahead, stored
		// with an empty password.
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null);
		keyStore.setKeyEntry("origin", pair.getPrivate(), new char[0], new Certificate[] { certificate });
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, new char[0]);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// An https origin whose reply gains a Connection: close header inserted after the status
		// line.
		int port = serve(ssl.getServerSocketFactory().createServerSocket(0), (request, body) -> ok("secure " + request.getFirstLine()).replaceFirst("\r\n", "\r\nConnection: close\r\n"));

		try(Socket s = client())
		{
			// An https URL in absolute form over the plain proxy connection, so the proxy itself
			// speaks TLS to the origin.
			Response r = exchange(s, "GET https://localhost:" + port + "/s HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n");
			assertEquals("secure GET /s HTTP/1.1", r.body());
			assertEquals("https://localhost:" + port + "/s", finished.take().getURL());
			// The origin closes its connection, so the proxy closes the client's too.
			assertEquals("close", r.header().get("Connection"));
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void decodesChunkedBodiesAndRelaysThemUnchanged() throws Exception
	{
		// Two chunks of 4 and 5 bytes, the first with an extension, then a trailer. Decoding
		// yields "Wikipedia", while the raw bytes are copied out unchanged. Reading stops right
		// after the trailer, leaving NEXT unread.
		String chunked = "4;name=v\r\nWiki\r\n5\r\npedia\r\n0\r\nTrailer: t\r\n\r\n";
		InputStream in = new ByteArrayInputStream((chunked + "NEXT").getBytes(ISO_8859_1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("Wikipedia", new String(HttpExchange.relayBody(in, out, HttpExchange.CHUNKED_BODY), ISO_8859_1));
		assertEquals(chunked, out.toString(ISO_8859_1));
		assertEquals("NEXT", new String(in.readAllBytes(), ISO_8859_1));
	}

	@Test
	void decidesKeepAliveAndBodyEnd() throws Exception
	{
		// HTTP/1.1 is kept alive unless Connection: close is sent; HTTP/1.0 is not, unless
		// Proxy-Connection: Keep-Alive is sent.
		assertTrue(HttpExchange.isKeepAlive(fields("GET / HTTP/1.1"), "HTTP/1.1"));
		assertFalse(HttpExchange.isKeepAlive(fields("GET / HTTP/1.1", "Connection", "close"), "HTTP/1.1"));
		assertFalse(HttpExchange.isKeepAlive(fields("GET / HTTP/1.0"), "HTTP/1.0"));
		assertTrue(HttpExchange.isKeepAlive(fields("GET / HTTP/1.0", "Proxy-Connection", "Keep-Alive"), "HTTP/1.0"));
		// A request with no length header has no body, and an HTTP/1.0 response without one runs
		// to close. A HEAD reply has none despite Content-Length 9, and a 304 has none.
		assertEquals(0, HttpExchange.bodyLength(fields("GET / HTTP/1.1"), "GET", -1));
		assertEquals(HttpExchange.BODY_TO_CLOSE, HttpExchange.bodyLength(fields("HTTP/1.0 200 OK"), "GET", 200));
		assertEquals(0, HttpExchange.bodyLength(fields("HTTP/1.1 200 OK", "Content-Length", "9"), "HEAD", 200));
		assertEquals(0, HttpExchange.bodyLength(fields("HTTP/1.1 304 Not Modified"), "GET", 304));
	}

	private static HttpFields fields(String firstLine, String... nameValues)
	{
		HttpFields fields = new HttpFields();
		fields.setFirstLine(firstLine);
		// nameValues holds name, value pairs, so its length must be even.
		for(int i = 0; i < nameValues.length; i += 2)
			fields.add(nameValues[i], nameValues[i + 1]);
		return fields;
	}
}
