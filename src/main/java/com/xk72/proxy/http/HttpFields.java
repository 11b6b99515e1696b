package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP message header: the request or status line and the fields.
 */
public class HttpFields extends Fields
{
	private String firstLine;

	public String getFirstLine()
	{
		return firstLine;
	}

	public void setFirstLine(String firstLine)
	{
		this.firstLine = firstLine;
	}

	/**
	 * Reads one header block, up to and including its blank line.
	 *
	 * @throws EOFException when the stream ends before the block does
	 */
	public void read(InputStream in) throws IOException
	{
		firstLine = readLine(in);
		if(firstLine == null)
			throw new EOFException("No header");
		String line;
		while((line = readLine(in)) != null && line.length() > 0)
		{
			int i = line.indexOf(':');
			if(i > 0)
				add(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		if(line == null)
			throw new EOFException("Header ended early");
	}

	public void write(OutputStream out) throws IOException
	{
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for(int i = 0; i < size(); i++)
			sb.append(getName(i)).append(": ").append(getValue(i)).append("\r\n");
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	public RequestLine parseRequestFirstLine() throws ProxyException
	{
		String[] parts = firstLine == null ? new String[0] : firstLine.trim().split(" +");
		if(parts.length != 3)
			throw new ProxyException("Invalid request line \"" + firstLine + "\"");
		return new RequestLine(parts[0], parts[1], parts[2]);
	}

	/**
	 * The status of a response header, or -1 when there is none.
	 */
	public int getResponseStatus()
	{
		String[] parts = firstLine == null ? new String[0] : firstLine.trim().split(" +");
		try
		{
			return parts.length > 1 && parts[0].startsWith("HTTP/") ? Integer.parseInt(parts[1]) : -1;
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Reads a line ended by LF or CRLF, without the ending; null at the end of the stream.
	 */
	public static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while((c = in.read()) != -1 && c != '\n')
			sb.append((char) c);
		if(c == -1 && sb.length() == 0)
			return null;
		int end = sb.length();
		return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
	}
}
