package com.xk72.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
	 * A copy of the list and of the beans in it, made by writing them as XML and reading them back,
	 * so that changes to the copy leave the original alone.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> copyList(List<T> values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(XMLEncoder encoder = new XMLEncoder(out))
		{
			encoder.writeObject(toList(values));
		}
		try(XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray())))
		{
			return (List<T>) decoder.readObject();
		}
	}

	/**
	 * True when both are null or equal.
	 */
	public static boolean equal(Object a, Object b)
	{
		return Objects.equals(a, b);
	}
}
