package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;

/**
 * One section of settings, readable and writable both in the live configuration and in an
 * import/export bundle.
 */
interface ConfigurationSetting<T extends Configuration> {
    boolean writeIfMatches(ImportExportDialog.CharlesExport export, Object object);

    void applyChanges();

    T readFromConfiguration(CharlesConfiguration config);

    void writeToConfiguration(CharlesConfiguration config, T updated);

    T readFromExport(ImportExportDialog.CharlesExport export);

    void writeToExport(ImportExportDialog.CharlesExport export, T updated);

    String getName();
}
