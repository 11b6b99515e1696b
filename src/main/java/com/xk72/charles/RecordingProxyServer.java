package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.http.ConnectionTracker;
import com.xk72.proxy.http.HttpConstants;
import com.xk72.proxy.io.ThrottledOutputStream;
import com.xk72.proxy.ssl.SslProxyListener;
import lombok.Setter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * The application's proxy server: it answers the settings queries from the configuration and
 * adds each finished transaction to the session when the recording rules allow it.
 */
public class RecordingProxyServer extends ProxyServer implements SslProxyListener
{
	protected final CharlesContext ctx;
	/** Handed over by ProxyManager.applyExternalProxies. */
	@Setter
	private volatile ExternalProxyConfiguration externalProxies = new ExternalProxyConfiguration();
	private volatile ThrottlingConfiguration throttling = new ThrottlingConfiguration();

	public RecordingProxyServer(CharlesContext ctx)
	{
		this.ctx = ctx;
	}

	@Override
	public InetSocketAddress getExternalProxy(String host, String protocol)
	{
		ExternalProxyConfiguration.ExternalProxy proxy = externalProxies.getProxy(protocol);
		return proxy.isEnabled() ? InetSocketAddress.createUnresolved(proxy.getHost(), proxy.getPort()) : null;
	}

	@Override
	public String getExternalProxyCredentials()
	{
		return externalProxies.getUsername() != null ? externalProxies.getUsername() + ":" + Objects.toString(externalProxies.getPassword(), "") : null;
	}

	@Override
	public boolean isTransparentProxyingEnabled()
	{
		return ctx.getConfiguration().getProxyConfiguration().isTransparentProxying();
	}

	public void setThrottling(ThrottlingConfiguration throttling)
	{
		this.throttling = throttling;
	}

	/**
	 * Paces each direction to bandwidth times utilisation, half the latency before the first byte.
	 */
	@Override
	public OutputStream throttle(ProxyEvent event, OutputStream out, boolean down)
	{
		ThrottlingConfiguration$ThrottleSetting setting = throttling.findThrottleSetting(new Location(event.getProtocol(), event.getHost(), event.getPortOrDefault()));
		if(setting == null)
			return out;
		double kbps = down ? setting.getBandwidthDown() * setting.getUtilisationDown() : setting.getBandwidthUp() * setting.getUtilisationUp();
		return new ThrottledOutputStream(out, kbps * 10, setting.getMtu(), setting.getLatency() / 2);
	}

	/**
	 * Denies a client that is neither loopback nor in the access list.
	 */
	@Override
	public void fireRequestParsed(ProxyEvent event) throws ProxyException
	{
		super.fireRequestParsed(event);
		if(!event.getClientAddress().isLoopbackAddress() && !ctx.getConfiguration().getAccessControlConfiguration().getAllowedAddresses().contains(event.getClientAddress().getHostAddress()))
			throw new ProxyDenyException("Access denied for " + event.getClientAddress().getHostAddress());
	}

	/**
	 * SSL proxying is on and the CONNECT's host and port match one of its SSL locations.
	 */
	@Override
	public boolean shouldIntercept(ProxyEvent event, ConnectionTracker tracker)
	{
		ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
		return pc.isDecryptSSL() && LocationMatcher.matchesAny(new Location(HttpConstants.HTTPS, event.getHost(), event.getPort()), pc.getSSLLocations().getLocationPatterns());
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
