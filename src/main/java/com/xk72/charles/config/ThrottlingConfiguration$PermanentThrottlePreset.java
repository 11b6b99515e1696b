/*
 * A preset whose five values are set once at construction, leaving both utilisations at their
 * default of 100 percent.
 */
package com.xk72.charles.config;

/**
 * A built-in preset, which the user cannot remove.
 */
public class ThrottlingConfiguration$PermanentThrottlePreset extends ThrottlingConfiguration$ThrottlePreset
{
	public ThrottlingConfiguration$PermanentThrottlePreset(String name, double bandwidthDown, double bandwidthUp, int latency, int mtu)
	{
		setName(name);
		setBandwidthDown(bandwidthDown);
		setBandwidthUp(bandwidthUp);
		setLatency(latency);
		setMtu(mtu);
	}
}
