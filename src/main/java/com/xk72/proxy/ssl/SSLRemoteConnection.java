package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
		SSLSocket ssl = (SSLSocket) socketFactory().createSocket(socket, event.getHost(), event.getPortOrDefault(), true);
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

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException
	{
		return ((SSLSocket) socket).getSession().getPeerCertificates();
	}

	private static synchronized SSLSocketFactory socketFactory() throws IOException
	{
		if(socketFactory == null)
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
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { trustAll }, null);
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
