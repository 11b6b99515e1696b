/*
 * Tells callers whether the running Java can create a TLS SSLContext, so they can check before
 * using SSL.
 */
package com.xk72.proxy.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SSLSupport {
    /**
     * True when this Java offers TLS.
     */
    public static boolean isAvailable() {
        try {
            SSLContext.getInstance("TLS");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
