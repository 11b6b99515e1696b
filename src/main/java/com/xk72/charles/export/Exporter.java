/*
 * Base for exporters that write a Session to a stream. Subclasses supply writeSession, the
 * extension and the description, and exportToFile closes the file in a finally block even when
 * writing throws.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Exporter {
	public void exportToFile(Session session, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			writeSession(session, fos);
		} finally {
			fos.close();
		}
	}

	public abstract void writeSession(Session session, OutputStream outputStream) throws IOException;

	public abstract String getExtension();

	public abstract String getDescription();

	/**
	 * Quoted parts are literal, giving "charles" plus the current year, month, day, hour and
	 * minute, then "." and the extension.
	 */
	public String getDefaultFileName() {
		return new SimpleDateFormat("'charles'yyyyMMddHHmm'." + getExtension() + "'").format(new Date());
	}
}
