package com.xk72.net;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A location pattern: protocol, host and port. An empty protocol or host, and port -1, match
 * anything; the host may hold the wildcards '*' (any run of characters) and '?' (one character).
 */
@Data
@NoArgsConstructor
public class Location
{
	private String protocol;
	private String host;
	private int port = -1;

	public Location(String protocol, String host, int port)
	{
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	/**
	 * True when the concrete location given matches this pattern.
	 */
	public boolean matches(Location location)
	{
		if(protocol != null && protocol.length() > 0 && !protocol.equalsIgnoreCase(location.getProtocol()))
			return false;
		if(port != -1 && port != location.getPort())
			return false;
		return host == null || host.length() == 0 || (location.getHost() != null && wildcardMatch(host.toLowerCase(), 0, location.getHost().toLowerCase(), 0));
	}

	private static boolean wildcardMatch(String pattern, int p, String text, int t)
	{
		while(p < pattern.length())
		{
			char c = pattern.charAt(p);
			if(c == '*')
			{
				for(int i = t; i <= text.length(); i++)
					if(wildcardMatch(pattern, p + 1, text, i))
						return true;
				return false;
			}
			if(t >= text.length() || (c != '?' && c != text.charAt(t)))
				return false;
			p++;
			t++;
		}
		return t == text.length();
	}

	@Override
	public String toString()
	{
		return (protocol != null && protocol.length() > 0 ? protocol + "://" : "") + (host != null && host.length() > 0 ? host : "*") + (port != -1 ? ":" + port : "");
	}
}
