package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.Configuration;

/**
 * Links the client SSL certificates section between the live configuration and an import/export
 * bundle.
 */
final class ClientSslCertificatesSetting extends AbstractConfigurationSetting {

    /**
     * class1 should be ClientSSLCertificatesConfiguration.class: writeIfMatches tests against it,
     * then writeToExport casts to that type, so a mismatch throws ClassCastException.
     */
    ClientSslCertificatesSetting(String string, Class class1) {
        super(string, class1);
    }

    private static ClientSSLCertificatesConfiguration getClientSslCertificatesConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getClientSSLCertificatesConfiguration();
    }

    private static void setClientSslCertificatesConfiguration(ImportExportDialog.CharlesExport e, ClientSSLCertificatesConfiguration sslc) {
        e.setClientSSLCertificatesConfiguration(sslc);
    }

    private static ClientSSLCertificatesConfiguration getClientSslCertificatesConfiguration(CharlesConfiguration c) {
        return c.getClientSSLCertificatesConfiguration();
    }

    private static void setClientSslCertificatesConfiguration(CharlesConfiguration c, ClientSSLCertificatesConfiguration sslc) {
        c.setClientSSLCertificatesConfiguration(sslc);
    }

    /**
     * Does nothing; storing the configuration is this setting's only effect.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        return c.getClientSSLCertificatesConfiguration();
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        // A different Configuration subtype fails the cast; null passes through.
        c.setClientSSLCertificatesConfiguration((ClientSSLCertificatesConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getClientSSLCertificatesConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setClientSSLCertificatesConfiguration((ClientSSLCertificatesConfiguration) s);
    }
}
