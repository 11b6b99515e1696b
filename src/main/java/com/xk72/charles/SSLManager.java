package com.xk72.charles;

import com.xk72.charles.lib.KeyStoreInfo;
import com.xk72.proxy.ssl.SSLContextFactory;
import lombok.Getter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * The root certificate that signs the certificates made for SSL proxying, and the contexts made
 * with them, one per host, until reset.
 */
public class SSLManager
{
	private final CharlesContext ctx;
	@Getter
	private final PKCS12CertificateLoader certificateLoader;
	/** Guarded by this manager. */
	@Getter
	private final Map<String, SSLContext> contexts = new HashMap<String, SSLContext>();
	private KeyStoreInfo root;

	public SSLManager(CharlesContext ctx)
	{
		this.ctx = ctx;
		certificateLoader = new PKCS12CertificateLoader(ctx);
	}

	/**
	 * The root from ProxyConfiguration's SSLCACertificatePath when set, else the one generated on
	 * first use and kept beside the configuration file (in memory only when there is none).
	 */
	public synchronized KeyStoreInfo getRoot() throws IOException, GeneralSecurityException
	{
		if(root == null)
		{
			String path = ctx.getConfiguration().getProxyConfiguration().getSSLCACertificatePath();
			File config = ctx.getConfigurationFile();
			File file = path != null ? new File(path) : config == null ? null : new File(config.getAbsoluteFile().getParentFile(), ".xk72-proxy-root.p12");
			if(path != null || (file != null && file.exists()))
			{
				root = certificateLoader.loadCertificate(file, "SSL Root Certificate for SSL Proxying");
				if(root == null)
					throw new IOException("The root certificate " + file + " does not load");
			}
			else
			{
				KeyStoreInfo generated = SSLContextFactory.createRoot();
				if(file != null)
				{
					KeyStore ks = KeyStore.getInstance("PKCS12");
					ks.load(null);
					ks.setKeyEntry("root", generated.getKey(), new char[0], generated.getCertificateChain());
					try(OutputStream out = new FileOutputStream(file))
					{
						ks.store(out, new char[0]);
					}
				}
				root = generated;
			}
		}
		return root;
	}

	/**
	 * Drops the root and the contexts, so the next ones follow the configuration.
	 */
	public synchronized void reset()
	{
		root = null;
		contexts.clear();
	}
}
