/*
 * Writes the transactions gathered from a session as CSV, one header row followed by one row per
 * transaction. writeSession collects the transactions with a TransactionCollector, sorts them with
 * TransactionComparator, writes the 25 column titles, then passes each transaction to
 * writeTransactionRow. That method emits one field per title in the same order before ending the
 * row. Missing values become empty fields so later columns stay aligned. The date format and the
 * compression-ratio helper are instance fields shared by every row written.
 */
package com.xk72.charles.export;

import com.xk72.charles.gui.lib.CompressionRatio;
import com.xk72.charles.lib.HeaderDecoder;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.charles.model.TransactionTimings;
import com.xk72.util.CsvWriter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CsvExporter extends Exporter {
	// fields
	private static String extension = "csv";
	private static String description = "Comma Separated File";

	/**
	 * Day, abbreviated month, year and 24-hour time to the second, used for the four timestamp
	 * columns.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	private final CompressionRatio ratioCalculator = new CompressionRatio();

	@Override
	public final String getExtension() {
		return extension;
	}

	@Override
	public final String getDescription() {
		return description;
	}

	@Override
	public final void writeSession(Session session, OutputStream outputStream) {
		TransactionCollector collector = new TransactionCollector();
		collector.addSession(session);
		List<Transaction> transactions = collector.getTransactions();

		// Sorting the collected list in place fixes the row order before anything is written.
		Collections.sort(transactions, new TransactionComparator());

		// The writer is flushed at the end but not closed, so the caller keeps ownership of
		// outputStream; exportToFile closes it.
		CsvWriter csvWriter = new CsvWriter(new PrintWriter(outputStream));
		// These titles must stay in the same order as the fields in writeTransactionRow, so a new
		// column has to be added in both places.
		csvWriter.writeField("URL");
		csvWriter.writeField("Status");
		csvWriter.writeField("Response Code");
		csvWriter.writeField("Protocol");
		csvWriter.writeField("Method");
		csvWriter.writeField("Content-Type");
		csvWriter.writeField("Client Address");
		csvWriter.writeField("Remote Address");
		csvWriter.writeField("Exception");
		csvWriter.writeField("Request Start Time");
		csvWriter.writeField("Request End Time");
		csvWriter.writeField("Response Start Time");
		csvWriter.writeField("Response End Time");
		csvWriter.writeField("Duration (ms)");
		csvWriter.writeField("Request Duration (ms)");
		csvWriter.writeField("Response Duration (ms)");
		csvWriter.writeField("Latency (ms)");
		csvWriter.writeField("Speed (KB/s)");
		csvWriter.writeField("Response Speed (KB/s)");
		csvWriter.writeField("Request Header Size (bytes)");
		csvWriter.writeField("Request Body Size (bytes)");
		csvWriter.writeField("Response Header Size (bytes)");
		csvWriter.writeField("Response Body Size (bytes)");
		csvWriter.writeField("Request Compression");
		csvWriter.writeField("Response Compression");
		csvWriter.endRow();
		for (Transaction transaction : transactions) {
			writeTransactionRow(transaction, csvWriter);
		}

		csvWriter.flush();
	}

	private void writeTransactionRow(Transaction transaction, CsvWriter csvWriter) {
		csvWriter.writeField(transaction.toString());
		csvWriter.writeField(Transaction.statusName(transaction.getStatus()));
		csvWriter.writeField(transaction.getResponseStatus());
		csvWriter.writeField(transaction.getProtocol());
		csvWriter.writeField(transaction.getMethod());
		// Content-Type is looked up only when a response header exists; a missing header and a
		// header without Content-Type both give an empty cell.
		if (transaction.getResponseHeader() != null) {
			String contentType = HeaderDecoder.getContentType(transaction.getResponseHeader());
			if (contentType != null) {
				csvWriter.writeField(contentType);
			} else {
				csvWriter.writeEmpty();
			}
		} else {
			csvWriter.writeEmpty();
		}
		csvWriter.writeField(transaction.getClientAddress() != null ? transaction.getClientAddress().toString() : "");
		csvWriter.writeField(transaction.getRemoteAddress() != null ? transaction.getRemoteAddress().toString() : "");
		if (transaction.getException() != null) {
			csvWriter.writeField(transaction.getException().toString());
		} else {
			csvWriter.writeEmpty();
		}
		csvWriter.writeField(formatDate(transaction.getStartTime()));
		csvWriter.writeField(formatDate(transaction.getRequestCompleteTime()));
		csvWriter.writeField(formatDate(transaction.getResponseBeginTime()));
		csvWriter.writeField(formatDate(transaction.getEndTime()));
		// Duration and response duration are kept in locals because the speed columns below also
		// depend on them.
		Long duration = TransactionTimings.getDuration(transaction, null);
		csvWriter.writeField(duration);
		csvWriter.writeField(TransactionTimings.getRequestDuration(transaction, null));
		Long responseDuration = TransactionTimings.getResponseDuration(transaction, null);
		csvWriter.writeField(responseDuration);
		csvWriter.writeField(TransactionTimings.getLatency(transaction, null));
		// Speed is total bytes divided by seconds, then by 1024. For example, 2048 bytes over 500
		// ms gives 2048 / 0.5 / 1024 = 4.0 KB/s. The value is written only when a duration exists
		// and there is a response body.
		if (duration != null) {
			if (transaction.hasResponseBody()) {
				float speed = transaction.getTotalSize() / (duration / 1000f) / 1024f;
				csvWriter.writeField(speed);
			} else {
				csvWriter.writeEmpty();
			}
		} else {
			csvWriter.writeEmpty();
		}
		// Same formula as above, but using only the response size and the response duration.
		if (responseDuration != null) {
			if (transaction.hasResponseBody()) {
				float speed = transaction.getTotalResponseSize() / (responseDuration / 1000f) / 1024f;
				csvWriter.writeField(speed);
			} else {
				csvWriter.writeEmpty();
			}
		} else {
			csvWriter.writeEmpty();
		}
		if (transaction.getRequestHeader() != null) {
			csvWriter.writeField(transaction.getRequestHeaderSize());
		} else {
			csvWriter.writeEmpty();
		}
		if (transaction.hasRequestBody()) {
			csvWriter.writeField(transaction.getRequestSize());
		} else {
			csvWriter.writeEmpty();
		}
		if (transaction.getResponseHeader() != null) {
			csvWriter.writeField(transaction.getResponseHeaderSize());
		} else {
			csvWriter.writeEmpty();
		}
		if (transaction.hasResponseBody()) {
			csvWriter.writeField(transaction.getResponseSize());
		} else {
			csvWriter.writeEmpty();
		}
		// The compression cell compares the encoded size with the decoded size and is filled only
		// when the request declares a content encoding.
		if (transaction.getRequestContentEncoding() != null) {
			csvWriter.writeField(ratioCalculator.formatRatio(transaction.getRequestSize(), transaction.getDecodedRequestSize()));
		} else {
			csvWriter.writeEmpty();
		}
		if (transaction.getResponseContentEncoding() != null) {
			csvWriter.writeField(ratioCalculator.formatRatio(transaction.getResponseSize(), transaction.getDecodedResponseSize()));
		} else {
			csvWriter.writeEmpty();
		}
		csvWriter.endRow();
	}

	/**
	 * A missing time becomes null rather than text, so the cell written for it depends on how
	 * CsvWriter handles null.
	 */
	private Object formatDate(Date date) {
		return date != null ? dateFormat.format(date) : null;
	}
}
