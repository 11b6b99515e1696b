/*
 * Holds location patterns as one bean property; the no-argument constructor starts empty, and the
 * other copies the given rows so later edits to them don't reach it.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of location patterns.
 */
@Data
@NoArgsConstructor
public class LocationPatternConfiguration
{
	private List<Location> locationPatterns = new ArrayList<Location>();

	public LocationPatternConfiguration(List<Location> rows)
	{
		locationPatterns = new ArrayList<Location>(rows);
	}
}
