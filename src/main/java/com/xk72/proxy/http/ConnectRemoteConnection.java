package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Remote connection for CONNECT tunnels. When the target goes through an external proxy, it sends
 * its own CONNECT to that proxy before the tunnel is used.
 */
public class ConnectRemoteConnection extends HttpRemoteConnection
{
    /**
     * True while the CONNECT handshake with the external proxy runs. A re-entrant call to
     * connectThroughProxy during that time only opens or reuses the socket and never starts a
     * nested handshake.
     */
    protected boolean negotiating;

    public ConnectRemoteConnection(com.xk72.proxy.core.ProxyContext proxysettings)
    {
        super(proxysettings);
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
     * event supplies the target host, port, method and version. event1 supplies the request header
     * to copy and receives the proxy's response. connect() passes the same event for both.
     */
    protected final void connectThroughProxy(ProxyEvent event, ProxyEvent event1) throws ProxyException, IOException
    {
        if(!isConnected())
        {
            super.connect(event);
        } else
        {
            reuse(event);
        }
        if(negotiating)
        {
            return;
        } else
        {
            negotiating = true;
            try
            {
                ProxyEvent proxyevent = event1;
                ProxyEvent proxyevent2 = event;
                ConnectRemoteConnection remoteconnection = this;
                // Direct connections need no handshake and return with the socket already open.
                if(!remoteconnection.context.usesExternalProxy(proxyevent2.getHost(), proxyevent2.getProtocol()))
                {
                    return;
                }
                if(!proxyevent2.getMethod().equalsIgnoreCase("CONNECT"))
                {
                    return;
                }
                String s = proxyevent2.getHost();
                // A resolved address is preferred over the host name, so the proxy is asked to
                // connect to that exact IP.
                if(proxyevent2.getRemoteAddress() != null)
                {
                    s = proxyevent2.getRemoteAddress().getHostAddress();
                }
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                // The proxy's response is relayed into a memory buffer rather than to the client,
                // so it can be carried out in the exception below.
                HttpExchange httpexchange = new HttpExchange(remoteconnection.context, proxyevent, null, new HttpOutputStream(bytearrayoutputstream), remoteconnection, true, false);
                HttpFields httpfields = (HttpFields)proxyevent.getRequestHeader().clone();
                httpfields.setFirstLine((new StringBuilder()).append("CONNECT ").append(s).append(":").append(proxyevent2.getPortOrDefault()).append(" ").append(proxyevent2.getProtocolVersion()).toString());
                httpexchange.writeRequestHeader(httpfields, true);
                HttpFields httpfields1 = httpexchange.readResponseHeader(true);
                int i = httpfields1.getResponseStatus();
                // A 200 status means the tunnel is open, and the method returns normally. Any
                // other final status ends in ExternalProxyNegotiationException.
                if(i != HttpConstants.STATUS_OK)
                {
                    // -1 means no status line could be read from the proxy.
                    if(i == -1)
                    {
                        throw new IOException("External proxy closed the connection before a response was received");
                    }
                    // Authentication is attempted only when the request carried no
                    // Proxy-Authorization, so credentials the proxy has already rejected are not
                    // retried here.
                    boolean flag = HttpAuthChecks.hasProxyAuthorization(httpfields);
                    if(i == 407 && !flag)
                    {
                        // The second argument is true unless the proxy answered with
                        // Proxy-Connection exactly equal to "Keep-alive" (a case-sensitive
                        // compare). If authentication succeeds, the method returns without an
                        // exception, as for 200.
                        if(httpexchange.handleProxyAuthentication(httpfields, httpfields1.get(HttpConstants.PROXY_CONNECTION) == null || !httpfields1.get(HttpConstants.PROXY_CONNECTION).equals(HttpConstants.KEEP_ALIVE), httpfields1))
                        {
                            return;
                        }
                        // A response header stored on the event during the authentication attempt
                        // replaces the original 407 header.
                        if(proxyevent.getResponseHeader() != null)
                        {
                            httpfields1 = (HttpFields)proxyevent.getResponseHeader();
                        }
                    }

                    // The full listener sequence is fired so that the refused CONNECT is recorded
                    // as a complete transaction.
                    remoteconnection.context.fireRequestSent(proxyevent);
                    remoteconnection.context.fireResponseStarted(proxyevent);
                    proxyevent.setResponseHeader(httpfields1);
                    remoteconnection.context.fireResponseHeader(proxyevent);
                    boolean flag1 = httpexchange.relayResponse(httpfields, httpfields1, false, false);
                    proxyevent.setReceivingBuffer(null);
                    proxyevent.setReceivingBufferLength(0);
                    remoteconnection.context.fireResponseComplete(proxyevent);
                    remoteconnection.context.fireTransactionComplete(proxyevent);
                    // The connection is closed when relayResponse returns true; otherwise it stays
                    // open for the caller to reuse.
                    if(flag1)
                    {
                        remoteconnection.close();
                    }

                    // Save the buffer so we can return it to the client
                    byte[] buffer = bytearrayoutputstream.toByteArray();
                    // The caller writes these bytes to the client as the answer to its CONNECT.
                    throw new ExternalProxyNegotiationException(buffer);
                }
            } finally
            {
                // The flag is reset even when an exception is thrown, so a later connect
                // negotiates again.
                negotiating = false;
            }
        }
    }

    /**
     * Performs the same external-proxy CONNECT handshake as connectThroughProxy, on this
     * connection's context, but without the negotiating guard or opening the socket.
     */
    private void sendConnectRequest(ProxyEvent event, ProxyEvent event1) throws ProxyException, IOException
    {
        if(!context.usesExternalProxy(event.getHost(), event.getProtocol()))
        {
            return;
        }
        if(!event.getMethod().equalsIgnoreCase("CONNECT"))
        {
            return;
        }
        String s = event.getHost();
        if(event.getRemoteAddress() != null)
        {
            s = event.getRemoteAddress().getHostAddress();
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        HttpExchange httpexchange = new HttpExchange(context, event1, null, new HttpOutputStream(bytearrayoutputstream), this, true, false);
        HttpFields httpfields = (HttpFields)event1.getRequestHeader().clone();
        httpfields.setFirstLine((new StringBuilder()).append("CONNECT ").append(s).append(":").append(event.getPortOrDefault()).append(" ").append(event.getProtocolVersion()).toString());
        httpexchange.writeRequestHeader(httpfields, true);
        HttpFields httpfields1 = httpexchange.readResponseHeader(true);
        int i = httpfields1.getResponseStatus();
        if(i != HttpConstants.STATUS_OK)
        {
            if(i == -1)
            {
                throw new IOException("External proxy closed the connection before a response was received");
            }
            boolean flag = HttpAuthChecks.hasProxyAuthorization(httpfields);
            // 407 here is the same status that connectThroughProxy checks as a literal.
            if(i == HttpConstants.STATUS_PROXY_AUTH_REQUIRED && !flag)
            {
                if(httpexchange.handleProxyAuthentication(httpfields, httpfields1.get(HttpConstants.PROXY_CONNECTION) == null || !httpfields1.get(HttpConstants.PROXY_CONNECTION).equals(HttpConstants.KEEP_ALIVE), httpfields1))
                {
                    return;
                }
                if(event1.getResponseHeader() != null)
                {
                    httpfields1 = (HttpFields)event1.getResponseHeader();
                }
            }

            context.fireRequestSent(event1);
            context.fireResponseStarted(event1);
            event1.setResponseHeader(httpfields1);
            context.fireResponseHeader(event1);
            boolean flag1 = httpexchange.relayResponse(httpfields, httpfields1, false, false);
            event1.setReceivingBuffer(null);
            event1.setReceivingBufferLength(0);
            context.fireResponseComplete(event1);
            context.fireTransactionComplete(event1);
            if(flag1)
            {
                close();
            }

            // Save the buffer so we can return it to the client
            byte[] buffer = bytearrayoutputstream.toByteArray();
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

        public byte[] getBuffer()
        {
            return buffer;
        }
    }
}
