/*
 * Checks that the server SSL certificate panel refuses a CA certificate path whose file does not
 * load as a keystore, reporting exactly one error, and that it saves a path whose file does load.
 */
package com.xk72.charles.gui.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ProxyConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSSLCertificateSettingsPanelTest {
    @TempDir
    File dir;

    @Test
    void storesOnlyARootThatLoads() throws Exception {
        final List<String> errors = new ArrayList<String>();
        // Overrides error so that reported messages are collected in the list instead of shown.
        final CharlesContext ctx = new CharlesContext(new CharlesConfiguration(), new File(dir, "config.xml")) {
            @Override
            public void error(String message) {
                errors.add(message);
            }
        };
        // The test relies on this call leaving a loadable root keystore named .xk72-proxy-root.p12
        // in the temporary directory, used below as the good path.
        ctx.getSSLManager().getRoot();
        final File bad = new File(dir, "bad.p12");
        Files.writeString(bad.toPath(), "not a keystore");
        final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
        configuration.setSSLCACertificatePath(bad.getPath());

        final ServerSSLCertificateSettingsPanel panel = new ServerSSLCertificateSettingsPanel();
        // preSave reads the bad path already stored in the configuration and fails with one
        // reported error.
        assertFalse(panel.preSave());
        assertEquals(1, errors.size());
        final String good = new File(dir, ".xk72-proxy-root.p12").getPath();
        panel.certificatePath.setText(good);
        assertTrue(panel.preSave() && panel.save());
        assertEquals(good, configuration.getSSLCACertificatePath());
    }
}
