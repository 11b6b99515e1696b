/*
 * Saves and loads CharlesConfiguration through a file. Loading a file that does not exist yet must
 * equal the defaults. Saving a configuration with changes in several nested sections and loading
 * it back must give an equal object, which relies on equals comparing those nested settings.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CharlesConfigurationTest
{
	@Test
	void savedConfigurationLoadsBackAndMissingFileGivesDefaults(@TempDir File dir) throws Exception
	{
		File file = new File(dir, "config.xml");
		// The file has not been written yet, so this is the missing-file case.
		assertEquals(new CharlesConfiguration(), CharlesConfiguration.load(file));

		CharlesConfiguration c = new CharlesConfiguration();
		c.getProxyConfiguration().setPort(9999);
		c.getProxyConfiguration().setSSLLocations(new LocationPatternConfiguration(List.of(new Location("https", "*.example", 443))));
		c.getUserInterfaceConfiguration().setPromptToClearSession(false);
		c.getRecordingConfiguration().getIgnoreHosts().getLocationPatterns().add(new Location(null, "ads.*", -1));
		c.save(file);
		assertEquals(c, CharlesConfiguration.load(file));
	}
}
