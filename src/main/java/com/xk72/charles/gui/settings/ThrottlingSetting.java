package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ThrottlingConfiguration;

/**
 * Moves throttling settings and, on apply, asks the proxy manager to apply throttling.
 */
final class ThrottlingSetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the ThrottlingConfiguration casts below, or writeIfMatches accepts
     * objects that writeToExport cannot cast.
     */
    ThrottlingSetting(String string, Class class1) {
        super(string, class1);
    }

    private static ThrottlingConfiguration getThrottlingConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getThrottlingConfiguration();
    }

    private static void setThrottlingConfiguration(ImportExportDialog.CharlesExport e, ThrottlingConfiguration throttling) {
        e.setThrottlingConfiguration(throttling);
    }

    private static ThrottlingConfiguration getThrottlingConfiguration(CharlesConfiguration c) {
        return c.getThrottlingConfiguration();
    }

    private static void setThrottlingConfiguration(CharlesConfiguration c, ThrottlingConfiguration throttling) {
        c.setThrottlingConfiguration(throttling);
    }

    /**
     * The call carries no values, so write the new ThrottlingConfiguration to the context's
     * configuration before this runs.
     */
    @Override
    public void applyChanges() {
        CharlesContext.getInstance().getProxyManager().applyThrottling();
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getThrottlingConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setThrottlingConfiguration((ThrottlingConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getThrottlingConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setThrottlingConfiguration((ThrottlingConfiguration) s);
    }
}
