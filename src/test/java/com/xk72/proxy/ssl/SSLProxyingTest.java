/*
 * Runs the full application proxy with SSL proxying on for localhost, against an https origin on
 * loopback built from HttpsServer. Each test sends CONNECT through the proxy's http port, then
 * runs its own TLS handshake over that socket with one chosen certificate as the only trust
 * anchor. Which anchor succeeds shows who signed the certificate the client saw. recorded polls
 * the session so tests can check what was decrypted, tunnelled or failed. Other tests cover a
 * configured client certificate and a configured root.
 */
package com.xk72.proxy.ssl;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpFields;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.*;

import static org.junit.jupiter.api.Assertions.*;

/** CONNECTs through the application's proxy to a loopback https origin. */
@Timeout(30)
class SSLProxyingTest
{
	@TempDir
	File dir;
	private CharlesContext ctx;
	private ProxyConfiguration pc;
	private HttpsServer origin;
	/**
	 * Key and CA certificate for CN=localhost that the origin presents.
	 */
	private KeyStore originKeys;

	@BeforeEach
	void start() throws Exception
	{
		originKeys = keyStore("CN=localhost");
		ctx = new CharlesContext(new CharlesConfiguration(), null);
		pc = ctx.getConfiguration().getProxyConfiguration();
		pc.setPort(0);
		// Decryption is on and localhost is listed, so CONNECTs to localhost are decrypted unless
		// a test turns this off.
		pc.setDecryptSSL(true);
		pc.getSSLLocations().getLocationPatterns().add(new Location(null, "localhost", -1));
		ProxyControl.start(false);
	}

	@AfterEach
	void stop()
	{
		ProxyControl.stop();
		// origin is assigned in each test by calling origin().
		origin.stop(0);
	}

	/** Answers "hello " and the client certificate's name; one is required when clients is given. */
	private int origin(KeyStore clients) throws Exception
	{
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		// With null the default trust store is used; no client certificate is requested then.
		trust.init(clients);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(originKeys, new char[0]);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Backlog 0 lets the server use its default.
		origin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.setHttpsConfigurator(new HttpsConfigurator(ssl)
		{
			@Override
			public void configure(HttpsParameters p)
			{
				SSLParameters parameters = ssl.getDefaultSSLParameters();
				// Requires a client certificate only when a trust store for clients is given.
				parameters.setNeedClientAuth(clients != null);
				p.setSSLParameters(parameters);
			}
		});
		origin.createContext("/", ex -> {
			// e.g. "hello CN=client" when the client presents that certificate.
			byte[] body = ("hello " + (clients != null ? ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName() : "")).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		origin.start();
		return origin.getAddress().getPort();
	}

	/** A CONNECT through the proxy, then a handshake that trusts only the given certificate. */
	private SSLSocket connect(int port, Certificate trusted) throws Exception
	{
		// Plain socket to the proxy's http listener.
		Socket s = new Socket("127.0.0.1", ctx.getProxyManager().getHttpPort());
		s.setSoTimeout(10000);
		s.getOutputStream().write(("CONNECT localhost:" + port + " HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n").getBytes());
		// Reads and discards the CONNECT reply header before starting TLS on the same socket.
		new HttpFields().read(s.getInputStream());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setCertificateEntry("t", trusted);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		// Layers TLS over the tunnelled socket, naming localhost for the handshake; true closes
		// the plain socket along with it.
		SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(s, "localhost", port, true);
		SSLParameters parameters = socket.getSSLParameters();
		// Hostname checking requires the presented certificate to name localhost as well as chain
		// to the trusted one.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		socket.startHandshake();
		return socket;
	}

	private static String get(Socket s, String path) throws Exception
	{
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
		HttpFields header = new HttpFields();
		header.read(s.getInputStream());
		// Reads exactly Content-Length bytes, so the response must carry that header.
		return new String(s.getInputStream().readNBytes(Integer.parseInt(header.get("Content-Length"))));
	}

	/** The session's transaction i, once it is there. */
	private Transaction recorded(int i) throws Exception
	{
		// Polls every 50 ms; the class @Timeout ends it if the transaction never appears.
		while(ctx.getSession().getChildCount() <= i)
			Thread.sleep(50);
		return (Transaction) ctx.getSession().getChildAt(i);
	}

	/** A self-signed CA certificate and its key, under "k" with an empty password. */
	private static KeyStore keyStore(String name) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name x = new X500Name(name);
		// Valid from now for one day; the critical basic constraints mark it as a CA, so it can
		// act as a root.
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(x, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), x, pair.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setKeyEntry("k", pair.getPrivate(), new char[0], new Certificate[] { certificate });
		return ks;
	}

	/**
	 * Writes the keystore with an empty password to a file in the temporary directory and returns
	 * its path.
	 */
	private String store(KeyStore ks, String name) throws Exception
	{
		File file = new File(dir, name);
		try(OutputStream out = new FileOutputStream(file))
		{
			ks.store(out, new char[0]);
		}
		return file.getPath();
	}

	@Test
	void decryptsAndRecordsEachRequestOnTheConnection() throws Exception
	{
		int port = origin(null);
		// Trusting only the proxy's root shows the proxy decrypted and presented a certificate it
		// signed.
		try(SSLSocket s = connect(port, ctx.getSSLManager().getRoot().getCertificate()))
		{
			assertEquals("hello ", get(s, "/a"));
			assertEquals("hello ", get(s, "/b"));
		}
		// Three transactions are recorded for this connection, and the /b request is the one at
		// index 2.
		assertEquals(Transaction.Status.COMPLETE, recorded(0).getStatus());
		Transaction second = recorded(2);
		assertEquals("https://localhost:" + port + "/b", second.getURL());
		// Content-Length 6 matches the six bytes of "hello ".
		assertEquals("6", second.getResponseHeader().get("Content-Length"));
		assertEquals("hello ", new String(second.getResponseBody()));
	}

	@Test
	void tunnelsWhenSSLProxyingIsOff() throws Exception
	{
		// With decryption off the client must trust the origin's own certificate, since the tunnel
		// passes the origin's handshake through.
		pc.setDecryptSSL(false);
		int port = origin(null);
		try(SSLSocket s = connect(port, originKeys.getCertificate("k")))
		{
			assertEquals("hello ", get(s, "/"));
		}
		// The first recorded transaction carries a note saying SSL proxying was not enabled for
		// the host.
		assertTrue(recorded(0).getNotes().get(0).startsWith("SSL Proxying not enabled for this host"));
	}

	@Test
	void recordsTheConnectFailedWhenTheClientRejectsTheRoot() throws Exception
	{
		int port = origin(null);
		// Decryption is on, so the proxy's certificate does not chain to the origin certificate
		// the client trusts, and the handshake fails.
		assertThrows(SSLException.class, () -> connect(port, originKeys.getCertificate("k")));
		Transaction connect = recorded(0);
		assertEquals(Transaction.Status.FAILED, connect.getStatus());
		// The failed CONNECT is recorded with a note containing "to trust the".
		assertTrue(connect.getNotes().get(0).contains("to trust the"));
	}

	@Test
	void presentsTheConfiguredClientCertificate() throws Exception
	{
		KeyStore client = keyStore("CN=client");
		ClientSSLCertificate certificate = new ClientSSLCertificate();
		// Matches connections to localhost on any port; the keystore is written to a file because
		// the configuration holds a path.
		certificate.setLocation(new Location(null, "localhost", -1));
		certificate.setCertificatePath(store(client, "client.p12"));
		ctx.getConfiguration().getClientSSLCertificatesConfiguration().getCertificates().add(certificate);
		// The origin demands a certificate from this client store, so success means the proxy
		// presented the configured one.
		int port = origin(client);
		try(SSLSocket s = connect(port, ctx.getSSLManager().getRoot().getCertificate()))
		{
			assertEquals("hello CN=client", get(s, "/"));
		}
	}

	@Test
	void signsWithTheConfiguredRoot() throws Exception
	{
		KeyStore root = keyStore("CN=Custom Root");
		// A custom root given by path; success with only it trusted shows the proxy signed the
		// site certificate with it.
		pc.setSSLCACertificatePath(store(root, "root.p12"));
		int port = origin(null);
		try(SSLSocket s = connect(port, root.getCertificate("k")))
		{
			assertEquals("hello ", get(s, "/"));
		}
	}
}
