/*
 * Base for settings that each map one Configuration type between the live CharlesConfiguration and
 * an ImportExportDialog export, holding the display name and the class used to route exported
 * objects.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

abstract class AbstractConfigurationSetting<T extends Configuration> implements ConfigurationSetting<T> {
    private final String name;

    private final Class<T> configurationClass;

    public AbstractConfigurationSetting(String name, Class<T> configurationClass) {
        this.name = name;
        this.configurationClass = configurationClass;
    }

    @Override
    public final boolean writeIfMatches(ImportExportDialog.CharlesExport export, Object object) {
        // isInstance is false for null, so a null object returns false; the cast to T is not
        // checked at runtime, which leaves this test as the only guard.
        if (configurationClass.isInstance(object)) {
            writeToExport(export, (T) object);
            return true;
        }

        return false;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
