/*
 * Lets a proxy decide per CONNECT whether to intercept SSL, and tells it when handling ends.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionTracker;

public interface SslProxyListener {
    boolean shouldIntercept(ProxyEvent proxyEvent, ConnectionTracker connectionTracker);

    void afterIntercept(ProxyEvent proxyEvent);
}
