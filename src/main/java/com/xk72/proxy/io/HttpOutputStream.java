/*
 * Passes array writes to the wrapped stream in one call instead of FilterOutputStream's
 * byte-by-byte default. Strings are written one byte per char as ISO-8859-1.
 */
package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpOutputStream extends FilterOutputStream
{
	public HttpOutputStream(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void writeString(String s) throws IOException
	{
		write(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
