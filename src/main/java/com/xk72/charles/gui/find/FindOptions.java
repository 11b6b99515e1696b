package com.xk72.charles.gui.find;

/**
 * Used as the identity of a history entry. equals and hashCode cover all seven fields, so the same
 * text with different checkboxes, scope or path makes a separate entry.
 */
public final class FindOptions
{
	private boolean caseSensitive;
	private boolean wholeWords;
	private boolean regEx;
	/**
	 * Bitmask of the places to search: request header 1, request body 2, response header 4,
	 * response body 8.
	 */
	private int searchIn;
	private String text;
	private Scope scope;
	private String path;

	/**
	 * @return the caseSensitive
	 */
	public final boolean getCaseSensitive()
	{
		return caseSensitive;
	}

	/**
	 * @param caseSensitive
	 *            the caseSensitive to set
	 */
	public final void setCaseSensitive(final boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	/**
	 * @return the regEx
	 */
	public final boolean getRegEx()
	{
		return regEx;
	}

	/**
	 * @param regEx
	 *            the regEx to set
	 */
	public final void setRegEx(final boolean regEx)
	{
		this.regEx = regEx;
	}

	/**
	 * @return the text
	 */
	public final String getText()
	{
		return text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public final void setText(final String text)
	{
		this.text = text;
	}

	/**
	 * @return the wholeWords
	 */
	public final boolean getWholeWords()
	{
		return wholeWords;
	}

	/**
	 * @param wholeWords
	 *            the wholeWords to set
	 */
	public final void setWholeWords(final boolean wholeWords)
	{
		this.wholeWords = wholeWords;
	}

	/**
	 * @return the searchIn
	 */
	public final int getSearchIn()
	{
		return searchIn;
	}

	/**
	 * @param searchIn
	 *            the searchIn to set
	 */
	public final void setSearchIn(final int searchIn)
	{
		this.searchIn = searchIn;
	}

	/**
	 * @return the scope
	 */
	public final Scope getScope()
	{
		return scope;
	}

	/**
	 * @param scope
	 *            the scope to set
	 */
	public final void setScope(final Scope scope)
	{
		this.scope = scope;
	}

	/**
	 * @return the path
	 */
	public final String getPath()
	{
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public final void setPath(final String path)
	{
		this.path = path;
	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (caseSensitive ? 1231 : 1237);
		result = prime * result + (regEx ? 1231 : 1237);
		result = prime * result + (wholeWords ? 1231 : 1237);
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + searchIn;
		return result;
	}

	@Override
	public final boolean equals(final Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (obj instanceof FindOptions)
		{
			FindOptions other = (FindOptions)obj;
			if (caseSensitive != other.caseSensitive) return false;
			if (regEx != other.regEx) return false;
			if (wholeWords != other.wholeWords) return false;
			// Scope is an enum, so identity comparison is enough. A null text or path equals only
			// another null.
			if (scope != other.scope) return false;
			if (searchIn != other.searchIn) return false;
			if (path == null)
			{
				if (other.path != null) return false;
			}
			else if (!path.equals(other.path)) return false;
			if (text == null)
			{
				if (other.text != null) return false;
			}
			else if (!text.equals(other.text)) return false;
			return true;
		}
		return false;
	}
}
