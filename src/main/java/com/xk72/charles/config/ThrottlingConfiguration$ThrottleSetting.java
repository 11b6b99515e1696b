package com.xk72.charles.config;

import lombok.Data;

/**
 * How one link is throttled: bandwidth in kbps (1000 bits a second) and the share of it used in
 * percent, each way; the round-trip latency in ms; the MTU, the largest piece written at once,
 * in bytes.
 */
@Data
public class ThrottlingConfiguration$ThrottleSetting
{
	private double bandwidthDown = 256;
	private double bandwidthUp = 64;
	private int utilisationDown = 100;
	private int utilisationUp = 100;
	private int latency = 40;
	private int mtu = 1500;

	@Override
	public String toString()
	{
		return bandwidthDown + "/" + bandwidthUp + " kbps, " + latency + " ms";
	}
}
