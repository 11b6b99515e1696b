/*
 * Moves the StartupConfiguration between the live CharlesConfiguration and an export. Reads
 * forward to the holder's getter, writes cast to StartupConfiguration and call the setter, and
 * applyChanges is empty, so this setting updates nothing that is running.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.StartupConfiguration;

final class StartupSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the StartupConfiguration casts below, or writeIfMatches
     * accepts objects that writeToExport cannot cast.
     */
    StartupSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static StartupConfiguration getStartupConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getStartupConfiguration();
    }

    private static void setStartupConfiguration(ImportExportDialog.CharlesExport export, StartupConfiguration startup) {
        export.setStartupConfiguration(startup);
    }

    private static StartupConfiguration getStartupConfiguration(CharlesConfiguration config) {
        return config.getStartupConfiguration();
    }

    private static void setStartupConfiguration(CharlesConfiguration config, StartupConfiguration startup) {
        config.setStartupConfiguration(startup);
    }

    /**
     * Empty body, so the stored configuration is the only effect of a change.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getStartupConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Throws ClassCastException for a Configuration of another type.
        config.setStartupConfiguration((StartupConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        // Reads from the export side; combined with writeToConfiguration it imports the startup
        // value into config.
        return export.getStartupConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        // Called from writeIfMatches only after isInstance accepts the object, so null never
        // arrives by that route.
        export.setStartupConfiguration((StartupConfiguration) updated);
    }
}
