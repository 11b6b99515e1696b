package com.xk72.proxy;

import java.io.IOException;

/**
 * The remote end of a client connection, kept across requests while it can be reused.
 */
public interface ProxyConnection
{
	void close() throws IOException;
}
