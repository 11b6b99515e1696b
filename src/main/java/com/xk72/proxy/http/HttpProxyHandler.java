package com.xk72.proxy.http;

import com.xk72.util.HttpUtils;
import com.xk72.proxy.ErrorPages;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ClientPump;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.core.ProxyHandler;
import com.xk72.proxy.core.RemotePump;
import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamPump;
import com.xk72.proxy.ssl.SSLRemoteConnection;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves one client connection. It reads requests in a loop, tunnels CONNECT and relays http and
 * https, keeping one remote connection across requests while it can be reused.
 */
public class HttpProxyHandler extends ProxyHandler implements com.xk72.amf.AmfConstants
{
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");
    private static String hostNameIsRawKey = "HttpProxyHandler.HOST_NAME_IS_RAW";

    public HttpProxyHandler(ProxyContext context)
    {
        super(context);
    }

    @Override
    public final void handleConnection(Socket socket)
    {
        ProxyEvent proxyevent = new ProxyEvent(context);
        HttpOutputStream httpoutputstream = null;
        ConnectionTracker connectiontracker = new ConnectionTracker(this, socket);
        try
        {
            proxyevent.initWithClientSocket(connectiontracker, socket);

            HttpInputStream httpinputstream = new HttpInputStream(new BufferedInputStream(socket.getInputStream()));
            httpoutputstream = new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            ProxyConnection conn = null;

            try
            {
                // One pass handles one request on the client socket. The loop ends when the
                // tracker is closing, the client closes before a new header, or a relay returns
                // null.
                do
                {
                    if(connectiontracker.isClosing(true))
                    {
                        break;
                    }
                    try
                    {
                        readRequestHeaders(proxyevent, httpinputstream);
                    }
                    catch(EOFException eofexception)
                    {
                        // EOF while reading a header means the client closed between requests,
                        // which is not an error.
                        break;
                    }
                    finally
                    {
                        // This runs even when reading fails, so the tracker always learns that
                        // reading the request has finished.
                        connectiontracker.markRequestRead();
                    }

                    String parsedRequestLine = parseRequestLine(proxyevent);
                    String requestMethod = proxyevent.getMethod();

                    if(requestMethod.equals(HttpConstants.CONNECT))
                    {
                        int i;
                        // The last colon is used so that bracketed IPv6 targets split correctly.
                        // Example: "[::1]:443" gives host "[::1]" and port 443.
                        if((i = parsedRequestLine.lastIndexOf(':')) == -1)
                        {
                            throw new ProxyException((new StringBuilder()).append("CONNECT request didn't include a port: ").append(parsedRequestLine).toString());
                        } else
                        {
                            String s = parsedRequestLine.substring(0, i);
                            int j;
                            try
                            {
                                j = Integer.parseInt(parsedRequestLine.substring(i + 1));
                            }
                            catch(NumberFormatException e)
                            {
                                throw new ProxyException((new StringBuilder()).append("CONNECT request has an invalid port: ").append(parsedRequestLine).toString());
                            }
                            proxyevent.setHost(s);
                            proxyevent.setPort(j);
                            // The default port takes the requested port as well; normalizeProtocol
                            // then resets the port to -1 for 80 and 443.
                            proxyevent.setDefaultPort(j);
                            conn = tunnel(proxyevent, conn, httpinputstream, httpoutputstream, connectiontracker);
                        }
                    } else
                    {
                        parseRequestUrl(proxyevent, parsedRequestLine);
                        context.fireRequestParsed(proxyevent);
                        onRequestParsed(proxyevent);
                        context.fireRequestReady(proxyevent);
                        context.fireRequestSent(proxyevent);
                        // The scheme of the absolute URL selects the relay, and only lowercase
                        // "http" and "https" are accepted.
                        if(proxyevent.getProtocol().equals(HttpConstants.HTTP))
                        {
                            conn = relayHttp(proxyevent, conn, httpinputstream, httpoutputstream, connectiontracker);
                        } else if(proxyevent.getProtocol().equals(HttpConstants.HTTPS))
                        {
                            conn = relayHttps(proxyevent, conn, httpinputstream, httpoutputstream, connectiontracker);
                        } else
                        {
                            throw new ProxyException((new StringBuilder()).append("Unsupported protocol \"").append(proxyevent.getProtocol()).append("\" in request \"").append(parsedRequestLine).append("\"").toString());
                        }
                    }

                    // null means the remote side is closed and no more requests should be served
                    // on this client.
                    if(conn == null)
                    {
                        break;
                    }
                    // Another transaction, reuse our socket connection and keep-alive to the remote host.
                    ProxyEvent proxyevent1 = proxyevent;
                    // Each request gets a fresh event, linked to the previous one through
                    // initWithTransaction.
                    proxyevent = new ProxyEvent(context);
                    proxyevent.initWithTransaction(connectiontracker, proxyevent1);
                } while(true);
            } finally
            {
                // conn is still set here when the loop ends on closing or EOF, or when an
                // exception interrupts a kept-alive connection.
                if(conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch(IOException ex)
                    {
                        LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
                    }
                }
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
            ///////////////////////////////////////// ERROR HANDLING //////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

        }
        catch(UnknownHostException unknownhostexception)
        {
            // These IOException subclasses must stay ahead of the SocketException and IOException
            // handlers, or they would never reach their own error keys. The key also tells whether
            // an external proxy was involved.
            reportError(proxyevent, httpoutputstream, unknownhostexception, context.usesExternalProxy(proxyevent.getHost(), proxyevent.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
            return;
        }
        catch(ConnectException connectexception)
        {
            reportError(proxyevent, httpoutputstream, connectexception, context.usesExternalProxy(proxyevent.getHost(), proxyevent.getProtocol()) ? "connect.externalproxy" : "connect");
            return;
        }
        catch(NoRouteToHostException noroutetohostexception)
        {
            reportError(proxyevent, httpoutputstream, noroutetohostexception, context.usesExternalProxy(proxyevent.getHost(), proxyevent.getProtocol()) ? "connect.externalproxy" : "connect");
            return;
        }
        catch(ProxyAbortException proxyabortexception)
        {
            // An abort writes no error page and is reported as aborted.
            reportError(proxyevent, null, proxyabortexception, null, true);
            return;
        }
        catch(ProxyDenyException proxydenyexception)
        {
            // A denial sends a 403 page with key "deny" and is reported as aborted, not failed.
            reportError(proxyevent, httpoutputstream, proxydenyexception, 403, "deny", true);
            return;
        }
        catch(ProxyException proxyexception)
        {
            reportError(proxyevent, httpoutputstream, proxyexception);
            return;
        }
        catch(RemoteServerClosedConnectionException remoteserverclosedconnectionexception)
        {
            // No error page is written to the client when the remote server closed the connection.
            reportError(proxyevent, null, remoteserverclosedconnectionexception);
            return;
        }
        catch(SocketException socketexception)
        {
            try
            {
                // A reset is treated as a normal end of the transaction; any other socket error
                // gets the 503 page.
                handleSocketReset(proxyevent, socketexception);
            }
            catch(SocketException socketexception2)
            {
                reportError(proxyevent, httpoutputstream, socketexception2);
            }
            return;
        }
        catch(IOException ioexception)
        {
            try
            {
                handleConnectionReset(proxyevent, ioexception);
            }
            catch(IOException ioexception2)
            {
                reportError(proxyevent, httpoutputstream, ioexception);
            }
            return;
        }
    }

    protected final void reportError(ProxyEvent proxyevent, HttpOutputStream httpoutputstream, Exception exception)
    {
        reportError(proxyevent, httpoutputstream, exception, null);
    }

    protected final void reportError(ProxyEvent proxyevent, HttpOutputStream httpoutputstream, Exception exception, String s)
    {
        reportError(proxyevent, httpoutputstream, exception, 503, s, false);
    }

    protected final void reportError(ProxyEvent proxyevent, HttpOutputStream httpoutputstream, Exception exception, String s, boolean flag)
    {
        reportError(proxyevent, null, exception, 503, null, true);
    }

    /**
     * i is the status of the error page, s its key, and flag chooses aborted over failed. Nothing
     * happens when no request start time was recorded, so a connection that failed before any
     * header produces no event.
     */
    protected final void reportError(ProxyEvent proxyevent, HttpOutputStream httpoutputstream, Exception exception, int i, String s, boolean flag)
    {
        if(proxyevent.getStartTime() == null)
        {
            return;
        }
        markTransactionEnd(proxyevent);
        if(httpoutputstream != null)
        {
            ErrorPages.sendErrorPage(i, s, exception, httpoutputstream);
        }
        proxyevent.setException(exception);
        if(flag)
        {
            context.fireTransactionAborted(proxyevent);
            return;
        } else
        {
            context.fireTransactionFailed(proxyevent);
            return;
        }
    }

    /**
     * Reuses a kept-alive HttpRemoteConnection, or closes any other kind and opens a new one. It
     * returns the connection when process() yields 1 and null otherwise. On any exception the
     * connection is closed before rethrowing.
     */
    private ProxyConnection relayHttp(ProxyEvent proxyevent, ProxyConnection proxyconnection, HttpInputStream httpinputstream, HttpOutputStream httpoutputstream, ConnectionTracker connectiontracker) throws ProxyException, IOException
    {
        HttpRemoteConnection httpremoteconnection;
        if(proxyconnection instanceof HttpRemoteConnection)
        {
            proxyevent.setKeptAlive(true);
            httpremoteconnection = (HttpRemoteConnection)proxyconnection;
            // A connection that cannot serve this event is closed, so the isConnected check below
            // connects again instead of reusing it.
            if(httpremoteconnection.needsNewConnection(proxyevent))
            {
                httpremoteconnection.close();
            }
        } else
        {
            if(proxyconnection != null)
            {
                proxyconnection.close();
            }
            httpremoteconnection = new HttpRemoteConnection(context);
        }
        connectiontracker.setConnection(httpremoteconnection);
        try
        {
            if(!httpremoteconnection.isConnected())
            {
                httpremoteconnection.connect(proxyevent);
            } else
            {
                httpremoteconnection.reuse(proxyevent);
            }
            httpremoteconnection.startRequest();
            HttpExchange connection = new HttpExchange(context, proxyevent, httpinputstream, httpoutputstream, httpremoteconnection, context.usesExternalProxy(proxyevent.getHost(), proxyevent.getProtocol()), context.isTransparentMode());
            // Only a result of 1 keeps the remote connection for the next request.
            if(connection.process() == 1)
            {
                return httpremoteconnection;
            } else
            {
                httpremoteconnection.close();
                return null;
            }
        }
        catch(SocketException ex)
        {
            httpremoteconnection.close();
            throw ex;
        }
        catch(UnknownHostException ex)
        {
            httpremoteconnection.close();
            throw ex;
        }
        catch(IOException ex)
        {
            httpremoteconnection.close();
            throw ex;
        }
        catch(ProxyException ex)
        {
            httpremoteconnection.close();
            throw ex;
        }
    }

    /**
     * Same reuse rule as relayHttp: only a result of 1 from process() keeps the connection.
     */
    private ProxyConnection relayHttps(ProxyEvent proxyevent, ProxyConnection proxyconnection, HttpInputStream httpinputstream, HttpOutputStream httpoutputstream, ConnectionTracker connectiontracker) throws ProxyException, IOException
    {
        SSLRemoteConnection sslremoteconnection;
        if(proxyconnection instanceof SSLRemoteConnection)
        {
            proxyevent.setKeptAlive(true);
            sslremoteconnection = (SSLRemoteConnection)proxyconnection;
            if(sslremoteconnection.needsNewConnection(proxyevent))
            {
                sslremoteconnection.close();
            }
        } else
        {
            if(proxyconnection != null)
            {
                proxyconnection.close();
            }
            sslremoteconnection = new SSLRemoteConnection(context, proxyevent);
        }
        connectiontracker.setConnection(sslremoteconnection);
        try
        {
            if(!sslremoteconnection.isConnected())
            {
                sslremoteconnection.connect(proxyevent);
            }
            HttpExchange exchange = new HttpExchange(context, proxyevent, httpinputstream, httpoutputstream, sslremoteconnection, false, false);
            if(exchange.process() == 1)
            {
                return sslremoteconnection;
            } else
            {
                sslremoteconnection.close();
                return null;
            }
        }
        catch(SocketException socketexception)
        {
            sslremoteconnection.close();
            throw socketexception;
        }
        catch(IOException ioexception)
        {
            sslremoteconnection.close();
            throw ioexception;
        }
        catch(ProxyException proxyexception)
        {
            sslremoteconnection.close();
            throw proxyexception;
        }
    }

    @SneakyThrows
    protected ProxyConnection tunnel(ProxyEvent proxyevent, ProxyConnection proxyconnection, HttpInputStream httpinputstream, HttpOutputStream httpoutputstream, ConnectionTracker connectiontracker)
    {
        StreamPump sclientpump;
        StreamPump sremotepump;
        proxyevent.setTunnel(true);

        // normalizeProtocol runs before the listeners fire, so they already see the scheme and
        // port derived from 80 or 443.
        normalizeProtocol(proxyevent);

        context.fireRequestParsed(proxyevent);
        context.fireRequestReady(proxyevent);
        context.fireRequestSent(proxyevent);

        // Create an upstream ProxyConnection
        ConnectRemoteConnection remote = null;
        if(proxyconnection instanceof ConnectRemoteConnection)
        {
            remote = (ConnectRemoteConnection) proxyconnection;
            if(remote.needsNewConnection(proxyevent))
            {
                remote.close();
            }
        } else
        {
            if(proxyconnection != null)
            {
                proxyconnection.close();
            }
            remote = new ConnectRemoteConnection(context);
        }
        connectiontracker.setConnection(remote);

        try
        {
            remote.connect(proxyevent);
        } catch(ConnectRemoteConnection.ExternalProxyNegotiationException e)
        {
            // The proxy's refusal, for example a 407 with its headers, goes to the client byte for
            // byte.
            httpoutputstream.write(e.getBuffer());
            httpoutputstream.flush();

            // Return the remote connection, as it may be reused
            return remote;
        }

        try
        {
            // The "Connection established" reply is written only outside transparent mode. In
            // either case the tunnel starts right after this point.
            if(!context.isTransparentMode())
            {
                httpoutputstream.writeString("HTTP/1.0 200 Connection established\r\n\r\n");
                httpoutputstream.flush();
            }

            OutputStream outputStream = remote.getOutputStream();
            HttpInputStream httpInputStream = remote.getInputStream();

            sclientpump = new ClientPump(httpinputstream, outputStream, context, proxyevent);
            sremotepump = new RemotePump(httpInputStream, httpoutputstream, context, proxyevent);
            sclientpump.startPumping();
            sremotepump.startPumping();
            // The monitors are always taken remote first, then client. Each wait lasts at most 100
            // ms and releases only the monitor it waits on, so the pump state is re-checked at
            // least every 200 ms. Interrupts are ignored and the loop continues.
            synchronized(sremotepump)
            {
                synchronized(sclientpump)
                {
                    while(sremotepump.isPumping() && sclientpump.isPumping())
                    {
                        // true means the tracker is closing, and the tunnel is left after any
                        // remaining traffic has been drained.
                        if(relayTunnelData(sremotepump, sclientpump, connectiontracker))
                        {
                            break;
                        }

                        try
                        {
                            sremotepump.wait(100L);
                        }
                        catch(InterruptedException e) { }
                        try
                        {
                            sclientpump.wait(100L);
                        }
                        catch(InterruptedException e) { }
                    }
                }
            }
            // Both pumps are stopped whichever one ended first.
            sremotepump.stopPumping();
            sclientpump.stopPumping();

            // Examine the connection for exceptions
            if(sremotepump.getException() != null)
            {
                // Consider this transaction an error if no bytes were transferred from the remote server to the client;
                // otherwise only log it, unless the connection is closing or it was a connection reset
                if(proxyevent.getResponseSize() == 0L)
                    throw sremotepump.getException();
                else
                if(!connectiontracker.isClosed() && !isConnectionReset(sremotepump.getException()))
                    LOG.log(Level.WARNING, (new StringBuilder()).append(proxyevent).append(": ").append(sremotepump.getException()).toString(), sremotepump.getException());
            }

            proxyevent.setReceivingBuffer(null);
            proxyevent.setReceivingBufferLength(0);
            context.fireResponseStarted(proxyevent);
            outputStream.flush();

            // Mock a response HTTP header
            proxyevent.setResponseHeader(new HttpFields());
            context.fireResponseHeader(proxyevent);

            proxyevent.setEndTime(new Date());
            proxyevent.setReceivingBuffer(null);
            proxyevent.setReceivingBufferLength(0);
            context.fireResponseComplete(proxyevent);
            context.fireTransactionComplete(proxyevent);
            httpoutputstream.flush();

            // Return a null to indicate "this tunnel is now closed".
            return null;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        finally
        {
            // The tunnel connection is always closed once pumping ends. The negotiation-refused
            // path returns before this try and keeps it open.
            remote.close();
        }
    }

    /**
     * Maps a CONNECT port to a scheme. Example: port 443 gives "https" with port -1, and port 80
     * gives "http". Any other port leaves the protocol unset and the port unchanged.
     */
    private static void normalizeProtocol(ProxyEvent event)
    {
        switch(event.getPort())
        {
        case 80:
            event.setProtocol(HttpConstants.HTTP);
            event.setPort(-1);
            break;

        case 443:
            event.setProtocol(HttpConstants.HTTPS);
            event.setPort(-1);
            break;
        }
    }

    /**
     * Returns true only when the tracker is closing. Before returning, it keeps polling both pumps
     * in 250 ms steps until either pump stops or the client shows no activity since the last poll.
     */
    private static boolean relayTunnelData(StreamPump sremotepump, StreamPump sclientpump, ConnectionTracker connectiontracker)
    {
        if(connectiontracker.isClosing(false))
        {
            while(sremotepump.isPumping() && sclientpump.isPumping())
            {
                long l = sclientpump.pollActivity(250L);
                sremotepump.pollActivitySince(250L, l);
                if(sclientpump.isIdleSince(l))
                {
                    break;
                }
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Matching is done on message text. Reset and broken-pipe messages count, and a null message
     * never matches.
     */
    private static boolean isConnectionReset(IOException ioexception)
    {
        String s;
        if((s = ioexception.getMessage()) != null)
        {
            if(s.indexOf("Connection reset by peer") != -1)
            {
                return true;
            }
            if(s.indexOf("Connection reset") != -1)
            {
                return true;
            }
            if(s.indexOf("Broken pipe") != -1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats a connection reset or broken pipe as the end of the transaction; any other exception is rethrown.
     *
     * @param e the exception being tested
     */
    protected final void handleConnectionReset(ProxyEvent event, IOException e) throws IOException
    {
        if(isConnectionReset(e))
        {
            markTransactionEnd(event);
            context.fireTransactionComplete(event);
        } else
            throw e;
    }

    /**
     * Unlike the IOException overload, this one does not count "Broken pipe" as a reset.
     */
    private static boolean isConnectionReset(SocketException socketexception)
    {
        String s;
        if((s = socketexception.getMessage()) != null && (s.indexOf("Connection reset by peer") != -1 || s.indexOf("Connection reset") != -1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Treats a connection reset as the end of the transaction; any other exception is rethrown.
     *
     * @param e the exception being tested
     */
    protected final void handleSocketReset(ProxyEvent event, SocketException e) throws SocketException
    {
        if(isConnectionReset(e))
        {
            markTransactionEnd(event);
            context.fireTransactionComplete(event);
        } else
            throw e;
    }

    /**
     * The first recorded end time wins, and later calls leave it unchanged.
     */
    private static void markTransactionEnd(ProxyEvent event)
    {
        event.setTransactionEndIfUnset(new Date());
    }

    /**
     * fireRequestStarted runs after the start time is set but before the new header is stored on
     * the event. The header size is truncated to int.
     */
    private void readRequestHeaders(ProxyEvent event, HttpInputStream httpInputStream)
            throws IOException
    {
        httpInputStream.beginMessage();
        HttpFields requestFields = new HttpFields();
        CountingInputStream headerReader = new CountingInputStream(httpInputStream);
        requestFields.read(headerReader);
        event.setStartTime(headerReader.getFirstReadTime());
        context.fireRequestStarted(event);
        event.setRequestHeader(requestFields);
        event.setRequestHeaderSize((int) headerReader.getCount());
    }

    /**
     * Stores the method and version on the event and returns the raw request URI, which is an
     * absolute URL, an origin path, or host:port for CONNECT.
     */
    protected String parseRequestLine(ProxyEvent event) throws ProxyException
    {
        RequestLine parsedRequestLine = ((HttpFields) event.getRequestHeader()).parseRequestFirstLine();
        event.setMethod(parsedRequestLine.getMethod());
        event.setProtocolVersion(parsedRequestLine.getVersion());

        return parsedRequestLine.getUri();
    }

    /**
     * Parses the passed request URI.
     * <p/>
     * The "Host" header may also be parsed if necessary.
     */
    protected void parseRequestUrl(ProxyEvent event, String s) throws ProxyException
    {
        URL url;
        try
        {
            url = new URL(s);
        } catch(MalformedURLException ex)
        {
            if(!s.startsWith("/"))
                throw new ProxyException("Malformed request URL \"" + s + "\"");
            if(!context.isTransparentMode() && !context.isTransparentProxyingEnabled())
                throw new ProxyException("Malformed request URL \"" + s + "\". Consider enabling Transparent proxying.");
            Fields requestFields = event.getRequestHeader();
            String hostHeader = requestFields.get(HttpConstants.HOST);
            if(hostHeader == null)
                throw new ProxyException("Malformed request URL \"" + s + "\" and no Host header");
            s = "http://" + hostHeader + s;
            try
            {
                url = new URL(s);
            }
            catch(MalformedURLException e)
            {
                throw new ProxyException("Malformed request URL \"" + s + "\"");
            }
        }
        String protocol = url.getProtocol();
        event.setHost(url.getHost());
        event.setPort(url.getPort());
        event.setFile(url.getFile());
        event.setProtocol(protocol);
        try
        {
            // Runtimes that lack URL.getDefaultPort fall back to HttpUtils. An unsupported
            // protocol leaves the default port unset.
            event.setDefaultPort(url.getDefaultPort());
        }
        catch(NoSuchMethodError e)
        {
            try
            {
                event.setDefaultPort(HttpUtils.getDefaultPort(protocol));
            }
            catch(HttpUtils.UnsupportedProtocolException ignore) { }
        }
        if(url.getFile().length() == 0)
        {
            // Note: this only applies for hosts without a request URI, eg "http://www.nytimes.com"
            event.setPath("/");
        }
    }

    /**
     * Hook for subclasses, called after fireRequestParsed and before fireRequestReady. The default
     * does nothing.
     */
    protected void onRequestParsed(ProxyEvent proxyevent)
    {
    }

}
