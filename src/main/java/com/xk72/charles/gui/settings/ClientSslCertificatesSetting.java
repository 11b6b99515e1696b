/*
 * Moves the ClientSSLCertificatesConfiguration between the live CharlesConfiguration and an
 * export. Unlike the settings that notify the proxy manager, applyChanges here does nothing, so
 * storing the value through writeToConfiguration is the whole effect of a change. Every public
 * method works on plain Configuration because the superclass is used raw, and the casts in the
 * write methods restore the concrete type.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.Configuration;

final class ClientSslCertificatesSetting extends AbstractConfigurationSetting {

    /**
     * configurationClass should be ClientSSLCertificatesConfiguration.class: writeIfMatches tests
     * against it, then writeToExport casts to that type, so a mismatch throws ClassCastException.
     */
    ClientSslCertificatesSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static ClientSSLCertificatesConfiguration getClientSslCertificatesConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getClientSSLCertificatesConfiguration();
    }

    private static void setClientSslCertificatesConfiguration(ImportExportDialog.CharlesExport export, ClientSSLCertificatesConfiguration sslc) {
        export.setClientSSLCertificatesConfiguration(sslc);
    }

    private static ClientSSLCertificatesConfiguration getClientSslCertificatesConfiguration(CharlesConfiguration config) {
        return config.getClientSSLCertificatesConfiguration();
    }

    private static void setClientSslCertificatesConfiguration(CharlesConfiguration config, ClientSSLCertificatesConfiguration sslc) {
        config.setClientSSLCertificatesConfiguration(sslc);
    }

    /**
     * Empty: a caller that runs applyChanges after writeToConfiguration gets no further action
     * from this setting.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        return config.getClientSSLCertificatesConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        // Throws ClassCastException if updated is another Configuration subtype; null passes the
        // cast unchanged.
        config.setClientSSLCertificatesConfiguration((ClientSSLCertificatesConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        // Reads only the export and leaves the live configuration untouched.
        return export.getClientSSLCertificatesConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        export.setClientSSLCertificatesConfiguration((ClientSSLCertificatesConfiguration) updated);
    }
}
