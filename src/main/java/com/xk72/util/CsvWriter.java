package com.xk72.util;

import java.io.PrintWriter;

/**
 * Writes rows of comma separated fields (RFC 4180): a field holding a comma, a quote or a line
 * break is quoted, its quotes doubled; null is an empty field.
 */
public class CsvWriter
{
	private final PrintWriter out;
	private boolean rowStarted;

	public CsvWriter(PrintWriter out)
	{
		this.out = out;
	}

	public void writeField(Object value)
	{
		String text = value != null ? value.toString() : "";
		if(rowStarted)
			out.print(',');
		rowStarted = true;
		if(text.indexOf(',') != -1 || text.indexOf('"') != -1 || text.indexOf('\n') != -1 || text.indexOf('\r') != -1)
			text = '"' + text.replace("\"", "\"\"") + '"';
		out.print(text);
	}

	public void writeEmpty()
	{
		writeField(null);
	}

	public void endRow()
	{
		out.print("\r\n");
		rowStarted = false;
	}

	public void flush()
	{
		out.flush();
	}
}
