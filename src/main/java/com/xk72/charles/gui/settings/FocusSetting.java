/*
 * Moves the FocusConfiguration between the live CharlesConfiguration and an export, and on
 * applyChanges pushes the focused hosts into the host focus manager. The other methods forward to
 * the matching getter or setter on config or export.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.FocusConfiguration;

final class FocusSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the FocusConfiguration casts below, or a mismatch throws
     * ClassCastException.
     */
    FocusSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static FocusConfiguration getFocusConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getFocusConfiguration();
    }

    private static void setFocusConfiguration(ImportExportDialog.CharlesExport export, FocusConfiguration focus) {
        export.setFocusConfiguration(focus);
    }

    private static FocusConfiguration getFocusConfiguration(CharlesConfiguration config) {
        return config.getFocusConfiguration();
    }

    private static void setFocusConfiguration(CharlesConfiguration config, FocusConfiguration focus) {
        config.setFocusConfiguration(focus);
    }

    @Override
    public void applyChanges() {
        // Reads the hosts from the context's configuration rather than from an argument, so the
        // new focus configuration must already be stored there, for example by
        // writeToConfiguration on that same CharlesConfiguration, before the manager can see it.
        CharlesContext ctx = CharlesContext.getInstance();
        // A null FocusConfiguration in the context would throw NullPointerException at this call
        // chain.
        ctx.getHostFocusManager().setHosts(ctx.getConfiguration().getFocusConfiguration().getHosts());
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getFocusConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Any other Configuration subtype throws ClassCastException.
        config.setFocusConfiguration((FocusConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getFocusConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        export.setFocusConfiguration((FocusConfiguration) updated);
    }
}
