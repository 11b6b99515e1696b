package com.xk72.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of header fields. Names compare without regard to case; a name may repeat.
 */
public class Fields implements Cloneable
{
	protected ArrayList<String> names = new ArrayList<String>();
	protected ArrayList<String> values = new ArrayList<String>();

	public int size()
	{
		return names.size();
	}

	public String getName(int i)
	{
		return names.get(i);
	}

	public String getValue(int i)
	{
		return values.get(i);
	}

	/**
	 * The first value of the named field, or null.
	 */
	public String get(String name)
	{
		for(int i = 0; i < names.size(); i++)
			if(names.get(i).equalsIgnoreCase(name))
				return values.get(i);
		return null;
	}

	public List<String> getAll(String name)
	{
		List<String> result = new ArrayList<String>();
		for(int i = 0; i < names.size(); i++)
			if(names.get(i).equalsIgnoreCase(name))
				result.add(values.get(i));
		return result;
	}

	public void add(String name, String value)
	{
		names.add(name);
		values.add(value);
	}

	/**
	 * Replaces the first field of that name, or adds it, and drops any later ones.
	 */
	public void set(String name, String value)
	{
		int i = names.size();
		for(int j = 0; j < names.size(); j++)
			if(names.get(j).equalsIgnoreCase(name))
			{
				i = j;
				break;
			}
		remove(name);
		names.add(Math.min(i, names.size()), name);
		values.add(Math.min(i, values.size()), value);
	}

	public void remove(String name)
	{
		for(int i = names.size() - 1; i >= 0; i--)
			if(names.get(i).equalsIgnoreCase(name))
			{
				names.remove(i);
				values.remove(i);
			}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone()
	{
		try
		{
			Fields f = (Fields) super.clone();
			f.names = (ArrayList<String>) names.clone();
			f.values = (ArrayList<String>) values.clone();
			return f;
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
