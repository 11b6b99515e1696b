package com.xk72.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class ObjectEquality
{
	private ObjectEquality()
	{
	}

	/**
	 * A new list of the values, one that may be changed; null gives an empty list.
	 */
	public static <T> List<T> toList(Collection<? extends T> values)
	{
		return values == null ? new ArrayList<T>() : new ArrayList<T>(values);
	}

	/**
	 * True when both are null or equal.
	 */
	public static boolean equal(Object a, Object b)
	{
		return Objects.equals(a, b);
	}
}
