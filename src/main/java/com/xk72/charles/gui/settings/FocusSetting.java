package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.FocusConfiguration;

/**
 * Moves the focus host list and, on apply, hands it to the running host focus manager.
 */
final class FocusSetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the FocusConfiguration casts below, or a mismatch throws
     * ClassCastException.
     */
    FocusSetting(String string, Class class1) {
        super(string, class1);
    }

    private static FocusConfiguration getFocusConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getFocusConfiguration();
    }

    private static void setFocusConfiguration(ImportExportDialog.CharlesExport e, FocusConfiguration focus) {
        e.setFocusConfiguration(focus);
    }

    private static FocusConfiguration getFocusConfiguration(CharlesConfiguration c) {
        return c.getFocusConfiguration();
    }

    private static void setFocusConfiguration(CharlesConfiguration c, FocusConfiguration focus) {
        c.setFocusConfiguration(focus);
    }

    /**
     * Reads the global context, not an argument, so the new FocusConfiguration must already be
     * written to the context's configuration.
     */
    @Override
    public void applyChanges() {
        CharlesContext ctx = CharlesContext.getInstance();
        ctx.getHostFocusManager().setHosts(ctx.getConfiguration().getFocusConfiguration().getHosts());
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getFocusConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setFocusConfiguration((FocusConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getFocusConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setFocusConfiguration((FocusConfiguration) s);
    }
}
