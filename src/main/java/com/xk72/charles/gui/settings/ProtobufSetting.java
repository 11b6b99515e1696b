package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ProtobufConfiguration;

/**
 * Moves the protobuf section between the live configuration and an import/export bundle.
 */
final class ProtobufSetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the ProtobufConfiguration casts below; writeIfMatches checks class1,
     * then writeToExport casts, so a mismatch throws ClassCastException.
     */
    ProtobufSetting(String string, Class class1) {
        super(string, class1);
    }

    private static ProtobufConfiguration getProtobufConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getProtobufConfiguration();
    }

    private static void setProtobufConfiguration(ImportExportDialog.CharlesExport e, ProtobufConfiguration protobuf) {
        e.setProtobufConfiguration(protobuf);
    }

    private static ProtobufConfiguration getProtobufConfiguration(CharlesConfiguration c) {
        return c.getProtobufConfiguration();
    }

    private static void setProtobufConfiguration(CharlesConfiguration c, ProtobufConfiguration protobuf) {
        c.setProtobufConfiguration(protobuf);
    }

    /**
     * Empty: writing the configuration is the only effect.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getProtobufConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        // Another subtype throws ClassCastException.
        c.setProtobufConfiguration((ProtobufConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getProtobufConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setProtobufConfiguration((ProtobufConfiguration) s);
    }
}
