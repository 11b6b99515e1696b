package com.xk72.net;

import lombok.Data;

/**
 * Something that applies to the locations matching its pattern.
 */
@Data
public class LocationMapping
{
	private Location location = new Location();
}
