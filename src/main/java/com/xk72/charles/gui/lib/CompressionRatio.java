package com.xk72.charles.gui.lib;

import java.text.NumberFormat;

/**
 * Formats counts, and the saving that a content encoding gives as a percentage.
 */
public class CompressionRatio
{
	private static final CompressionRatio instance = new CompressionRatio();

	private final NumberFormat count = NumberFormat.getIntegerInstance();
	private final NumberFormat percent = NumberFormat.getPercentInstance();

	public static CompressionRatio getInstance()
	{
		return instance;
	}

	public synchronized String format(long number)
	{
		return count.format(number);
	}

	/**
	 * The saving of the encoded size against the decoded one: 250 bytes decoded to 1000 gives
	 * "75%". Empty when the decoded size is unknown.
	 */
	public synchronized String formatRatio(long size, long decodedSize)
	{
		return decodedSize > 0 ? percent.format(1.0 - (double) size / decodedSize) : "";
	}
}
