/*
 * Makes the server-side SSLContexts that answer clients in place of a remote host. createContext
 * looks the host up in the SSLManager's shared map. On a miss it mints a context whose certificate
 * copies the server certificate's subject and alternative names and is signed by the manager's
 * root. createRoot makes the self-signed root, and all host certificates share one key pair made
 * on first use.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.SSLManager;
import com.xk72.charles.lib.KeyStoreInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

/**
 * Server-side SSL contexts for SSL proxying: each presents a certificate made for the host and
 * signed by the root certificate.
 */
public class SSLContextFactory {
    /**
     * Validity is counted in these: it starts one DAY before now and ends 3650 days (root) or 365
     * days (host) after.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /** One key pair serves every host's certificate. */
    private static KeyPair hostKeys;

    /**
     * The host's certificate takes the subject and alternative names of the server's certificate,
     * or dnsName when the server's certificate has none. Kept per host until the SSLManager resets.
     */
    @SneakyThrows
    public static SSLContext createContext(X509Certificate serverCertificate, String dnsName) {
        SSLManager manager = CharlesContext.getInstance().getSSLManager();
        // Holding the manager's lock makes the check and the put one step, so two threads asking
        // for a new host cannot both mint.
        synchronized (manager) {
            Map<String, SSLContext> contexts = manager.getContexts();
            // The key is dnsName alone, so a later call for the same name gets the cached context
            // even with a different serverCertificate.
            if (!contexts.containsKey(dnsName)) {
                contexts.put(dnsName, mint(manager.getRoot(), serverCertificate, dnsName));
            }
            return contexts.get(dnsName);
        }
    }

    public static SSLContext createDefaultContext(String dnsName) {
        // With no server certificate, the subject is CN=dnsName and dnsName is the only
        // alternative name.
        return createContext(null, dnsName);
    }

    public static KeyStoreInfo createRoot() throws GeneralSecurityException {
        KeyPair pair = generateKeyPair();
        // The CN ends with today's date as year-month-day. A null root makes it self-signed, with
        // CA constraints and a ten-year span.
        X509Certificate certificate = sign(new X500Name("CN=Debugging Proxy Root Certificate " + String.format("%tF", new Date())), pair, null, null);
        return new KeyStoreInfo(certificate, pair.getPrivate(), new Certificate[] { certificate });
    }

    private static SSLContext mint(KeyStoreInfo root, X509Certificate serverCertificate, String dnsName) throws GeneralSecurityException, IOException {
        X500Name subject = new X500Name("CN=" + dnsName);
        GeneralNames names = dnsName == null ? null : new GeneralNames(new GeneralName(IPAddress.isValid(dnsName) ? GeneralName.iPAddress : GeneralName.dNSName, dnsName));
        if (serverCertificate != null) {
            // The server's subject replaces CN=dnsName. Its alternative names replace the dnsName
            // entry only when that extension is present.
            subject = X500Name.getInstance(serverCertificate.getSubjectX500Principal().getEncoded());
            byte[] altNames = serverCertificate.getExtensionValue(Extension.subjectAlternativeName.getId());
            if (altNames != null) {
                // getExtensionValue returns the DER octet string wrapping the extension, and
                // parseExtensionValue unwraps it before GeneralNames reads it.
                names = GeneralNames.getInstance(JcaX509ExtensionUtils.parseExtensionValue(altNames));
            }
        }
        // This class lock, taken inside the manager lock that createContext holds, guards the
        // one-time key generation.
        synchronized (SSLContextFactory.class) {
            if (hostKeys == null) {
                hostKeys = generateKeyPair();
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null) makes an empty in-memory keystore, which must happen before entries can be
        // set.
        ks.load(null);
        // The chain runs from the host certificate to the root. The entry and the key manager both
        // use an empty password.
        ks.setKeyEntry("host", hostKeys.getPrivate(), new char[0], new Certificate[] { sign(subject, hostKeys, root, names), root.getCertificate() });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(ks, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the platform defaults, since the context
        // only presents this key.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Signs with the root's key, or makes a self-signed root when root is null.
     */
    @SneakyThrows
    private static X509Certificate sign(X500Name subject, KeyPair pair, KeyStoreInfo root, GeneralNames names) {
        // Without a root the certificate is self-signed: the issuer is the subject and the pair's
        // own private key signs.
        X500Name issuer = root == null ? subject : X500Name.getInstance(root.getCertificate().getSubjectX500Principal().getEncoded());
        PrivateKey signer = root == null ? pair.getPrivate() : root.getKey();
        long now = System.currentTimeMillis();
        // The serial is a random non-negative value of up to 64 bits. For example, a host
        // certificate minted now is valid from yesterday until 365 days ahead.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + (root == null ? 3650 : 365) * DAY), subject, pair.getPublic());
        if (root == null) {
            // Only the root gets CA basic constraints and the certificate and CRL signing key
            // usage. Host certificates get only their alternative names, and none when names is
            // null.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else if (names != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, names);
        }
        // The digest is always SHA-256. An EC signer key yields ECDSA and any other key yields
        // RSA.
        String algorithm = "SHA256with" + (signer.getAlgorithm().equals("EC") ? "ECDSA" : "RSA");
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(signer)));
    }

    private static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA is used for both the root and the shared host pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
