/*
 * Static helpers that test one location against several patterns, either collecting every mapping
 * whose pattern matches or stopping at the first matching pattern.
 */
package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LocationMatcher
{
	private LocationMatcher()
	{
	}

	/**
	 * The mappings whose pattern matches the location, in their given order.
	 */
	public static <T extends LocationMapping> List<T> findMatches(Location location, Collection<T> mappings)
	{
		List<T> matches = new ArrayList<T>();
		// A null collection gives an empty list; mappings with a null location are skipped.
		if(mappings != null)
			for(T mapping : mappings)
				if(mapping.getLocation() != null && mapping.getLocation().matches(location))
					matches.add(mapping);
		return matches;
	}

	public static boolean matchesAny(Location location, Collection<Location> patterns)
	{
		// A null collection means no match.
		if(patterns != null)
			for(Location pattern : patterns)
				if(pattern.matches(location))
					return true;
		return false;
	}
}
