package com.xk72.charles.gui.find;

/**
 * A past search in the input's list, shown with its number of hits.
 */
class HistoryItem
{
	private final FindOptions options;
	private final int count;

	HistoryItem(final FindOptions options, final int count)
	{
		this.options = options;
		this.count = count;
	}

	FindOptions getOptions()
	{
		return options;
	}

	String getText()
	{
		return options.getText();
	}

	@Override
	public String toString()
	{
		return getText() + " (" + count + " results)";
	}
}
