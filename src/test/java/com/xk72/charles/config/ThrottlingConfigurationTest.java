package com.xk72.charles.config;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.net.Location;

import org.junit.jupiter.api.Test;

class ThrottlingConfigurationTest {
    @Test
    void onlySelectedHostsAreThrottledEachByItsOwnSettingOrTheGlobalOne() {
        final ThrottlingConfiguration tc = new ThrottlingConfiguration();
        final ThrottlingConfiguration$ThrottleHost slow = new ThrottlingConfiguration$ThrottleHost();
        slow.setLocation(new Location(null, "*.slow.example", -1));
        slow.setThrottle(ThrottlingConfiguration.PRESETS[0]);
        final ThrottlingConfiguration$ThrottleHost api = new ThrottlingConfiguration$ThrottleHost();
        api.setLocation(new Location(null, "api.example", 8080));
        tc.getHosts().getList().add(slow);
        tc.getHosts().getList().add(api);
        final Location www = new Location("http", "www.slow.example", 80);
        final Location other = new Location("http", "api.example", 80);

        assertNull(tc.findThrottleSetting(www));
        tc.setEnabled(true);
        assertSame(tc.getGlobalThrottleSetting(), tc.findThrottleSetting(www));
        assertSame(tc.getGlobalThrottleSetting(), tc.findThrottleSetting(other));
        tc.setSelectedHosts(true);
        assertSame(ThrottlingConfiguration.PRESETS[0], tc.findThrottleSetting(www));
        assertSame(tc.getGlobalThrottleSetting(), tc.findThrottleSetting(new Location("http", "api.example", 8080)));
        assertNull(tc.findThrottleSetting(other));
    }
}
