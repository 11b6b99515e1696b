/*
 * Tests findThrottleSetting. It gives null while throttling is disabled, and the global setting
 * for any host once enabled. With selected hosts, it gives a listed host's own setting, or the
 * global one when that host's setting is null, and null for a host that is not listed.
 */
package com.xk72.charles.config;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.net.Location;

import org.junit.jupiter.api.Test;

class ThrottlingConfigurationTest {
    @Test
    void onlySelectedHostsAreThrottledEachByItsOwnSettingOrTheGlobalOne() {
        final ThrottlingConfiguration tc = new ThrottlingConfiguration();
        for (String host : new String[] {"*.slow.example", "api.example"}) {
            final ThrottlingConfiguration$ThrottleHost h = new ThrottlingConfiguration$ThrottleHost();
            h.setLocation(new Location(null, host, -1));
            // The wildcard host gets its own preset; api.example gets null, so it falls back to
            // the global setting.
            h.setThrottle(host.startsWith("*") ? ThrottlingConfiguration.PRESETS[0] : null);
            tc.getHosts().getList().add(h);
        }
        final Location www = new Location("http", "www.slow.example", 80), api = new Location("http", "api.example", 80), other = new Location("http", "other.example", 80);

        // www matches the wildcard, yet the result is null because throttling is not enabled yet.
        assertNull(tc.findThrottleSetting(www));
        tc.setEnabled(true);
        assertSame(tc.getGlobalThrottleSetting(), tc.findThrottleSetting(other));
        tc.setSelectedHosts(true);
        assertSame(ThrottlingConfiguration.PRESETS[0], tc.findThrottleSetting(www));
        assertSame(tc.getGlobalThrottleSetting(), tc.findThrottleSetting(api));
        assertNull(tc.findThrottleSetting(other));
    }
}
