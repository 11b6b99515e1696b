/*
 * Moves the AccessControlConfiguration between the live CharlesConfiguration and an export, and
 * after a change asks the proxy manager to reapply access control. The raw superclass makes each
 * override take and return plain Configuration, so the casts here carry the concrete type.
 * writeIfMatches in the base class routes matching export objects to writeToExport.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;

final class AccessControlSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass must agree with the AccessControlConfiguration casts below, or
     * writeIfMatches accepts objects that writeToExport cannot cast.
     */
    AccessControlSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static AccessControlConfiguration getAccessControlConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getAccessControlConfiguration();
    }

    private static void setAccessControlConfiguration(ImportExportDialog.CharlesExport export, AccessControlConfiguration access) {
        export.setAccessControlConfiguration(access);
    }

    private static AccessControlConfiguration getAccessControlConfiguration(CharlesConfiguration config) {
        return config.getAccessControlConfiguration();
    }

    private static void setAccessControlConfiguration(CharlesConfiguration config, AccessControlConfiguration access) {
        config.setAccessControlConfiguration(access);
    }

    @Override
    public void applyChanges() {
        // Hands nothing from this object to the proxy manager, which is reached through the
        // CharlesContext singleton.
        CharlesContext.getInstance().getProxyManager().applyAccessControl();
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getAccessControlConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // A value of any other Configuration type throws ClassCastException here; null passes the
        // cast to the setter.
        config.setAccessControlConfiguration((AccessControlConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getAccessControlConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        // Does the same as writeToConfiguration but targets the export; reached from
        // writeIfMatches after its isInstance check.
        export.setAccessControlConfiguration((AccessControlConfiguration) updated);
    }
}
