/*
 * Bundles every section of the settings into one bean that java.beans XMLEncoder writes to a file
 * and XMLDecoder reads back. A missing file yields the defaults, and an unreadable one surfaces as
 * an IOException.
 */
package com.xk72.charles.config;

import lombok.Data;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The whole configuration, one bean per section, saved as XML.
 */
@Data
public class CharlesConfiguration
{
	/**
	 * Each section starts at its defaults, so a file lacking one still leaves a usable object.
	 */
	private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
	private AccessControlConfiguration accessControlConfiguration = new AccessControlConfiguration();
	private ExternalProxyConfiguration externalProxyConfiguration = new ExternalProxyConfiguration();
	private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
	private FocusConfiguration focusConfiguration = new FocusConfiguration();
	private RecordingConfiguration recordingConfiguration = new RecordingConfiguration();
	private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
	private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
	private GistIntegrationConfiguration gistIntegrationConfiguration = new GistIntegrationConfiguration();
	private ProtobufConfiguration protobufConfiguration = new ProtobufConfiguration();
	private StartupConfiguration startupConfiguration = new StartupConfiguration();

	/**
	 * Reads the configuration from the file; a missing file gives the defaults.
	 */
	public static CharlesConfiguration load(File file) throws IOException
	{
		// A null file is treated like a missing one.
		if(file == null || !file.exists())
			return new CharlesConfiguration();
		try(XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file))))
		{
			// If the file's first object is another type, the cast throws ClassCastException; like
			// the decoder's own runtime errors, it becomes an IOException below.
			return (CharlesConfiguration) decoder.readObject();
		}
		catch(RuntimeException e)
		{
			throw new IOException("Cannot read the configuration " + file + ": " + e, e);
		}
	}

	public void save(File file) throws IOException
	{
		// XMLEncoder writes the properties through the getters Lombok's @Data generates, and
		// closing the encoder flushes the XML.
		try(XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file))))
		{
			encoder.writeObject(this);
		}
	}
}
