package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One match of a search, a leaf of the results tree.
 */
@Getter
@RequiredArgsConstructor
public class ModelNodeHit extends ModelNode
{
	private final Transaction transaction;
	/** One bit of the searchIn mask of FindOptions. */
	private final int where;
	/** The match in the text of the transaction's Request or Response tab. */
	private final int offset;
	private final int length;
	private final String text;

	@Override
	public String toString()
	{
		return text;
	}
}
