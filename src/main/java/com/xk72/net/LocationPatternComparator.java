/*
 * Sorts location patterns by host ignoring case, then port, then protocol ignoring case.
 */
package com.xk72.net;

import java.util.Comparator;

/**
 * Orders location patterns by host, then port, then protocol.
 */
public class LocationPatternComparator implements Comparator<Location>
{
	@Override
	public int compare(Location a, Location b)
	{
		// String.valueOf turns a null host into "null", so it compares as that text instead of
		// throwing.
		int c = String.valueOf(a.getHost()).compareToIgnoreCase(String.valueOf(b.getHost()));
		if(c == 0)
			c = Integer.compare(a.getPort(), b.getPort());
		if(c == 0)
			c = String.valueOf(a.getProtocol()).compareToIgnoreCase(String.valueOf(b.getProtocol()));
		return c;
	}
}
