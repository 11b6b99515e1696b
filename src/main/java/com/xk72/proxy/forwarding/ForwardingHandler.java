/*
 * Relays one accepted client socket to the remote host and port taken from the config.
 * ForwardingConfig opens the remote socket and relays bytes, all under one ProxyEvent. If relaying
 * throws, the event gets an end time (unless one is already set) and the exception, and a failed
 * transaction is fired. The remote socket is closed afterwards, with close errors ignored.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.core.ProxyHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

public final class ForwardingHandler extends ProxyHandler
{
    private ForwardingConfig config;

    public ForwardingHandler(ForwardingConfig config, ProxyContext context)
    {
        super(context);
        this.config = config;
    }

    @Override
    public final void handleConnection(Socket socket) throws ProxyException, IOException
    {
        ProxyEvent event = new ProxyEvent(context);

        // This call sits outside the try, so a failed connect propagates to the caller with no
        // failed event fired.
        Socket remoteSocket = ForwardingConfig.connectRemote(event, socket, config.remoteHost, config.remotePort);
        try
        {
            ForwardingConfig.relay(event, socket, remoteSocket);
        }
        catch(Exception ex)
        {
            event.setTransactionEndIfUnset(new Date());
            event.setException(ex);
            context.fireTransactionFailed(event);
        }
        finally
        {
            try
            {
                remoteSocket.close();
            }
            catch(IOException e)
            {
            }
        }
    }
}
