/*
 * Handles CONNECT tunnels for HTTPS, either relaying bytes unchanged or, when the proxy implements
 * SslProxyListener and chooses to intercept, ending the client's SSL at the proxy and relaying the
 * decrypted HTTP requests. Interception first connects to the remote server and, outside
 * transparent mode, replies that the tunnel is established. It then serves the client over a
 * server-mode SSLSocket built from the remote server's certificate and reads one request per
 * keep-alive round, each with its own ProxyEvent seeded from the CONNECT event. Failures before
 * the first request are reported on the CONNECT event, and later ones through reportError. Both
 * the first remote connection and any replacement are closed when the loop ends.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectionTracker;
import com.xk72.proxy.http.HttpConstants;
import com.xk72.proxy.http.HttpExchange;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.WrappedSocket;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

public class SSLHttpProxyHandler extends HttpProxyHandler {
    private static String testEventName = "SSLHttpProxyHandler.TEST_EVENT";
    /**
     * Kept so the handler can test whether the proxy also implements SslProxyListener.
     */
    private final ProxyServer proxy;

    public SSLHttpProxyHandler(ProxyServer proxy) {
        super(proxy);
        this.proxy = proxy;
    }

    @Override
    protected final ProxyConnection tunnel(ProxyEvent event, ProxyConnection connection, HttpInputStream input, HttpOutputStream output, ConnectionTracker connectionTracker) {
        if (proxy instanceof SslProxyListener) {
            if (SSLSupport.isAvailable()) {
                boolean intercept = ((SslProxyListener) proxy).shouldIntercept(event, connectionTracker);
                try {
                    if (intercept) {
                        return interceptSsl(event, connection, input, output, connectionTracker);
                    } else {
                        event.addToListAttribute(ProxyEvent.NOTES, "SSL Proxying not enabled for this host: enable in Proxy Settings, SSL locations");
                        return super.tunnel(event, connection, input, output, connectionTracker);
                    }
                } finally {
                    ((SslProxyListener) proxy).afterIntercept(event);
                }
            } else {
                event.addToListAttribute(ProxyEvent.NOTES, "SSL Proxying unavailable in this version of Java");
            }
        } else {
            event.addToListAttribute(ProxyEvent.NOTES, "SSL Proxying disabled in Proxy Settings");
        }
        // Reached only when the proxy is not a listener or SSL support is unavailable.
        return super.tunnel(event, connection, input, output, connectionTracker);
    }

    @SneakyThrows
    private ProxyConnection interceptSsl(ProxyEvent connectEvent, ProxyConnection outgoingConnection, HttpInputStream existingClientInput, HttpOutputStream rawClientOutput, ConnectionTracker connectionTracker) {
        HttpOutputStream clientOutput = null;
        HttpInputStream clientInput = null;
        ProxyEvent proxyEvent = null;

        connectEvent.setProtocol(HttpConstants.HTTPS);
        connectEvent.setDefaultPort(443);
        if (connectEvent.getPort() == connectEvent.getDefaultPort())
            connectEvent.setPort(-1);

        // Captured before mapLocation, so every request event starts from the location the client
        // asked for and is mapped again on its own.
        String defaultProtocol = connectEvent.getProtocol();
        int defaultPort = connectEvent.getDefaultPort();
        String host = connectEvent.getHost();
        int port = connectEvent.getPort();

        proxy.mapLocation(connectEvent);

        SSLRemoteConnection remoteConnection = null;
        // An existing SSL connection is kept, but it is closed and retargeted when the mapped
        // event needs a different one. Any other kind of connection is closed and replaced.
        if (outgoingConnection instanceof SSLRemoteConnection) {
            remoteConnection = (SSLRemoteConnection) outgoingConnection;
            if (remoteConnection.needsNewConnection(connectEvent))
                remoteConnection.close();
            remoteConnection.setEvent(connectEvent);
        } else {
            if (outgoingConnection != null)
                outgoingConnection.close();
            remoteConnection = new SSLRemoteConnection(proxy, connectEvent);
        }

        connectionTracker.setConnection(remoteConnection);

        try {
            // A negotiation exception carries bytes meant for the client; they are written over
            // the raw stream and the tunnel ends with the connection unused. A "Connection reset"
            // socket error is rethrown with a message about ciphers.
            remoteConnection.connect(connectEvent);
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            rawClientOutput.write(e.getBuffer());
            rawClientOutput.flush();
            return remoteConnection;
        } catch (SocketException e) {
            if ("Connection reset".equals(e.getMessage())) {
                throw new SocketException("The remote SSL server reset the connection, possibly due to unsupported ciphers.");
            }
            throw e;
        }

        // In transparent mode the client sent no CONNECT, so it expects no reply line.
        if (!proxy.isTransparentMode()) {
            rawClientOutput.writeString("HTTP/1.0 200 Connection established\r\n\r\n");
            rawClientOutput.flush();
        }

        // The handshake finishes before the server certificates are read below.
        remoteConnection.completeHandshake();

        Socket originalSocket = connectionTracker.getClientSocket();
        int realPort = originalSocket.getPort();


        Socket socket = originalSocket;
        // Bytes the CONNECT reader already buffered belong to the client's side of the tunnel;
        // wrapping the socket with that input lets the SSL layer read them first.
        if (existingClientInput.hasBufferedData()) {
            socket = new WrappedSocket(originalSocket, existingClientInput);
        }

        // Stays null unless the event has an original host; it is passed through to the context
        // factory.
        String dnsName = null;
        if (connectEvent.getOriginalHost() != null) {
            dnsName = connectEvent.getOriginalHost();
        }

        SSLContext sslContext;
        if (remoteConnection != null) {
            // Use the remote server's certificate, when there is one, for the client-facing SSL context
            Certificate[] serverCertificates = remoteConnection.getServerCertificates();
            // Only an X509 leaf certificate from the server is used to build the client-facing
            // context; anything else falls back to the default context.
            if (serverCertificates != null && serverCertificates.length > 0 && serverCertificates[0] instanceof X509Certificate) {
                sslContext = SSLContextFactory.createContext((X509Certificate) serverCertificates[0], dnsName);
            } else {
                sslContext = SSLContextFactory.createDefaultContext(dnsName);
            }
        } else {
            sslContext = SSLContextFactory.createDefaultContext(dnsName);
        }

        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // autoClose is true, so closing the SSL socket also closes the client socket. Server mode
        // puts the proxy in the SSL server role toward the client, and the handshake runs on the
        // first read, inside waitForData.
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, "localhost", realPort, true);
        sslSocket.setNeedClientAuth(false);
        sslSocket.setUseClientMode(false);

        clientInput = new HttpInputStream(sslSocket.getInputStream());
        clientOutput = new HttpOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));




        // Makes sure connectSucceeded fires at most once, on the first request that gets past SSL.
        boolean firstRequestPassedSSL = false;
        // The connection used for the current request. It can differ from remoteConnection when a
        // request maps to another destination.
        SSLRemoteConnection lastRemoteConnection = remoteConnection;
        try {
            int keepAlives = 0;

            // Runs once per request and exits only by return or by exception.
            while (true) {
                keepAlives++;

                proxyEvent = new ProxyEvent(proxy);
                proxyEvent.setStartTime(new Date());
                proxyEvent.initWithTransaction(connectionTracker, connectEvent);
                proxyEvent.setProtocol(defaultProtocol);
                proxyEvent.setDefaultPort(defaultPort);
                proxyEvent.setHost(host);
                proxyEvent.setPort(port);
                // Only the first round carries the DNS, connect and SSL timings of the CONNECT;
                // later rounds are marked as kept alive.
                if (keepAlives == 1) {
                    proxyEvent.setDnsDuration(connectEvent.getDnsDuration());
                    proxyEvent.setConnectDuration(connectEvent.getConnectDuration());
                    proxyEvent.setSslDuration(connectEvent.getSslDuration());
                } else {
                    proxyEvent.setKeptAlive(true);
                }

                HttpFields httpFields = new HttpFields();

                // Counts the header bytes for the request header size and records when the first
                // byte arrives.
                final CountingInputStream countingInputStream = new CountingInputStream(clientInput);

                try {
                    // A true result from isClosing ends the relay before waiting for another
                    // request.
                    if (connectionTracker.isClosing(true)) {
                        return null;
                    }

                    try {
                        // A SocketException here ends the relay quietly, still reporting the
                        // CONNECT as succeeded on the first round. A handshake failure on the
                        // first round fails the CONNECT with a trust note; on later rounds it goes
                        // to the outer handlers.
                        clientInput.waitForData();
                    } catch (SocketException e) {
                        if (keepAlives == 1) {
                            proxy.connectSucceeded(connectEvent);
                        }
                        return null;
                    } catch (SSLHandshakeException e) {
                        if (keepAlives == 1) {
                            connectEvent.setException(e);
                            addTrustRootNote(connectEvent);
                            proxy.connectFailed(connectEvent);
                            return null;
                        } else {
                            throw e;
                        }
                    } finally {
                        // Runs whether the wait succeeded or failed.
                        connectionTracker.markRequestRead();
                    }

                    httpFields.read(countingInputStream);
                } catch (EOFException e) {
                    // An EOF on the first round means the client closed without sending a request.
                    // Later rounds just end the relay.
                    if (keepAlives == 1) {
                        connectEvent.setException(new ProxyException("No request was made. Possibly the SSL certificate was rejected."));
                        addTrustRootNote(connectEvent);
                        proxy.connectFailed(connectEvent);
                    }
                    return null;
                } catch (SocketException e) {
                    if (keepAlives == 1) {
                        connectEvent.setException(new ProxyException("The socket was closed before a request was made.", e));
                        proxy.connectFailed(connectEvent);
                    }
                    return null;
                } catch (SSLException e) {
                    if (keepAlives == 1) {
                        connectEvent.setException(e);
                        proxy.connectFailed(connectEvent);
                    }
                    return null;
                }

                if (!firstRequestPassedSSL) {
                    proxy.connectSucceeded(connectEvent);
                    firstRequestPassedSSL = true;
                }

                if (keepAlives > 1) {
                    // On keep-alive rounds the start time moves to the first byte read, so idle
                    // time between requests is not counted.
                    proxyEvent.setStartTime(countingInputStream.getFirstReadTime());
                }

                proxy.fireRequestStarted(proxyEvent);
                proxyEvent.setRequestHeader(httpFields);
                proxyEvent.setRequestHeaderSize((int) countingInputStream.getCount());

                String firstLine = httpFields.getFirstLine();
                if (firstLine == null)
                    throw new ProxyException("Invalid first line in request");

                // The first line must have three tokens. For example, "GET /a HTTP/1.1" gives
                // method GET, url /a and version HTTP/1.1. Fewer tokens raise an IOException,
                // which the outer IOException handler takes.
                StringTokenizer firstLineTok = new StringTokenizer(firstLine);
                String method, url, httpVersion;
                try {
                    method = firstLineTok.nextToken();
                    url = firstLineTok.nextToken();
                    httpVersion = firstLineTok.nextToken();
                } catch (NoSuchElementException e) {
                    throw new IOException("Invalid first proxy line \"" + firstLine + "\"");
                }

                proxyEvent.setMethod(method);
                proxyEvent.setProtocolVersion(httpVersion);

                // With the hostNameIsRawKey attribute set on the CONNECT event and a Host header
                // present, the header's name replaces the host. For example, "example.com:8443"
                // gives "example.com"; the port is left as it was.
                if (connectEvent.getAttribute(hostNameIsRawKey) != null && httpFields.get(HttpConstants.HOST) != null) {
                    // Take the host name from the Host header, without its port
                    String theHost = httpFields.get(HttpConstants.HOST);
                    if (theHost.indexOf(':') != -1) {
                        theHost = theHost.substring(0, theHost.indexOf(':'));
                    }
                    proxyEvent.setHost(theHost);
                }

                proxy.mapLocation(proxyEvent);

                String rawUrl = proxyEvent.getProtocol() + "://" + proxyEvent.getHost() +
                        (proxyEvent.getPort() != -1 ? ":" + proxyEvent.getPort() : "") +
                        (!url.startsWith("/") ? "/" : "") +
                        url;

                URL jUrl = null;
                try {
                    jUrl = new URL(rawUrl);
                } catch (MalformedURLException e) {
                    throw new IOException("Malformed HTTP URL \"" + rawUrl + "\"");
                }

                String urlProto = jUrl.getProtocol();

                proxyEvent.setHost(jUrl.getHost());
                proxyEvent.setPort(jUrl.getPort());

                if (url.startsWith("/")) {
                    proxyEvent.setFile(jUrl.getFile());
                } else {
                    // Removes the slash added above, so url "a" yields file "a" rather than "/a".
                    if (jUrl.getFile().length() > 0) {
                        proxyEvent.setFile(jUrl.getFile().substring(1));
                    } else {
                        proxyEvent.setFile("");
                    }
                }

                proxyEvent.setProtocol(urlProto);
                if (proxyEvent.getPath().length() == 0) {
                    proxyEvent.setPath("/");
                }

                onRequestParsed(proxyEvent);
                proxy.fireRequestParsed(proxyEvent);
                proxy.fireRequestReady(proxyEvent);

                // When the current connection cannot serve this request, a separate replacement is
                // closed, but the original is kept. The original is reused if it fits; otherwise a
                // new connection is created from the CONNECT event and connected for this request.
                if (lastRemoteConnection.needsNewConnection(proxyEvent)) {
                    if (lastRemoteConnection != remoteConnection) {
                        lastRemoteConnection.close();
                    }

                    if (remoteConnection.needsNewConnection(proxyEvent)) {
                        lastRemoteConnection = new SSLRemoteConnection(proxy, connectEvent);
                        try {
                            lastRemoteConnection.connect(proxyEvent);
                        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
                            // The client is now inside SSL, so negotiation bytes go through the
                            // SSL output stream.
                            clientOutput.write(e.getBuffer());
                            clientOutput.flush();
                            return null;
                        }
                    } else {
                        lastRemoteConnection = remoteConnection;
                        lastRemoteConnection.reuse(proxyEvent);
                    }
                } else {
                    lastRemoteConnection.reuse(proxyEvent);
                }

                connectionTracker.setConnection(lastRemoteConnection);

                // Any result other than 1 or 2 starts the next round without marking the exchanges
                // finished.
                int exchangeResult =
                        new HttpExchange(proxy, proxyEvent, clientInput, clientOutput, lastRemoteConnection, false, true).process();
                // 1 keeps the connections for the next request, 2 ends the relay
                if (exchangeResult == 1) {
                    // When both variables hold the same connection, it is marked finished twice.
                    remoteConnection.exchangeFinished();
                    lastRemoteConnection.exchangeFinished();
                } else if (exchangeResult == 2) {
                    return null;
                }
            }

        } catch (UnknownHostException e) {
            // The error key depends on whether this host and protocol go through an external
            // proxy.
            reportError(proxyEvent, clientOutput, e, proxy.usesExternalProxy(proxyEvent.getHost(), proxyEvent.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
        } catch (ConnectException e) {
            reportError(proxyEvent, clientOutput, e, proxy.usesExternalProxy(proxyEvent.getHost(), proxyEvent.getProtocol()) ? "connect.externalproxy" : "connect");
        } catch (NoRouteToHostException e) {
            reportError(proxyEvent, clientOutput, e, proxy.usesExternalProxy(proxyEvent.getHost(), proxyEvent.getProtocol()) ? "connect.externalproxy" : "connect");
        } catch (ProxyAbortException e) {
            // An abort writes no response to the client.
            reportError(proxyEvent, null, e, null, true);
        } catch (ProxyDenyException e) {
            // A deny is answered with 403 Forbidden.
            reportError(proxyEvent, clientOutput, e, HttpURLConnection.HTTP_FORBIDDEN, "deny", true);
        } catch (ProxyException e) {
            reportError(proxyEvent, clientOutput, e);
        } catch (RemoteServerClosedConnectionException e) {
            reportError(proxyEvent, null, e);    // Suppress the response and act as if the connection was closed
        } catch (SocketException e) {
            try {
                // If the reset handler rethrows, the error is reported to the client instead.
                handleSocketReset(proxyEvent, e);
            } catch (SocketException socketException) {
                reportError(proxyEvent, clientOutput, socketException);
            }
        } catch (IOException e) {
            try {
                handleConnectionReset(proxyEvent, e);
            } catch (IOException ioException) {
                reportError(proxyEvent, clientOutput, e);
            }
        } finally {
            // The original connection is always closed here. A replacement is closed only when it
            // is a distinct object, so the same connection is not closed twice.
            remoteConnection.close();

            if (lastRemoteConnection != remoteConnection) {
                lastRemoteConnection.close();
            }
        }

        // Only the external-proxy negotiation path at connect returns a connection; every other
        // exit returns null.
        return null;
    }

    /**
     * Added when the first request fails during or right after the handshake, where the client may
     * have rejected the proxy's certificate.
     */
    private static void addTrustRootNote(ProxyEvent proxyEvent) {
        proxyEvent.addToListAttribute(ProxyEvent.NOTES, "You may need to configure your browser or application to trust the Charles Root Certificate. See SSL Proxying in the Help menu.");
    }

    /**
     * Uses the same selection as the inline code: the server's first certificate if it is X509,
     * otherwise the default context, always with the given DNS name.
     */
    private static SSLContext createSslContext(SSLRemoteConnection lastRemoteConnection, String dnsName) {
        SSLContext sslContext = null;
        if (lastRemoteConnection != null) {
            // Use the remote server's certificate, when there is one, for the client-facing SSL context
            Certificate[] serverCertificates = lastRemoteConnection.getServerCertificates();
            if (serverCertificates != null && serverCertificates.length > 0 && serverCertificates[0] instanceof X509Certificate) {
                sslContext = SSLContextFactory.createContext((X509Certificate) serverCertificates[0], dnsName);
            } else {
                sslContext = SSLContextFactory.createDefaultContext(dnsName);
            }
        } else {
            sslContext = SSLContextFactory.createDefaultContext(dnsName);
        }
        return sslContext;
    }
}
