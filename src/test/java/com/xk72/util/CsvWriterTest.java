/*
 * Checks that CsvWriter quotes fields holding commas, quotes or line breaks, leaves other values
 * bare, and ends a row with CRLF.
 */
package com.xk72.util;

import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CsvWriterTest
{
	@Test
	void quotesCommasQuotesAndLineBreaks()
	{
		StringWriter s = new StringWriter();
		CsvWriter w = new CsvWriter(new PrintWriter(s));
		for(Object v : new Object[] { "a,b", "say \"hi\"", "x\ny", null, 3, "plain" })
			w.writeField(v);
		w.endRow();
		w.flush();
		// Inner quotes are doubled inside the quoted field, and the null yields an empty field
		// between two commas.
		assertEquals("\"a,b\",\"say \"\"hi\"\"\",\"x\ny\",,3,plain\r\n", s.toString());
	}
}
