package com.xk72.charles.model;

/**
 * The recorded session: its children are the transactions, in arrival order.
 */
public class Session extends ModelNode
{
	@Override
	public String toString()
	{
		return "Session";
	}
}
