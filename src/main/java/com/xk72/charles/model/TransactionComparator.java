package com.xk72.charles.model;

import java.util.Comparator;

/**
 * Orders transactions by start time; those not started come last.
 */
public class TransactionComparator implements Comparator<Transaction>
{
	private static final Comparator<Transaction> BY_START = Comparator.comparing(Transaction::getStartTime, Comparator.nullsLast(Comparator.naturalOrder()));

	@Override
	public int compare(Transaction a, Transaction b)
	{
		return BY_START.compare(a, b);
	}
}
