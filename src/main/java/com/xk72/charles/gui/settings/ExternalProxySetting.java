/*
 * Moves the ExternalProxyConfiguration between the live CharlesConfiguration and an export, and
 * after a change tells the proxy manager to reapply external proxies. The read and write methods
 * pass the value straight to the matching getter or setter, and applyChanges is the one method
 * here that reaches the running proxy manager.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ExternalProxyConfiguration;

final class ExternalProxySetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the ExternalProxyConfiguration casts below, or a mismatch
     * throws ClassCastException.
     */
    ExternalProxySetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static ExternalProxyConfiguration getExternalProxyConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getExternalProxyConfiguration();
    }

    private static void setExternalProxyConfiguration(ImportExportDialog.CharlesExport export, ExternalProxyConfiguration ext) {
        export.setExternalProxyConfiguration(ext);
    }

    private static ExternalProxyConfiguration getExternalProxyConfiguration(CharlesConfiguration config) {
        return config.getExternalProxyConfiguration();
    }

    private static void setExternalProxyConfiguration(CharlesConfiguration config, ExternalProxyConfiguration ext) {
        config.setExternalProxyConfiguration(ext);
    }

    @Override
    public void applyChanges() {
        // Goes through the CharlesContext singleton, so it acts on the running application
        // whichever config or export the other methods were given.
        CharlesContext.getInstance().getProxyManager().applyExternalProxies();
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getExternalProxyConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // The cast fails with ClassCastException for any other Configuration type; null goes
        // through to the setter.
        config.setExternalProxyConfiguration((ExternalProxyConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getExternalProxyConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        // Called by writeIfMatches once configurationClass.isInstance has accepted the object.
        export.setExternalProxyConfiguration((ExternalProxyConfiguration) updated);
    }
}
