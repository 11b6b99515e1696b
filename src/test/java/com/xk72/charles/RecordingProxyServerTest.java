/*
 * Tests the recording proxy against a local origin that serves "hello" and a 64 KB body. By
 * default every host is recorded; an ignore list drops the hosts that match it, and a record list
 * keeps only those. Throttling slows every host, or with selected hosts only the listed ones.
 * Access control rejects a client address that is neither loopback nor listed. Each test starts
 * the proxy on a port the system picks and talks to it with HttpURLConnection over an HTTP Proxy.
 */
package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleHost;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecordingProxyServerTest
{
	private HttpServer origin;
	private CharlesContext ctx;

	@BeforeEach
	void setUp() throws Exception
	{
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			byte[] body = "hello".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.createContext("/64k", exchange -> {
			exchange.sendResponseHeaders(200, 65536);
			exchange.getResponseBody().write(new byte[65536]);
			exchange.close();
		});
		origin.start();
		CharlesConfiguration configuration = new CharlesConfiguration();
		configuration.getProxyConfiguration().setPort(0);
		ctx = new CharlesContext(configuration, null);
		ProxyControl.start(false);
	}

	@AfterEach
	void tearDown()
	{
		ProxyControl.stop();
		origin.stop(0);
	}

	/** Requests to 127.0.0.1 and localhost, then the URLs the session recorded. */
	private List<String> record() throws Exception
	{
		get("127.0.0.1");
		get("localhost");
		// The sleep lets proxy threads finish the transactions. The empty invokeAndWait then runs
		// after any session updates already queued on the Swing event thread, so the children are
		// there before they are read.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
		// Hosts come back in the order the session holds them, which the tests expect to match
		// request order.
		return ctx.getSession().getChildren().stream().map(n -> ((Transaction) n).getHost()).toList();
	}

	private void get(String host) throws Exception
	{
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getHttpPort()));
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + origin.getAddress().getPort() + "/a").openConnection(proxy);
		try(InputStream in = c.getInputStream())
		{
			assertEquals("hello", new String(in.readAllBytes()));
		}
	}

	@Test
	void recordsEveryHostByDefault() throws Exception
	{
		assertEquals(List.of("127.0.0.1", "localhost"), record());
	}

	@Test
	void ignoreListDropsItsHosts() throws Exception
	{
		// "local*" matches localhost but not 127.0.0.1.
		ctx.getConfiguration().getRecordingConfiguration().setIgnoreHosts(new LocationPatternConfiguration(List.of(new Location(null, "local*", -1))));
		assertEquals(List.of("127.0.0.1"), record());
	}

	@Test
	void recordListKeepsOnlyItsHosts() throws Exception
	{
		ctx.getConfiguration().getRecordingConfiguration().setRecordHosts(new LocationPatternConfiguration(List.of(new Location("http", "127.0.0.?", -1))));
		assertEquals(List.of("127.0.0.1"), record());
	}

	/** Milliseconds to download 64 KB from the host through the proxy. */
	private long time64k(String host) throws Exception
	{
		long start = System.nanoTime();
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getHttpPort()));
		try(InputStream in = new URL("http://" + host + ":" + origin.getAddress().getPort() + "/64k").openConnection(proxy).getInputStream())
		{
			assertEquals(65536, in.readAllBytes().length);
		}
		return (System.nanoTime() - start) / 1000000;
	}

	@Test
	void throttlingSlowsEveryHostOrOnlyTheSelectedOnes() throws Exception
	{
		// A warm-up download whose time is discarded, so that plain measures a steady transfer.
		time64k("127.0.0.1");
		long plain = time64k("127.0.0.1");
		ThrottlingConfiguration tc = ctx.getConfiguration().getThrottlingConfiguration();
		tc.getGlobalThrottleSetting().setBandwidthDown(256);
		ctx.getProxyManager().setThrottling(true);
		long throttled = time64k("127.0.0.1");
		// The bounds expect about 2 s for 65536 bytes. Requiring more than five times the plain
		// time as well shows the delay comes from throttling and not from a slow machine.
		assertTrue(throttled >= 1800 && throttled < 3500 && throttled > 5 * plain, plain + " ms, throttled " + throttled + " ms");

		ThrottlingConfiguration$ThrottleHost host = new ThrottlingConfiguration$ThrottleHost();
		host.setLocation(new Location(null, "localhost", -1));
		tc.getHosts().getList().add(host);
		tc.setSelectedHosts(true);
		assertTrue(time64k("127.0.0.1") * 5 < throttled);
	}

	/** Only the check sees the other addresses; traffic stays on loopback. */
	@Test
	void deniesClientsNeitherLoopbackNorListed() throws Exception
	{
		ctx.getConfiguration().getAccessControlConfiguration().setAllowedAddresses(List.of("192.0.2.1"));
		RecordingProxyServer server = new RecordingProxyServer(ctx);
		ProxyEvent event = new ProxyEvent(server);
		event.setClientAddress(InetAddress.getByName("192.0.2.1"));
		// The listed address passes without an exception.
		server.fireRequestParsed(event);
		event.setClientAddress(InetAddress.getByName("192.0.2.2"));
		// An address that is neither listed nor loopback makes fireRequestParsed throw
		// ProxyDenyException.
		assertThrows(ProxyDenyException.class, () -> server.fireRequestParsed(event));
		// Real loopback clients are still served and recorded while the allow list is set.
		assertEquals(List.of("127.0.0.1", "localhost"), record());
	}
}
