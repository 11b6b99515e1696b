package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.RecordingConfiguration;

/**
 * Moves the recording section between the live configuration and an import/export bundle.
 */
final class RecordingSetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the RecordingConfiguration casts below; writeIfMatches checks class1
     * before writeToExport casts, so a mismatch throws ClassCastException.
     */
    RecordingSetting(String string, Class class1) {
        super(string, class1);
    }

    private static RecordingConfiguration getRecordingConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getRecordingConfiguration();
    }

    private static void setRecordingConfiguration(ImportExportDialog.CharlesExport e, RecordingConfiguration recording) {
        e.setRecordingConfiguration(recording);
    }

    private static RecordingConfiguration getRecordingConfiguration(CharlesConfiguration c) {
        return c.getRecordingConfiguration();
    }

    private static void setRecordingConfiguration(CharlesConfiguration c, RecordingConfiguration recording) {
        c.setRecordingConfiguration(recording);
    }

    /**
     * Empty: storing the configuration is this setting's whole effect.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getRecordingConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setRecordingConfiguration((RecordingConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getRecordingConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        // null passes the cast.
        e.setRecordingConfiguration((RecordingConfiguration) s);
    }
}
