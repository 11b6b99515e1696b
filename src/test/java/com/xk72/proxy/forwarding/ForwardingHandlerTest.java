/*
 * Starts the proxy with two port forwards, one to a local echo server and one to a port with
 * nothing listening. Bytes sent to the first forward come back through it and yield one completed
 * transaction with the origin port and byte counts. Connections to the second are closed with end
 * of stream, and the session ends up holding only the one transaction.
 */
package com.xk72.proxy.forwarding;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ForwardingHandlerTest
{
	/**
	 * Binds port 0 to get a currently free port and releases it at once.
	 */
	private static int freePort() throws Exception
	{
		try(ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** A forward to an echo server relays and records; one to a closed port closes the client only. */
	@Test
	@Timeout(10)
	void relaysAndRecordsTheForward() throws Exception
	{
		// Echoes the bytes of one accepted connection back to the sender.
		ServerSocket echo = new ServerSocket(0);
		new Thread(() -> {
			try(Socket s = echo.accept())
			{
				s.getInputStream().transferTo(s.getOutputStream());
			}
			catch(Exception e)
			{
			}
		}).start();
		int local = freePort(), refused = freePort();
		CharlesConfiguration configuration = new CharlesConfiguration();
		// Port 0 lets the main proxy listener take any free port.
		configuration.getProxyConfiguration().setPort(0);
		configuration.getProxyConfiguration().getForwards().add(new ForwardingConfig(local, "127.0.0.1", echo.getLocalPort()));
		// The target is a freshly freed port, so connecting to it is refused.
		configuration.getProxyConfiguration().getForwards().add(new ForwardingConfig(refused, "127.0.0.1", freePort()));
		CharlesContext ctx = new CharlesContext(configuration, null);
		ProxyControl.start(false);
		try
		{
			try(Socket c = new Socket("127.0.0.1", local))
			{
				c.getOutputStream().write("hello".getBytes());
				assertEquals("hello", new String(c.getInputStream().readNBytes(5)));
			}
			// Two attempts show the listener still accepts after a failed forward; each client
			// just sees end of stream.
			for(int i = 0; i < 2; i++)
				try(Socket c = new Socket("127.0.0.1", refused))
				{
					assertEquals(-1, c.getInputStream().read());
				}
			// Gives the forward threads time to record, then drains the event thread so session
			// updates have landed.
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(1, ctx.getSession().getChildren().size());
			Transaction t = (Transaction) ctx.getSession().getChildren().get(0);
			assertEquals(Transaction.Status.COMPLETE, t.getStatus());
			assertEquals(echo.getLocalPort(), t.getPort());
			// Five bytes each way: "hello" out and its echo back.
			assertEquals(5, t.getRequestSize());
			assertEquals(5, t.getResponseSize());
		}
		finally
		{
			ProxyControl.stop();
			echo.close();
		}
	}
}
