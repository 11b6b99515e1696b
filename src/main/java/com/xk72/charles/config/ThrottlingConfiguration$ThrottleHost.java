package com.xk72.charles.config;

import com.xk72.net.LocationMapping;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The hosts matching the location, throttled by their own setting, or by the global one when it
 * is null.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ThrottlingConfiguration$ThrottleHost extends LocationMapping
{
	private ThrottlingConfiguration$ThrottleSetting throttle;
}
