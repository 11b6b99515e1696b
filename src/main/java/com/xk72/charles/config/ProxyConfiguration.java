package com.xk72.charles.config;

import com.xk72.proxy.forwarding.ForwardingConfig;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ProxyConfiguration implements Configuration
{
	private int port = 8888;
	/** Accept origin-form requests, taking the host from the Host header. */
	private boolean transparentProxying;
	private boolean decryptSSL;
	private LocationPatternConfiguration SSLLocations = new LocationPatternConfiguration();
	/** A PKCS#12 file holding the root certificate and its key; null for the generated root. */
	private String SSLCACertificatePath;
	/** Local ports relayed to a remote host and port. */
	private List<ForwardingConfig> forwards = new ArrayList<ForwardingConfig>();
}
