/*
 * Moves the RecordingConfiguration between the live CharlesConfiguration and an export. Each read
 * returns the stored value as a plain Configuration, and each write casts it back before storing.
 * applyChanges has an empty body, so a recording change takes no action beyond being stored.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.RecordingConfiguration;

final class RecordingSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the RecordingConfiguration casts below; writeIfMatches
     * checks configurationClass before writeToExport casts, so a mismatch throws
     * ClassCastException.
     */
    RecordingSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static RecordingConfiguration getRecordingConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getRecordingConfiguration();
    }

    private static void setRecordingConfiguration(ImportExportDialog.CharlesExport export, RecordingConfiguration recording) {
        export.setRecordingConfiguration(recording);
    }

    private static RecordingConfiguration getRecordingConfiguration(CharlesConfiguration config) {
        return config.getRecordingConfiguration();
    }

    private static void setRecordingConfiguration(CharlesConfiguration config, RecordingConfiguration recording) {
        config.setRecordingConfiguration(recording);
    }

    /**
     * Nothing is notified, so calling this has no effect at any time.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getRecordingConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Passing a Configuration of another type throws ClassCastException; null is passed on to
        // the setter.
        config.setRecordingConfiguration((RecordingConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        // Returns the export's value; passing it to writeToConfiguration copies an imported
        // recording setting into the live configuration.
        return export.getRecordingConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        export.setRecordingConfiguration((RecordingConfiguration) updated);
    }
}
