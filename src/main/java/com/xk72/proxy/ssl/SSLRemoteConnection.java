package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

/**
 * An SSL connection to the remote server, over a socket that ConnectRemoteConnection opens
 * (through an external proxy when there is one). The server's certificate is accepted without
 * validation: the proxy must reach test servers, and the client sees the proxy's certificate.
 */
public class SSLRemoteConnection extends ConnectRemoteConnection
{
	private static SSLSocketFactory socketFactory;

	/** The event the SSL timings go to. */
	private ProxyEvent event;
	private boolean handshakeComplete;

	public SSLRemoteConnection(ProxyContext context, ProxyEvent event)
	{
		super(context);
		this.event = event;
	}

	public void setEvent(ProxyEvent event)
	{
		this.event = event;
	}

	/**
	 * Opens the socket and completes the SSL handshake; an open connection is reused.
	 */
	@Override
	public void connect(ProxyEvent event) throws ProxyException, IOException
	{
		boolean open = isConnected();
		super.connect(event);
		if(open)
			return;
		SSLSocket ssl = (SSLSocket) socketFactory(event).createSocket(socket, event.getHost(), event.getPortOrDefault(), true);
		ssl.setUseClientMode(true);
		open(ssl);
		handshakeComplete = false;
		completeHandshake();
	}

	public void completeHandshake() throws IOException
	{
		if(handshakeComplete)
			return;
		long start = System.currentTimeMillis();
		((SSLSocket) socket).startHandshake();
		event.setSslDuration(System.currentTimeMillis() - start);
		handshakeComplete = true;
	}

	@SneakyThrows
	public Certificate[] getServerCertificates()
	{
		return ((SSLSocket) socket).getSession().getPeerCertificates();
	}

	/**
	 * The shared factory, or one that also presents the client certificates configured for the
	 * event's host.
	 */
	private static synchronized SSLSocketFactory socketFactory(ProxyEvent event) throws IOException
	{
		ClientCertificates certificates = new ClientCertificates();
		boolean present = certificates.hasClientCertificate(event.getHost(), event.getPortOrDefault());
		if(socketFactory == null || present)
		{
			TrustManager trustAll = new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			};
			try
			{
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(null);
				certificates.loadClientCertificates(event.getHost(), event.getPortOrDefault(), ks, new char[0]);
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(ks, new char[0]);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(present ? keys.getKeyManagers() : null, new TrustManager[] { trustAll }, null);
				if(present)
					return context.getSocketFactory();
				socketFactory = context.getSocketFactory();
			}
			catch(GeneralSecurityException e)
			{
				throw new IOException("SSL is not available: " + e, e);
			}
		}
		return socketFactory;
	}
}
