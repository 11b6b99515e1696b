/*
 * Round-trips settings through the import/export dialog. It exports only the proxy and
 * access-control sections, then changes those values and the focus list, which is not exported,
 * and restarts the proxy on another port before importing. The checks show that the imported
 * sections are applied live: the proxy rebinds and the allowed addresses come back. The focus
 * hosts keep their changed value, and the imported port is also written to the configuration file.
 */
package com.xk72.charles.gui.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.config.CharlesConfiguration;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class ImportExportDialogTest {
    @TempDir
    File dir;

    @Test
    void importAppliesTheSectionsTheFileHoldsAndLeavesTheRest() throws Exception {
        // Binding port 0 and closing gives a port that was free a moment ago, used as a
        // distinctive value to export.
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final CharlesContext ctx = new CharlesContext(new CharlesConfiguration(), new File(dir, "config.xml"));
        final CharlesConfiguration config = ctx.getConfiguration();
        config.getProxyConfiguration().setPort(port);
        config.getAccessControlConfiguration().setAllowedAddresses(new ArrayList<>(List.of("192.0.2.1")));
        ProxyControl.start(false);
        try {
            final File file = new File(dir, "settings.xml");
            final ImportExportDialog export = new ImportExportDialog(null);
            // Ticks only the proxy and access-control boxes, so the file holds just those two
            // sections.
            export.boxes.forEach((setting, box) -> box.setSelected(setting instanceof ProxySetting || setting instanceof AccessControlSetting));
            export.exportSettings(file);

            // Port 0 lets the restarted proxy take some other port, which the next assertion
            // checks.
            config.getProxyConfiguration().setPort(0);
            config.getAccessControlConfiguration().setAllowedAddresses(List.of());
            config.getFocusConfiguration().setHosts(new ArrayList<>(List.of("example.com")));
            ProxyControl.stop();
            ProxyControl.reset();
            ProxyControl.start(false);
            assertNotEquals(port, ctx.getProxyManager().getHttpPort());

            new ImportExportDialog(null).importSettings(file);
            assertEquals(port, ctx.getProxyManager().getHttpPort());
            assertEquals(List.of("192.0.2.1"), config.getAccessControlConfiguration().getAllowedAddresses());
            // Focus hosts were not in the exported file, so importing leaves them as changed here.
            assertEquals(List.of("example.com"), config.getFocusConfiguration().getHosts());
            assertEquals(port, CharlesConfiguration.load(new File(dir, "config.xml")).getProxyConfiguration().getPort());
        } finally {
            ProxyControl.stop();
        }
    }
}
