package com.xk72.charles.config;

import lombok.Data;

/**
 * Which hosts are recorded: an empty record list records every host, and the ignore list wins.
 */
@Data
public class RecordingConfiguration implements Configuration
{
	private LocationPatternConfiguration recordHosts = new LocationPatternConfiguration();
	private LocationPatternConfiguration ignoreHosts = new LocationPatternConfiguration();
}
