/*
 * Moves the ThrottlingConfiguration between the live CharlesConfiguration and an export, and on
 * applyChanges asks the proxy manager to reapply throttling. Because the superclass is raw, every
 * override handles plain Configuration, and the write methods cast back to
 * ThrottlingConfiguration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ThrottlingConfiguration;

final class ThrottlingSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the ThrottlingConfiguration casts below, or writeIfMatches
     * accepts objects that writeToExport cannot cast.
     */
    ThrottlingSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static ThrottlingConfiguration getThrottlingConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getThrottlingConfiguration();
    }

    private static void setThrottlingConfiguration(ImportExportDialog.CharlesExport export, ThrottlingConfiguration throttling) {
        export.setThrottlingConfiguration(throttling);
    }

    private static ThrottlingConfiguration getThrottlingConfiguration(CharlesConfiguration config) {
        return config.getThrottlingConfiguration();
    }

    private static void setThrottlingConfiguration(CharlesConfiguration config, ThrottlingConfiguration throttling) {
        config.setThrottlingConfiguration(throttling);
    }

    @Override
    public void applyChanges() {
        // Passes nothing from this object; the proxy manager is reached through the CharlesContext
        // singleton, so this acts on the running application whichever config the write methods
        // were given.
        CharlesContext.getInstance().getProxyManager().applyThrottling();
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getThrottlingConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Any other Configuration type throws ClassCastException; null reaches the setter.
        config.setThrottlingConfiguration((ThrottlingConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getThrottlingConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        // Reached from writeIfMatches once configurationClass.isInstance has accepted the object.
        export.setThrottlingConfiguration((ThrottlingConfiguration) updated);
    }
}
