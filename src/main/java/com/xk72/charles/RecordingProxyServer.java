package com.xk72.charles;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.http.ConnectionTracker;
import com.xk72.proxy.ssl.SslProxyListener;

import javax.swing.SwingUtilities;

/**
 * The application's proxy server: it answers the settings queries from the configuration and
 * adds each finished transaction to the session when the recording rules allow it.
 */
public class RecordingProxyServer extends ProxyServer implements SslProxyListener
{
	protected final CharlesContext ctx;

	public RecordingProxyServer(CharlesContext ctx)
	{
		this.ctx = ctx;
	}

	@Override
	public boolean isTransparentProxyingEnabled()
	{
		return ctx.getConfiguration().getProxyConfiguration().isTransparentProxying();
	}

	/**
	 * SSL proxying is on and the CONNECT's host and port match one of its SSL locations.
	 */
	@Override
	public boolean shouldIntercept(ProxyEvent event, ConnectionTracker tracker)
	{
		ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
		return pc.isDecryptSSL() && LocationMatcher.matchesAny(new Location("https", event.getHost(), event.getPort()), pc.getSSLLocations().getLocationPatterns());
	}

	@Override
	public void afterIntercept(ProxyEvent event)
	{
	}

	@Override
	public void fireTransactionComplete(ProxyEvent event)
	{
		super.fireTransactionComplete(event);
		record(event);
	}

	@Override
	public void fireTransactionFailed(ProxyEvent event)
	{
		super.fireTransactionFailed(event);
		record(event);
	}

	@Override
	public void fireTransactionAborted(ProxyEvent event)
	{
		super.fireTransactionAborted(event);
		record(event);
	}

	/**
	 * An empty record list records every host, otherwise the host must match one of its
	 * locations; a match in the ignore list drops the transaction.
	 */
	boolean isRecorded(ProxyEvent event)
	{
		RecordingConfiguration rc = ctx.getConfiguration().getRecordingConfiguration();
		Location location = new Location(event.getProtocol(), event.getHost(), event.getPortOrDefault());
		return (rc.getRecordHosts().getLocationPatterns().isEmpty() || LocationMatcher.matchesAny(location, rc.getRecordHosts().getLocationPatterns()))
				&& !LocationMatcher.matchesAny(location, rc.getIgnoreHosts().getLocationPatterns());
	}

	private void record(final ProxyEvent event)
	{
		if(isRecorded(event))
			SwingUtilities.invokeLater(() -> ctx.getSession().addChild(event));
	}
}
