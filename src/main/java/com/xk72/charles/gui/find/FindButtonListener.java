/*
 * Starts a search when pressed: it asks the dialog to build search options, then hands them back
 * to the dialog's search.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FindButtonListener implements ActionListener
{
	private final AdvancedFindDialog dialog;

	FindButtonListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		dialog.search(dialog.buildOptions());
	}
}
