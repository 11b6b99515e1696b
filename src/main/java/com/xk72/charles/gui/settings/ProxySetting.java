/*
 * Moves the ProxyConfiguration between the live CharlesConfiguration and an export, and on
 * applyChanges restarts a running proxy through ProxyControl. The read and write overrides forward
 * to the matching getter or setter, and applyChanges is the only method that acts on the running
 * application.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ProxyConfiguration;

final class ProxySetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the ProxyConfiguration casts below, or a mismatch throws
     * ClassCastException.
     */
    ProxySetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static ProxyConfiguration getProxyConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getProxyConfiguration();
    }

    private static void setProxyConfiguration(ImportExportDialog.CharlesExport export, ProxyConfiguration proxy) {
        export.setProxyConfiguration(proxy);
    }

    private static ProxyConfiguration getProxyConfiguration(CharlesConfiguration config) {
        return config.getProxyConfiguration();
    }

    private static void setProxyConfiguration(CharlesConfiguration config, ProxyConfiguration proxy) {
        config.setProxyConfiguration(proxy);
    }

    @Override
    public void applyChanges() {
        // A disabled proxy is left as it is, and nothing is stopped or started.
        boolean enabled = CharlesContext.getInstance().getProxyManager().isEnabled();
        if (enabled) {
            int httpPort = CharlesContext.getInstance().getProxyManager().getHttpPort();
            int sslPort = CharlesContext.getInstance().getProxyManager().getSslPort();
            // The restart happens if at least one port is not -1: http 8888 with ssl -1 restarts
            // the proxy, while both at -1 skips the restart.
            if (httpPort != -1 || sslPort != -1) {
                // The proxy is stopped, then reset, then started again, all through static
                // ProxyControl calls.
                ProxyControl.stop();
                ProxyControl.reset();
                ProxyControl.start(false);
            }
        }

    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getProxyConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Any other Configuration subtype throws ClassCastException.
        config.setProxyConfiguration((ProxyConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getProxyConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        export.setProxyConfiguration((ProxyConfiguration) updated);
    }
}
