/*
 * Serves one client socket as an HTTP proxy. A loop reads each request header and parses the
 * request line. A CONNECT is tunnelled; a plain http or https request is relayed through a remote
 * connection. Each relay returns the remote connection when it may carry the next request, or null
 * to end the loop. The next iteration builds a new ProxyEvent from the previous one and reuses
 * that connection if its type matches. Exceptions that escape are mapped to error pages and to
 * failed, aborted or completed transaction events through reportError and the reset handlers.
 */
package com.xk72.proxy.http;

import com.xk72.amf.AmfConstants;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpProxyHandler extends ProxyHandler implements AmfConstants
{
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");
    protected static String hostNameIsRawKey = "HttpProxyHandler.HOST_NAME_IS_RAW";

    public HttpProxyHandler(ProxyContext context)
    {
        super(context);
    }

    @Override
    public final void handleConnection(Socket socket)
    {
        ProxyEvent event = new ProxyEvent(context);
        HttpOutputStream clientOutput = null;
        // The tracker is given each remote connection as it is chosen, and is asked whether the
        // connection is closing before each request and during tunnels.
        ConnectionTracker connectionTracker = new ConnectionTracker(this, socket);
        try
        {
            event.initWithClientSocket(connectionTracker, socket);

            HttpInputStream clientInput = new HttpInputStream(new BufferedInputStream(socket.getInputStream()));
            clientOutput = new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            ProxyConnection conn = null;

            try
            {
                do
                {
                    if(connectionTracker.isClosing(true))
                    {
                        break;
                    }
                    try
                    {
                        // An EOF while reading a header ends the loop without any error;
                        // markRequestRead still runs because it is in the finally.
                        readRequestHeaders(event, clientInput);
                    }
                    catch(EOFException e)
                    {
                        break;
                    }
                    finally
                    {
                        connectionTracker.markRequestRead();
                    }

                    String requestUri = parseRequestLine(event);
                    String requestMethod = event.getMethod();

                    // An exact, case-sensitive comparison, so only an upper-case CONNECT method is
                    // tunnelled.
                    if(requestMethod.equals(HttpConstants.CONNECT))
                    {
                        // Splitting at the last colon keeps colons inside the host:
                        // example.com:443 gives host example.com and port 443. A URI with no
                        // colon, or a non-numeric port, throws a ProxyException, which later
                        // produces a 503 error page.
                        int colon = requestUri.lastIndexOf(':');
                        if(colon == -1)
                        {
                            throw new ProxyException((new StringBuilder()).append("CONNECT request didn't include a port: ").append(requestUri).toString());
                        } else
                        {
                            String host = requestUri.substring(0, colon);
                            int port;
                            try
                            {
                                port = Integer.parseInt(requestUri.substring(colon + 1));
                            }
                            catch(NumberFormatException e)
                            {
                                throw new ProxyException((new StringBuilder()).append("CONNECT request has an invalid port: ").append(requestUri).toString());
                            }
                            event.setHost(host);
                            event.setPort(port);
                            // The requested port also becomes the default port; normalizeProtocol
                            // may then clear the port for 80 or 443.
                            event.setDefaultPort(port);
                            conn = tunnel(event, conn, clientInput, clientOutput, connectionTracker);
                        }
                    } else
                    {
                        // Listener hooks fire in this order before the protocol picks the relay,
                        // so fireRequestSent comes before any byte reaches the remote.
                        parseRequestUrl(event, requestUri);
                        context.fireRequestParsed(event);
                        onRequestParsed(event);
                        context.fireRequestReady(event);
                        context.fireRequestSent(event);
                        if(event.getProtocol().equals(HttpConstants.HTTP))
                        {
                            conn = relayHttp(event, conn, clientInput, clientOutput, connectionTracker);
                        } else if(event.getProtocol().equals(HttpConstants.HTTPS))
                        {
                            conn = relayHttps(event, conn, clientInput, clientOutput, connectionTracker);
                        } else
                        {
                            throw new ProxyException((new StringBuilder()).append("Unsupported protocol \"").append(event.getProtocol()).append("\" in request \"").append(requestUri).append("\"").toString());
                        }
                    }

                    // A null from any relay or tunnel means the remote connection cannot carry
                    // another request, so the client connection is finished.
                    if(conn == null)
                    {
                        break;
                    }
                    // Another transaction, reuse our socket connection and keep-alive to the remote host.
                    ProxyEvent previous = event;
                    // Each further request on the same client socket gets its own event,
                    // initialised from the previous one.
                    event = new ProxyEvent(context);
                    event.initWithTransaction(connectionTracker, previous);
                } while(true);
            } finally
            {
                // Closes whatever connection the last completed request left, whether the loop
                // ended by break or by an exception.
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
        catch(UnknownHostException e)
        {
            // A separate error page key is chosen when this host and protocol are routed through
            // an external proxy.
            reportError(event, clientOutput, e, context.usesExternalProxy(event.getHost(), event.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
            return;
        }
        catch(ConnectException e)
        {
            reportError(event, clientOutput, e, context.usesExternalProxy(event.getHost(), event.getProtocol()) ? "connect.externalproxy" : "connect");
            return;
        }
        catch(NoRouteToHostException e)
        {
            reportError(event, clientOutput, e, context.usesExternalProxy(event.getHost(), event.getProtocol()) ? "connect.externalproxy" : "connect");
            return;
        }
        catch(ProxyAbortException e)
        {
            // Goes through the five-argument overload, which fires an aborted event and writes no
            // page.
            reportError(event, null, e, null, true);
            return;
        }
        catch(ProxyDenyException e)
        {
            // Denied requests get a 403 page with the key deny, and are reported as aborted rather
            // than failed.
            reportError(event, clientOutput, e, HttpURLConnection.HTTP_FORBIDDEN, "deny", true);
            return;
        }
        catch(ProxyException e)
        {
            reportError(event, clientOutput, e);
            return;
        }
        catch(RemoteServerClosedConnectionException e)
        {
            // No page is written, only a failed event.
            reportError(event, null, e);
            return;
        }
        catch(SocketException e)
        {
            // A connection reset is recorded as a completed transaction; any other socket error is
            // rethrown and reported as a failure with a 503 page.
            try
            {
                handleSocketReset(event, e);
            }
            catch(SocketException socketException)
            {
                reportError(event, clientOutput, socketException);
            }
            return;
        }
        catch(IOException e)
        {
            // Same rule for other IO errors, except that a broken pipe also counts as a reset
            // here.
            try
            {
                handleConnectionReset(event, e);
            }
            catch(IOException ioException)
            {
                reportError(event, clientOutput, e);
            }
            return;
        }
    }

    /**
     * Uses the 503 status with no page key and reports a failure.
     */
    protected final void reportError(ProxyEvent event, HttpOutputStream clientOutput, Exception exception)
    {
        reportError(event, clientOutput, exception, null);
    }

    /**
     * Uses the 503 status with the given page key and reports a failure rather than an abort.
     */
    protected final void reportError(ProxyEvent event, HttpOutputStream clientOutput, Exception exception, String key)
    {
        reportError(event, clientOutput, exception, HttpURLConnection.HTTP_UNAVAILABLE, key, false);
    }

    protected final void reportError(ProxyEvent event, HttpOutputStream clientOutput, Exception exception, String key, boolean aborted)
    {
        reportError(event, null, exception, HttpURLConnection.HTTP_UNAVAILABLE, null, true);
    }

    /**
     * status is the status of the error page, key its key, and aborted chooses aborted over failed.
     * Nothing happens when no request start time was recorded, so a connection that failed before
     * any header produces no event.
     */
    protected final void reportError(ProxyEvent event, HttpOutputStream clientOutput, Exception exception, int status, String key, boolean aborted)
    {
        if(event.getStartTime() == null)
        {
            return;
        }
        markTransactionEnd(event);
        if(clientOutput != null)
        {
            ErrorPages.sendErrorPage(status, key, exception, clientOutput);
        }
        event.setException(exception);
        if(aborted)
        {
            context.fireTransactionAborted(event);
            return;
        } else
        {
            context.fireTransactionFailed(event);
            return;
        }
    }

    /**
     * Reuses a kept HttpRemoteConnection unless needsNewConnection asks for a new one; a
     * connection of any other type is closed and replaced. The exchange is told whether an
     * external proxy and transparent mode apply. A process() result of 1 hands the connection back
     * for the next request; any other result closes it, as does every exception before it is
     * rethrown.
     */
    private ProxyConnection relayHttp(ProxyEvent event, ProxyConnection connection, HttpInputStream clientInput, HttpOutputStream clientOutput, ConnectionTracker connectionTracker) throws ProxyException, IOException
    {
        HttpRemoteConnection remote;
        if(connection instanceof HttpRemoteConnection)
        {
            // Marked kept-alive whenever a connection of the right type is handed in, even if it
            // is then closed and reopened.
            event.setKeptAlive(true);
            remote = (HttpRemoteConnection)connection;
            if(remote.needsNewConnection(event))
            {
                remote.close();
            }
        } else
        {
            if(connection != null)
            {
                connection.close();
            }
            remote = new HttpRemoteConnection(context);
        }
        connectionTracker.setConnection(remote);
        try
        {
            if(!remote.isConnected())
            {
                remote.connect(event);
            } else
            {
                remote.reuse(event);
            }
            remote.startRequest();
            HttpExchange exchange = new HttpExchange(context, event, clientInput, clientOutput, remote, context.usesExternalProxy(event.getHost(), event.getProtocol()), context.isTransparentMode());
            if(exchange.process() == 1)
            {
                return remote;
            } else
            {
                remote.close();
                return null;
            }
        }
        catch(SocketException ex)
        {
            remote.close();
            throw ex;
        }
        catch(UnknownHostException ex)
        {
            remote.close();
            throw ex;
        }
        catch(IOException ex)
        {
            remote.close();
            throw ex;
        }
        catch(ProxyException ex)
        {
            remote.close();
            throw ex;
        }
    }

    /**
     * Same reuse rule as relayHttp: only a result of 1 from process() keeps the connection.
     */
    private ProxyConnection relayHttps(ProxyEvent event, ProxyConnection connection, HttpInputStream clientInput, HttpOutputStream clientOutput, ConnectionTracker connectionTracker) throws ProxyException, IOException
    {
        SSLRemoteConnection remote;
        if(connection instanceof SSLRemoteConnection)
        {
            event.setKeptAlive(true);
            remote = (SSLRemoteConnection)connection;
            if(remote.needsNewConnection(event))
            {
                remote.close();
            }
        } else
        {
            if(connection != null)
            {
                connection.close();
            }
            // Unlike the HTTP path, the SSL connection is built from the event, and an open one is
            // used as is, without reuse(event).
            remote = new SSLRemoteConnection(context, event);
        }
        connectionTracker.setConnection(remote);
        try
        {
            if(!remote.isConnected())
            {
                remote.connect(event);
            }
            // Both flags are false, so the exchange is never told of an external proxy or of
            // transparent mode on this path.
            HttpExchange exchange = new HttpExchange(context, event, clientInput, clientOutput, remote, false, false);
            if(exchange.process() == 1)
            {
                return remote;
            } else
            {
                remote.close();
                return null;
            }
        }
        catch(SocketException e)
        {
            remote.close();
            throw e;
        }
        catch(IOException e)
        {
            remote.close();
            throw e;
        }
        catch(ProxyException e)
        {
            remote.close();
            throw e;
        }
    }

    @SneakyThrows
    protected ProxyConnection tunnel(ProxyEvent event, ProxyConnection connection, HttpInputStream clientInput, HttpOutputStream clientOutput, ConnectionTracker connectionTracker)
    {
        StreamPump clientPump;
        StreamPump remotePump;
        event.setTunnel(true);

        // A port of 80 or 443 becomes an http or https protocol with the port cleared to -1 before
        // listeners see the request.
        normalizeProtocol(event);

        context.fireRequestParsed(event);
        context.fireRequestReady(event);
        context.fireRequestSent(event);

        // Create an upstream ProxyConnection
        ConnectRemoteConnection remote = null;
        if(connection instanceof ConnectRemoteConnection)
        {
            remote = (ConnectRemoteConnection) connection;
            if(remote.needsNewConnection(event))
            {
                remote.close();
            }
        } else
        {
            if(connection != null)
            {
                connection.close();
            }
            remote = new ConnectRemoteConnection(context);
        }
        connectionTracker.setConnection(remote);

        try
        {
            remote.connect(event);
        } catch(ConnectRemoteConnection.ExternalProxyNegotiationException e)
        {
            // The refused reply captured by ConnectRemoteConnection goes to the client unchanged,
            // with no 200 line.
            clientOutput.write(e.getBuffer());
            clientOutput.flush();

            // Return the remote connection, as it may be reused
            return remote;
        }

        try
        {
            if(!context.isTransparentMode())
            {
                clientOutput.writeString("HTTP/1.0 200 Connection established\r\n\r\n");
                clientOutput.flush();
            }

            OutputStream remoteOutput = remote.getOutputStream();
            HttpInputStream remoteInput = remote.getInputStream();

            clientPump = new ClientPump(clientInput, remoteOutput, context, event);
            remotePump = new RemotePump(remoteInput, clientOutput, context, event);
            clientPump.startPumping();
            remotePump.startPumping();
            // Both pump monitors are held so wait can be called on each. Each wait lasts at most
            // 100 ms, so the loop rechecks both pumps and the tracker roughly every 200 ms even
            // without a notify.
            synchronized(remotePump)
            {
                synchronized(clientPump)
                {
                    while(remotePump.isPumping() && clientPump.isPumping())
                    {
                        // A true result means the tracker reported closing and the remaining
                        // activity has drained, so pumping stops.
                        if(relayTunnelData(remotePump, clientPump, connectionTracker))
                        {
                            break;
                        }

                        try
                        {
                            remotePump.wait(100L);
                        }
                        catch(InterruptedException e) { }
                        try
                        {
                            clientPump.wait(100L);
                        }
                        catch(InterruptedException e) { }
                    }
                }
            }
            remotePump.stopPumping();
            clientPump.stopPumping();

            // Examine the connection for exceptions
            if(remotePump.getException() != null)
            {
                // Consider this transaction an error if no bytes were transferred from the remote server to the client;
                // otherwise only log it, unless the connection is closing or it was a connection reset
                if(event.getResponseSize() == 0L)
                    throw remotePump.getException();
                else
                if(!connectionTracker.isClosed() && !isConnectionReset(remotePump.getException()))
                    LOG.log(Level.WARNING, (new StringBuilder()).append(event).append(": ").append(remotePump.getException()).toString(), remotePump.getException());
            }

            // After the pumps finish, listeners get a response-started event, an empty mock header
            // and completion, the same sequence as a normal HTTP transaction.
            event.setReceivingBuffer(null);
            event.setReceivingBufferLength(0);
            context.fireResponseStarted(event);
            remoteOutput.flush();

            // Mock a response HTTP header
            event.setResponseHeader(new HttpFields());
            context.fireResponseHeader(event);

            event.setEndTime(new Date());
            event.setReceivingBuffer(null);
            event.setReceivingBufferLength(0);
            context.fireResponseComplete(event);
            context.fireTransactionComplete(event);
            clientOutput.flush();

            // Return a null to indicate "this tunnel is now closed".
            return null;
        }
        catch(IOException e)
        {
            throw e;
        }
        finally
        {
            // Closes the remote on every path through this second try; the refused-negotiation
            // return above comes before it and leaves the connection open.
            remote.close();
        }
    }

    private static void normalizeProtocol(ProxyEvent event)
    {
        // Any other port keeps both its number and the protocol already set on the event.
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
     * When the tracker reports closing, keeps the tunnel alive while traffic continues. Each round
     * polls the client pump, then the remote pump since that mark, both with 250 ms, and stops
     * once the client pump is idle since the mark or either pump stops. Returns true to end the
     * caller's loop, and false when not closing.
     */
    private static boolean relayTunnelData(StreamPump remotePump, StreamPump clientPump, ConnectionTracker connectionTracker)
    {
        if(connectionTracker.isClosing(false))
        {
            while(remotePump.isPumping() && clientPump.isPumping())
            {
                long clientActivity = clientPump.pollActivity(250L);
                remotePump.pollActivitySince(250L, clientActivity);
                if(clientPump.isIdleSince(clientActivity))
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
     * Matches substrings of the message, so a null message never counts. Called for
     * IOException-typed arguments, and unlike the SocketException overload it also treats Broken
     * pipe as a reset.
     */
    private static boolean isConnectionReset(IOException e)
    {
        String message = e.getMessage();
        if(message != null)
        {
            if(message.indexOf("Connection reset by peer") != -1)
            {
                return true;
            }
            if(message.indexOf("Connection reset") != -1)
            {
                return true;
            }
            if(message.indexOf("Broken pipe") != -1)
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
     * Chosen at compile time for SocketException-typed arguments; only the two reset phrases count
     * here.
     */
    private static boolean isConnectionReset(SocketException e)
    {
        String message = e.getMessage();
        if(message != null && (message.indexOf("Connection reset by peer") != -1 || message.indexOf("Connection reset") != -1))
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
     * Sets an end time only when none is recorded, so an earlier end time is kept.
     */
    private static void markTransactionEnd(ProxyEvent event)
    {
        event.setTransactionEndIfUnset(new Date());
    }

    /**
     * Reads one header block through a counting wrapper. The start time is the moment of the first
     * byte read and the header size is the byte count. An EOF from read propagates and ends the
     * request loop.
     */
    private void readRequestHeaders(ProxyEvent event, HttpInputStream httpInputStream)
            throws IOException
    {
        httpInputStream.beginMessage();
        HttpFields requestFields = new HttpFields();
        CountingInputStream headerReader = new CountingInputStream(httpInputStream);
        requestFields.read(headerReader);
        // reportError checks this start time, so errors raised before it is set fire no event.
        event.setStartTime(headerReader.getFirstReadTime());
        context.fireRequestStarted(event);
        event.setRequestHeader(requestFields);
        event.setRequestHeaderSize((int) headerReader.getCount());
    }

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
    protected void parseRequestUrl(ProxyEvent event, String requestUri) throws ProxyException
    {
        URL url;
        try
        {
            url = new URL(requestUri);
        } catch(MalformedURLException ex)
        {
            if(!requestUri.startsWith("/"))
                throw new ProxyException("Malformed request URL \"" + requestUri + "\"");
            if(!context.isTransparentMode() && !context.isTransparentProxyingEnabled())
                throw new ProxyException("Malformed request URL \"" + requestUri + "\". Consider enabling Transparent proxying.");
            Fields requestFields = event.getRequestHeader();
            String hostHeader = requestFields.get(HttpConstants.HOST);
            if(hostHeader == null)
                throw new ProxyException("Malformed request URL \"" + requestUri + "\" and no Host header");
            requestUri = "http://" + hostHeader + requestUri;
            try
            {
                url = new URL(requestUri);
            }
            catch(MalformedURLException e)
            {
                throw new ProxyException("Malformed request URL \"" + requestUri + "\"");
            }
        }
        String protocol = url.getProtocol();
        event.setHost(url.getHost());
        // URL.getPort gives -1 when the URI names no port; the scheme's port is stored separately
        // as the default port.
        event.setPort(url.getPort());
        event.setFile(url.getFile());
        event.setProtocol(protocol);
        try
        {
            event.setDefaultPort(url.getDefaultPort());
        }
        catch(NoSuchMethodError e)
        {
            // If URL.getDefaultPort is missing at run time, HttpUtils supplies the port, and an
            // unsupported protocol leaves the default port unset.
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
     * Subclass hook called between fireRequestParsed and fireRequestReady for requests other than
     * CONNECT; it does nothing here.
     */
    protected void onRequestParsed(ProxyEvent event)
    {
    }

}
