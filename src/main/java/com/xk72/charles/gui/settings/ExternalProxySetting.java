package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ExternalProxyConfiguration;

/**
 * Moves external proxy settings and, on apply, asks the proxy manager to apply external proxies.
 */
final class ExternalProxySetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the ExternalProxyConfiguration casts below, or a mismatch throws
     * ClassCastException.
     */
    ExternalProxySetting(String string, Class class1) {
        super(string, class1);
    }

    private static ExternalProxyConfiguration getExternalProxyConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getExternalProxyConfiguration();
    }

    private static void setExternalProxyConfiguration(ImportExportDialog.CharlesExport e, ExternalProxyConfiguration ext) {
        e.setExternalProxyConfiguration(ext);
    }

    private static ExternalProxyConfiguration getExternalProxyConfiguration(CharlesConfiguration c) {
        return c.getExternalProxyConfiguration();
    }

    private static void setExternalProxyConfiguration(CharlesConfiguration c, ExternalProxyConfiguration ext) {
        c.setExternalProxyConfiguration(ext);
    }

    /**
     * The call carries no values, so the new ExternalProxyConfiguration must already be in the
     * context's configuration.
     */
    @Override
    public void applyChanges() {
        CharlesContext.getInstance().getProxyManager().applyExternalProxies();
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getExternalProxyConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setExternalProxyConfiguration((ExternalProxyConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getExternalProxyConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setExternalProxyConfiguration((ExternalProxyConfiguration) s);
    }
}
