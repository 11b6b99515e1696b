package com.xk72.charles.gui.find;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Edits the text of a history item; the item itself stays selected until the text changes.
 */
class HistoryComboBoxEditor extends BasicComboBoxEditor
{
	private Object item;

	HistoryComboBoxEditor(final AdvancedFindDialog dialog)
	{}

	@Override
	public void setItem(final Object item)
	{
		this.item = item;
		editor.setText(item instanceof HistoryItem ? ((HistoryItem)item).getText() : item == null ? "" : item.toString());
	}

	@Override
	public Object getItem()
	{
		final String text = editor.getText();
		return item instanceof HistoryItem && text.equals(((HistoryItem)item).getText()) ? item : text;
	}
}
