/*
 * Moves the GistIntegrationConfiguration between the live CharlesConfiguration and an export, and
 * each of the four read and write overrides forwards to the matching getter or setter on one of
 * the two holders. applyChanges is empty, so nothing beyond the stored value changes when this
 * setting is applied.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.GistIntegrationConfiguration;

final class GistIntegrationSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must match the GistIntegrationConfiguration cast in writeToExport, or
     * writeIfMatches accepts objects that then fail with ClassCastException.
     */
    GistIntegrationSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static GistIntegrationConfiguration getGistIntegrationConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getGistIntegrationConfiguration();
    }

    private static void setGistIntegrationConfiguration(ImportExportDialog.CharlesExport export, GistIntegrationConfiguration gist) {
        export.setGistIntegrationConfiguration(gist);
    }

    private static GistIntegrationConfiguration getGistIntegrationConfiguration(CharlesConfiguration config) {
        return config.getGistIntegrationConfiguration();
    }

    private static void setGistIntegrationConfiguration(CharlesConfiguration config, GistIntegrationConfiguration gist) {
        config.setGistIntegrationConfiguration(gist);
    }

    /**
     * No runtime component is notified, so writing the configuration is the whole change.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getGistIntegrationConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // The cast restores the concrete type lost through the raw superclass; any other
        // Configuration type throws ClassCastException, while null passes to the setter.
        config.setGistIntegrationConfiguration((GistIntegrationConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        // Reads from the export only; the live configuration stays as it is until
        // writeToConfiguration is called with the result.
        return export.getGistIntegrationConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        export.setGistIntegrationConfiguration((GistIntegrationConfiguration) updated);
    }
}
