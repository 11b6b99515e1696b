/*
 * Describes one port forward and carries its connections in two static steps. connectRemote
 * records the client and target on the event, fires the started, parsed and ready events, opens
 * the socket to host and port, then fires sent. relay then runs one pump per direction over the
 * client and remote sockets and returns once either pump stops. Both steps share the event and its
 * context, so relay follows connectRemote on the same event.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ClientPump;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.core.RemotePump;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamPump;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * One forward: connections to the local port are relayed to the remote host and port.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ForwardingConfig
{
    int localPort;
    String remoteHost;
    int remotePort;

    public static Socket connectRemote(ProxyEvent event, Socket clientSocket, String host, int port) throws ProxyException, IOException
    {
        ProxyContext context = event.getContext();
        event.setStartTime(new Date());
        event.setClientAddress(clientSocket.getInetAddress());
        event.setMethod("FORWARD");
        event.setHost(host);
        event.setPort(port);
        event.setTunnel(true);
        context.fireRequestStarted(event);
        context.fireRequestParsed(event);
        context.fireRequestReady(event);
        // A failed connect throws from here, after started, parsed and ready have fired but before
        // sent.
        Socket remote = new Socket(host, port);
        event.setRemoteAddress(remote.getInetAddress());
        context.fireRequestSent(event);
        return remote;
    }

    /**
     * Relays both ways until either side closes or fails.
     */
    public static void relay(ProxyEvent event, Socket clientSocket, Socket remoteSocket) throws IOException, InterruptedException
    {
        ProxyContext context = event.getContext();
        StreamPump clientPump = new ClientPump(new HttpInputStream(clientSocket.getInputStream()), remoteSocket.getOutputStream(), context, event);
        StreamPump remotePump = new RemotePump(new HttpInputStream(remoteSocket.getInputStream()), new HttpOutputStream(clientSocket.getOutputStream()), context, event);
        clientPump.startPumping();
        remotePump.startPumping();
        // Only the client pump's monitor is waited on. The remote pump notifies its own monitor,
        // so its end is noticed by the 100 ms timed wake-up.
        synchronized(clientPump)
        {
            while(clientPump.isPumping() && remotePump.isPumping())
                clientPump.wait(100);
        }
        clientPump.stopPumping();
        remotePump.stopPumping();
        // A client-side failure wins over a remote one. When either is thrown, the end time and
        // the transaction-complete event are skipped.
        IOException e = clientPump.getException() != null ? clientPump.getException() : remotePump.getException();
        if(e != null)
            throw e;
        event.setEndTime(new Date());
        context.fireTransactionComplete(event);
    }
}
