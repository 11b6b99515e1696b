/*
 * Opens the upstream connection for a request. When an external proxy is used for a CONNECT, it
 * sends the proxy its own CONNECT line and reads the reply. A 200 reply leaves the socket ready
 * for raw relaying. A 407 without credentials goes to HttpExchange's authentication handling. Any
 * other reply is reported through the context's listener events, and the reply bytes, captured in
 * memory, are thrown inside ExternalProxyNegotiationException so the caller can pass them to the
 * client. The negotiating flag makes a call that arrives during a negotiation on this object only
 * connect or reuse, without sending a second CONNECT.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public class ConnectRemoteConnection extends HttpRemoteConnection
{
    /**
     * True only while connectThroughProxy is inside its negotiation block; it is reset in a
     * finally, so a thrown exception never leaves it set.
     */
    protected boolean negotiating;

    public ConnectRemoteConnection(ProxyContext context)
    {
        super(context);
    }

    @Override
    public void connect(ProxyEvent event) throws ProxyException, IOException
    {
        connectThroughProxy(event, event);
    }

    /**
     * Only a CONNECT is negotiated with the external proxy, so other methods go to their host.
     */
    @Override
    protected InetSocketAddress externalProxy(ProxyEvent event)
    {
        return event.getMethod().equalsIgnoreCase(HttpConstants.CONNECT) ? super.externalProxy(event) : null;
    }

    /**
     * event supplies the target host, port, method and version. requestEvent supplies the request
     * header to copy and receives the proxy's response. connect() passes the same event for both.
     */
    protected final void connectThroughProxy(ProxyEvent event, ProxyEvent requestEvent) throws ProxyException, IOException
    {
        // A fresh connection goes through HttpRemoteConnection.connect, which consults
        // externalProxy above; an already open one is reused for this event.
        if(!isConnected())
        {
            super.connect(event);
        } else
        {
            reuse(event);
        }
        // A call that arrives while negotiation is in progress returns here with the socket
        // connected but no CONNECT written.
        if(negotiating)
        {
            return;
        } else
        {
            negotiating = true;
            try
            {
                // Without an external proxy for this host and protocol, or for a method other than
                // CONNECT, the socket already reaches the target, so nothing is negotiated.
                if(!context.usesExternalProxy(event.getHost(), event.getProtocol()))
                {
                    return;
                }
                if(!event.getMethod().equalsIgnoreCase(HttpConstants.CONNECT))
                {
                    return;
                }
                String host = event.getHost();
                if(event.getRemoteAddress() != null)
                {
                    host = event.getRemoteAddress().getHostAddress();
                }
                // The exchange writes to this in-memory buffer instead of a client stream, so the
                // proxy's reply is captured rather than sent.
                ByteArrayOutputStream proxyResponse = new ByteArrayOutputStream();
                HttpExchange exchange = new HttpExchange(context, requestEvent, null, new HttpOutputStream(proxyResponse), this, true, false);
                // Works on a clone of the client's header so its first line can be replaced with
                // the CONNECT line for the proxy.
                HttpFields request = (HttpFields)requestEvent.getRequestHeader().clone();
                request.setFirstLine((new StringBuilder()).append("CONNECT ").append(host).append(":").append(event.getPortOrDefault()).append(" ").append(event.getProtocolVersion()).toString());
                exchange.writeRequestHeader(request, true);
                HttpFields response = exchange.readResponseHeader(true);
                int status = response.getResponseStatus();
                // Only a 200 reply skips this block, ending negotiation with the tunnel open and
                // no events fired.
                if(status != HttpConstants.STATUS_OK)
                {
                    if(status == -1)
                    {
                        throw new IOException("External proxy closed the connection before a response was received");
                    }
                    boolean hasCredentials = HttpAuthChecks.hasProxyAuthorization(request);
                    // Authentication is attempted only for a 407 when the request carried no
                    // Proxy-Authorization. The second argument is true unless the reply's
                    // Proxy-Connection header equals Keep-alive exactly. A true result ends
                    // negotiation quietly. Otherwise, a response header the handler stored on
                    // requestEvent replaces the 407.
                    if(status == HttpConstants.STATUS_PROXY_AUTH_REQUIRED && !hasCredentials)
                    {
                        if(exchange.handleProxyAuthentication(request, response.get(HttpConstants.PROXY_CONNECTION) == null || !response.get(HttpConstants.PROXY_CONNECTION).equals(HttpConstants.KEEP_ALIVE), response))
                        {
                            return;
                        }
                        if(requestEvent.getResponseHeader() != null)
                        {
                            response = (HttpFields)requestEvent.getResponseHeader();
                        }
                    }

                    // A refused CONNECT is reported to listeners as a full transaction on
                    // requestEvent, with the reply relayed into the buffer rather than to the
                    // client.
                    context.fireRequestSent(requestEvent);
                    context.fireResponseStarted(requestEvent);
                    requestEvent.setResponseHeader(response);
                    context.fireResponseHeader(requestEvent);
                    boolean closeConnection = exchange.relayResponse(request, response, false, false);
                    requestEvent.setReceivingBuffer(null);
                    requestEvent.setReceivingBufferLength(0);
                    context.fireResponseComplete(requestEvent);
                    context.fireTransactionComplete(requestEvent);
                    // The connection is closed when relayResponse says it cannot be kept.
                    if(closeConnection)
                    {
                        close();
                    }

                    // Save the buffer so we can return it to the client
                    byte[] buffer = proxyResponse.toByteArray();
                    // Thrown after every event has fired, so the caller gets the raw reply bytes
                    // for a transaction already marked complete; the finally still clears
                    // negotiating.
                    throw new ExternalProxyNegotiationException(buffer);
                }
            } finally
            {
                negotiating = false;
            }
        }
    }

    /**
     * Runs the same CONNECT negotiation as the block in connectThroughProxy, but without
     * connecting first and without touching the negotiating flag.
     */
    private void sendConnectRequest(ProxyEvent event, ProxyEvent requestEvent) throws ProxyException, IOException
    {
        if(!context.usesExternalProxy(event.getHost(), event.getProtocol()))
        {
            return;
        }
        if(!event.getMethod().equalsIgnoreCase(HttpConstants.CONNECT))
        {
            return;
        }
        String host = event.getHost();
        if(event.getRemoteAddress() != null)
        {
            host = event.getRemoteAddress().getHostAddress();
        }
        ByteArrayOutputStream proxyResponse = new ByteArrayOutputStream();
        HttpExchange exchange = new HttpExchange(context, requestEvent, null, new HttpOutputStream(proxyResponse), this, true, false);
        HttpFields request = (HttpFields)requestEvent.getRequestHeader().clone();
        request.setFirstLine((new StringBuilder()).append("CONNECT ").append(host).append(":").append(event.getPortOrDefault()).append(" ").append(event.getProtocolVersion()).toString());
        exchange.writeRequestHeader(request, true);
        HttpFields response = exchange.readResponseHeader(true);
        int status = response.getResponseStatus();
        if(status != HttpConstants.STATUS_OK)
        {
            if(status == -1)
            {
                throw new IOException("External proxy closed the connection before a response was received");
            }
            boolean hasCredentials = HttpAuthChecks.hasProxyAuthorization(request);
            if(status == HttpConstants.STATUS_PROXY_AUTH_REQUIRED && !hasCredentials)
            {
                if(exchange.handleProxyAuthentication(request, response.get(HttpConstants.PROXY_CONNECTION) == null || !response.get(HttpConstants.PROXY_CONNECTION).equals(HttpConstants.KEEP_ALIVE), response))
                {
                    return;
                }
                if(requestEvent.getResponseHeader() != null)
                {
                    response = (HttpFields)requestEvent.getResponseHeader();
                }
            }

            context.fireRequestSent(requestEvent);
            context.fireResponseStarted(requestEvent);
            requestEvent.setResponseHeader(response);
            context.fireResponseHeader(requestEvent);
            boolean closeConnection = exchange.relayResponse(request, response, false, false);
            requestEvent.setReceivingBuffer(null);
            requestEvent.setReceivingBufferLength(0);
            context.fireResponseComplete(requestEvent);
            context.fireTransactionComplete(requestEvent);
            if(closeConnection)
            {
                close();
            }

            // Save the buffer so we can return it to the client
            byte[] buffer = proxyResponse.toByteArray();
            throw new ExternalProxyNegotiationException(buffer);
        }
    }

    /**
     * The external proxy refused the CONNECT; the buffer holds its response for the client.
     */
    public static class ExternalProxyNegotiationException extends ProxyException
    {
        private final byte[] buffer;

        public ExternalProxyNegotiationException(byte[] buffer)
        {
            super("The external proxy refused the connection");
            this.buffer = buffer;
        }

        /**
         * Returns the stored array itself, which the constructor kept without copying.
         */
        public byte[] getBuffer()
        {
            return buffer;
        }
    }
}
