/*
 * The dialog's path field is enabled while the item this listens to is selected, and disabled when
 * it is deselected.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ScopePathItemListener implements ItemListener
{
	private final AdvancedFindDialog dialog;

	ScopePathItemListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void itemStateChanged(final ItemEvent e)
	{
		dialog.path.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
	}
}
