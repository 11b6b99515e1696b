package com.xk72.charles.lib;

import lombok.Value;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A keystore entry: a certificate, its private key and its chain.
 */
@Value
public class KeyStoreInfo
{
	X509Certificate certificate;
	PrivateKey key;
	Certificate[] certificateChain;
}
