/*
 * Appends the transaction children of each session given to one list, skipping other node types,
 * across any number of calls.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the transactions of sessions, in their order there.
 */
public class TransactionCollector
{
	private final List<Transaction> transactions = new ArrayList<Transaction>();

	public void addSession(Session session)
	{
		for(ModelNode node : session.getChildren())
			if(node instanceof Transaction)
				transactions.add((Transaction) node);
	}

	public List<Transaction> getTransactions()
	{
		// The live list, not a copy; later addSession calls grow it.
		return transactions;
	}
}
