package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.GistIntegrationConfiguration;

/**
 * Moves the gist integration section between the live configuration and an import/export bundle.
 */
final class GistIntegrationSetting extends AbstractConfigurationSetting {

    /**
     * class1 must match the GistIntegrationConfiguration cast in writeToExport, or writeIfMatches
     * accepts objects that then fail with ClassCastException.
     */
    GistIntegrationSetting(String string, Class class1) {
        super(string, class1);
    }

    private static GistIntegrationConfiguration getGistIntegrationConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getGistIntegrationConfiguration();
    }

    private static void setGistIntegrationConfiguration(ImportExportDialog.CharlesExport e, GistIntegrationConfiguration gist) {
        e.setGistIntegrationConfiguration(gist);
    }

    private static GistIntegrationConfiguration getGistIntegrationConfiguration(CharlesConfiguration c) {
        return c.getGistIntegrationConfiguration();
    }

    private static void setGistIntegrationConfiguration(CharlesConfiguration c, GistIntegrationConfiguration gist) {
        c.setGistIntegrationConfiguration(gist);
    }

    /**
     * No runtime refresh; the stored configuration is the whole effect.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getGistIntegrationConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setGistIntegrationConfiguration((GistIntegrationConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getGistIntegrationConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        // null passes the cast unchanged.
        e.setGistIntegrationConfiguration((GistIntegrationConfiguration) s);
    }
}
