package com.xk72.charles;

import com.xk72.charles.lib.KeyStoreInfo;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Reads the certificates and keys of PKCS#12 files. An empty password is tried first, then the
 * user is asked for one, the reason telling what the file is for; without a display nobody is
 * asked.
 */
public class PKCS12CertificateLoader
{
	private final CharlesContext ctx;
	/** The passwords that opened each file, so it is asked once. */
	private final Map<File, char[]> passwords = new ConcurrentHashMap<File, char[]>();

	public PKCS12CertificateLoader(CharlesContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * The entries holding a key, or null after telling the user why there are none.
	 */
	public Collection<KeyStoreInfo> loadCertificates(File file, String reason)
	{
		char[] password = passwords.getOrDefault(file, new char[0]);
		while(true)
		{
			try(InputStream in = new FileInputStream(file))
			{
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(in, password);
				List<KeyStoreInfo> entries = new ArrayList<KeyStoreInfo>();
				for(String alias : Collections.list(ks.aliases()))
					if(ks.isKeyEntry(alias))
						entries.add(new KeyStoreInfo((X509Certificate) ks.getCertificate(alias), (PrivateKey) ks.getKey(alias, password), ks.getCertificateChain(alias)));
				passwords.put(file, password);
				if(!entries.isEmpty())
					return entries;
				ctx.error(file + " holds no certificate with its private key.");
				return null;
			}
			catch(IOException | GeneralSecurityException e)
			{
				// A wrong password shows as an UnrecoverableKeyException inside
				if(!(e.getCause() instanceof UnrecoverableKeyException) || GraphicsEnvironment.isHeadless() || (password = askPassword(file, reason)) == null)
				{
					ctx.error("Cannot load " + file + " (" + reason + "): " + e.getMessage());
					return null;
				}
			}
		}
	}

	/**
	 * The first entry: the root certificate and its key, in a root certificate's file.
	 */
	public KeyStoreInfo loadCertificate(File file, String reason)
	{
		Collection<KeyStoreInfo> entries = loadCertificates(file, reason);
		return entries == null ? null : entries.iterator().next();
	}

	private static char[] askPassword(File file, String reason)
	{
		JPasswordField field = new JPasswordField(20);
		int answer = JOptionPane.showConfirmDialog(null, new Object[] { reason, "Password for " + file.getName() + ":", field }, "Password", JOptionPane.OK_CANCEL_OPTION);
		return answer == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}
}
