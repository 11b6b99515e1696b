/*
 * When a past search is selected in the input's list, its saved options are applied to the dialog
 * again. Deselection events and plain typed text are ignored.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Choosing a past search brings back its options.
 */
class InputItemListener implements ItemListener
{
	private final AdvancedFindDialog dialog;

	InputItemListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void itemStateChanged(final ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof HistoryItem)
		{
			dialog.applyOptions(((HistoryItem)e.getItem()).getOptions());
		}
	}
}
