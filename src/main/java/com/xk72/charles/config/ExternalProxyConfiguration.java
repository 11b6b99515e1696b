package com.xk72.charles.config;

import lombok.Data;

/**
 * Upstream proxies for http and https, and the credentials that answer their 407.
 */
@Data
public class ExternalProxyConfiguration implements Configuration
{
	private ExternalProxy httpProxy = new ExternalProxy();
	private ExternalProxy httpsProxy = new ExternalProxy();
	private String username;
	private String password;

	/**
	 * http goes through the http upstream; https and CONNECT tunnels through the https one.
	 */
	public ExternalProxy getProxy(String protocol)
	{
		return "http".equals(protocol) ? httpProxy : httpsProxy;
	}

	@Data
	public static class ExternalProxy
	{
		private boolean enabled;
		private String host;
		private int port = 8080;
	}
}
