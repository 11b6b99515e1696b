package com.xk72.charles.config;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A named throttle setting; the name is its label.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ThrottlingConfiguration$ThrottlePreset extends ThrottlingConfiguration$ThrottleSetting
{
	private String name;

	/**
	 * True when the setting has the same six values, whatever its name.
	 */
	public boolean contentEquals(ThrottlingConfiguration$ThrottleSetting setting)
	{
		return setting != null && setting.getBandwidthDown() == getBandwidthDown() && setting.getBandwidthUp() == getBandwidthUp()
			&& setting.getUtilisationDown() == getUtilisationDown() && setting.getUtilisationUp() == getUtilisationUp()
			&& setting.getLatency() == getLatency() && setting.getMtu() == getMtu();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
