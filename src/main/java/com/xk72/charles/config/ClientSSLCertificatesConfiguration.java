package com.xk72.charles.config;

import com.xk72.net.LocationMapping;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Client certificates to present to the servers matching each location.
 */
@Data
public class ClientSSLCertificatesConfiguration implements Configuration
{
	private List<ClientSSLCertificate> certificates = new ArrayList<ClientSSLCertificate>();

	/**
	 * A PKCS#12 file holding a client certificate and its key.
	 */
	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class ClientSSLCertificate extends LocationMapping
	{
		private String certificatePath;
	}
}
