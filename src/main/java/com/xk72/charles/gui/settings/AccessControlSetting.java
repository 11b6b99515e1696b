package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;

/**
 * Moves access control settings and, on apply, asks the proxy manager to apply them.
 */
final class AccessControlSetting extends AbstractConfigurationSetting {

    /**
     * class1 must agree with the AccessControlConfiguration casts below, or writeIfMatches accepts
     * objects that writeToExport cannot cast.
     */
    AccessControlSetting(String string, Class class1) {
        super(string, class1);
    }

    private static AccessControlConfiguration getAccessControlConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getAccessControlConfiguration();
    }

    private static void setAccessControlConfiguration(ImportExportDialog.CharlesExport e, AccessControlConfiguration access) {
        e.setAccessControlConfiguration(access);
    }

    private static AccessControlConfiguration getAccessControlConfiguration(CharlesConfiguration c) {
        return c.getAccessControlConfiguration();
    }

    private static void setAccessControlConfiguration(CharlesConfiguration c, AccessControlConfiguration access) {
        c.setAccessControlConfiguration(access);
    }

    /**
     * The call carries no values, so the new AccessControlConfiguration must already be in the
     * context's configuration.
     */
    @Override
    public void applyChanges() {
        CharlesContext.getInstance().getProxyManager().applyAccessControl();
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getAccessControlConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setAccessControlConfiguration((AccessControlConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getAccessControlConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setAccessControlConfiguration((AccessControlConfiguration) s);
    }
}
