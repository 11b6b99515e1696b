package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ProxyConfiguration;

/**
 * Moves proxy settings and, on apply, restarts a running proxy.
 */
final class ProxySetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the ProxyConfiguration casts below, or a mismatch throws
     * ClassCastException.
     */
    ProxySetting(String string, Class class1) {
        super(string, class1);
    }

    private static ProxyConfiguration getProxyConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getProxyConfiguration();
    }

    private static void setProxyConfiguration(ImportExportDialog.CharlesExport e, ProxyConfiguration proxy) {
        e.setProxyConfiguration(proxy);
    }

    private static ProxyConfiguration getProxyConfiguration(CharlesConfiguration c) {
        return c.getProxyConfiguration();
    }

    private static void setProxyConfiguration(CharlesConfiguration c, ProxyConfiguration proxy) {
        c.setProxyConfiguration(proxy);
    }

    /**
     * Restarts whenever the proxy is enabled, whether or not the proxy settings changed; old and
     * new values are never compared.
     */
    @Override
    public void applyChanges() {
        boolean enabled = CharlesContext.getInstance().getProxyManager().isEnabled();
        if (enabled) {
            int httpPort = CharlesContext.getInstance().getProxyManager().getHttpPort();
            int sslPort = CharlesContext.getInstance().getProxyManager().getSslPort();
            // Restarts if either port differs from -1; with both at -1, nothing happens.
            if (httpPort != -1 || sslPort != -1) {
                // Stop comes first, so reset and start never act on a running proxy.
                ProxyControl.stop();
                ProxyControl.reset();
                ProxyControl.start(false);
            }
        }

    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getProxyConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setProxyConfiguration((ProxyConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getProxyConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setProxyConfiguration((ProxyConfiguration) s);
    }
}
