/*
 * Moves the ProtobufConfiguration between the live CharlesConfiguration and an export. Reads
 * return the holder's current value as a plain Configuration, writes cast it back to
 * ProtobufConfiguration before calling the setter, and applyChanges does nothing.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ProtobufConfiguration;

final class ProtobufSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the ProtobufConfiguration casts below; writeIfMatches
     * checks configurationClass, then writeToExport casts, so a mismatch throws ClassCastException.
     */
    ProtobufSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static ProtobufConfiguration getProtobufConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getProtobufConfiguration();
    }

    private static void setProtobufConfiguration(ImportExportDialog.CharlesExport export, ProtobufConfiguration protobuf) {
        export.setProtobufConfiguration(protobuf);
    }

    private static ProtobufConfiguration getProtobufConfiguration(CharlesConfiguration config) {
        return config.getProtobufConfiguration();
    }

    private static void setProtobufConfiguration(CharlesConfiguration config, ProtobufConfiguration protobuf) {
        config.setProtobufConfiguration(protobuf);
    }

    /**
     * Empty, so applying this setting does nothing beyond what writeToConfiguration stored.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        // Returns the live value, which can then be handed to writeToExport.
        return config.getProtobufConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Throws ClassCastException for any other Configuration subtype; a null updated reaches
        // the setter unchanged.
        config.setProtobufConfiguration((ProtobufConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getProtobufConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        // On the writeIfMatches path, the isInstance check has already rejected null, so updated
        // is never null there.
        export.setProtobufConfiguration((ProtobufConfiguration) updated);
    }
}
