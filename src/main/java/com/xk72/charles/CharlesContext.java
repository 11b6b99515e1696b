package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.Session;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * The application's shared parts: its configuration and the file it lives in, the texts, and the
 * managers of the proxy.
 */
public class CharlesContext
{
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.CharlesContext");
	private static CharlesContext instance;

	private final CharlesConfiguration configuration;
	private final File configurationFile;
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.strings");
	private final ProxyManager proxyManager = new ProxyManager(this);
	private final HostFocusManager hostFocusManager = new HostFocusManager();
	private final SSLManager sslManager = new SSLManager(this);
	private final Session session = new Session();

	/**
	 * Becomes the shared instance.
	 */
	public CharlesContext(CharlesConfiguration configuration, File configurationFile)
	{
		this.configuration = configuration;
		this.configurationFile = configurationFile;
		synchronized(CharlesContext.class)
		{
			instance = this;
		}
	}

	/**
	 * The shared instance; one with the default configuration and no file when none was created.
	 */
	public static synchronized CharlesContext getInstance()
	{
		if(instance == null)
			new CharlesContext(new CharlesConfiguration(), null);
		return instance;
	}

	/**
	 * The file named by the system property "config", else a dot-file in the user's home.
	 */
	public static File getDefaultConfigurationFile()
	{
		String path = System.getProperty("config");
		return path != null ? new File(path) : new File(System.getProperty("user.home"), ".xk72-proxy.xml");
	}

	public CharlesConfiguration getConfiguration()
	{
		return configuration;
	}

	public File getConfigurationFile()
	{
		return configurationFile;
	}

	public void saveConfiguration()
	{
		if(configurationFile == null)
			return;
		try
		{
			configuration.save(configurationFile);
		}
		catch(IOException e)
		{
			error("Cannot save the configuration: " + e.getMessage());
		}
	}

	public ProxyManager getProxyManager()
	{
		return proxyManager;
	}

	public HostFocusManager getHostFocusManager()
	{
		return hostFocusManager;
	}

	public SSLManager getSSLManager()
	{
		return sslManager;
	}

	/**
	 * The session the proxy records into.
	 */
	public Session getSession()
	{
		return session;
	}

	public ResourceBundle getBundle()
	{
		return bundle;
	}

	/**
	 * Tells the user of an error; without a display it is logged.
	 */
	public void error(String message)
	{
		LOG.log(Level.WARNING, message);
		if(!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
