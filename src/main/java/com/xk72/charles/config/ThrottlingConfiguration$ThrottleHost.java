package com.xk72.charles.config;

import com.xk72.net.LocationMapping;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A host with its own throttle setting, or null for the global one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ThrottlingConfiguration$ThrottleHost extends LocationMapping
{
	private ThrottlingConfiguration$ThrottleSetting throttle;
}
