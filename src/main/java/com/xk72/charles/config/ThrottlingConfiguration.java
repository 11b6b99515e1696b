package com.xk72.charles.config;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ThrottlingConfiguration implements Configuration
{
	public static final ThrottlingConfiguration$PermanentThrottlePreset[] PRESETS = {
		new ThrottlingConfiguration$PermanentThrottlePreset("56 kbps Modem", 56, 33.6, 200, 576),
		new ThrottlingConfiguration$PermanentThrottlePreset("64 kbps ISDN", 64, 64, 40, 1500),
		new ThrottlingConfiguration$PermanentThrottlePreset("128 kbps ISDN", 128, 128, 40, 1500),
		new ThrottlingConfiguration$PermanentThrottlePreset("256 kbps DSL", 256, 64, 40, 1500),
		new ThrottlingConfiguration$PermanentThrottlePreset("1.5 Mbps T1", 1544, 1544, 20, 1500),
	};

	/** Throttling is on. */
	private boolean enabled;
	private ThrottlingConfiguration$ThrottleSetting globalThrottleSetting = new ThrottlingConfiguration$ThrottleSetting();
	/** Only the hosts listed are throttled. */
	private boolean selectedHosts;
	private HostList hosts = new HostList();
	private List<ThrottlingConfiguration$ThrottlePreset> customPresets = new ArrayList<ThrottlingConfiguration$ThrottlePreset>();

	public void configure(ThrottlingConfiguration$ThrottleSetting setting)
	{
		globalThrottleSetting = setting;
	}

	/**
	 * The setting that throttles traffic to the location, null for none: the global one, or with
	 * selectedHosts the first matching host's own, else the global one for a host listed.
	 */
	public ThrottlingConfiguration$ThrottleSetting findThrottleSetting(Location location)
	{
		if(!enabled)
			return null;
		if(!selectedHosts)
			return globalThrottleSetting;
		for(ThrottlingConfiguration$ThrottleHost host : LocationMatcher.findMatches(location, hosts.getList()))
			return host.getThrottle() != null ? host.getThrottle() : globalThrottleSetting;
		return null;
	}

	@Data
	public static class HostList
	{
		private List<ThrottlingConfiguration$ThrottleHost> list = new ArrayList<ThrottlingConfiguration$ThrottleHost>();
	}
}
