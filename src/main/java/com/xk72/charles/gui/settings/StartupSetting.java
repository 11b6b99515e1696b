package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.StartupConfiguration;

/**
 * Moves the startup section between the live configuration and an import/export bundle.
 */
final class StartupSetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the StartupConfiguration casts below, or writeIfMatches accepts
     * objects that writeToExport cannot cast.
     */
    StartupSetting(String string, Class class1) {
        super(string, class1);
    }

    private static StartupConfiguration getStartupConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getStartupConfiguration();
    }

    private static void setStartupConfiguration(ImportExportDialog.CharlesExport e, StartupConfiguration s) {
        e.setStartupConfiguration(s);
    }

    private static StartupConfiguration getStartupConfiguration(CharlesConfiguration c) {
        return c.getStartupConfiguration();
    }

    private static void setStartupConfiguration(CharlesConfiguration c, StartupConfiguration s) {
        c.setStartupConfiguration(s);
    }

    /**
     * Nothing is refreshed at runtime here.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getStartupConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        // null passes the cast; another subtype throws ClassCastException.
        c.setStartupConfiguration((StartupConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getStartupConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setStartupConfiguration((StartupConfiguration) s);
    }
}
