/*
 * Finds the client SSL certificates configured for an HTTPS host and port and adds them to a key
 * store. Both public methods run the same match of the location against the configured certificate
 * list and ignore entries without a certificate path. hasClientCertificate only reports whether
 * such an entry exists. loadClientCertificates loads each matching file through the shared
 * certificate loader and stores every loaded entry under the lowest unused numeric alias.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.PKCS12CertificateLoader;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.lib.KeyStoreInfo;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.http.HttpConstants;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;

public class ClientCertificates {
    /**
     * Returns true as soon as one matching entry has a certificate path, so loading nothing still
     * counts if the path exists.
     */
    public boolean hasClientCertificate(String host, int port) {
        ClientSSLCertificatesConfiguration cscc = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
        for (ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate : LocationMatcher.findMatches(new Location(HttpConstants.HTTPS, host, port), cscc.getCertificates())) {
            if (certificate.getCertificatePath() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checked exceptions from the key store stop the import partway, leaving entries already added
     * in place.
     */
    public void loadClientCertificates(String host, int port, KeyStore ks, char[] ksPassword) throws KeyStoreException {
        ClientSSLCertificatesConfiguration cscc = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
        for (ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate : LocationMatcher.findMatches(new Location(HttpConstants.HTTPS, host, port), cscc.getCertificates())) {
            if (certificate.getCertificatePath() != null) {
                importCertificates(certificate, host, port, ks, ksPassword);
            }
        }
    }


    /**
     * Returns false when the loader gives back null, in which case nothing is added.
     */
    private static boolean importCertificates(ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate, String host, int port, KeyStore ks, char[] ksPassword) throws KeyStoreException {
        PKCS12CertificateLoader loader = CharlesContext.getInstance().getSSLManager().getCertificateLoader();
        // The host and port appear only in the text passed to the loader.
        Collection<KeyStoreInfo> entries = loader.loadCertificates(new File(certificate.getCertificatePath()), "Attempting secure connection to " + host + ":" + port);
        if (entries == null) {
            return false;
        }

        for (KeyStoreInfo ksInfo : entries) {
            // Find the first free numeric alias
            int index = 1;
            // Aliases are scanned from 1 for every entry. For example, with "1" and "2" already
            // taken, the next entry goes to "3", and the one after that to "4".
            while (ks.containsAlias("" + index)) {
                index++;
            }
            String alias = "" + index;
            ks.setCertificateEntry(alias, ksInfo.getCertificate());
            // The key is protected with the same password the caller uses for the whole store.
            ks.setKeyEntry(alias, ksInfo.getKey(), ksPassword, ksInfo.getCertificateChain());
        }
        return true;
    }
}
