/*
 * Moves to the next hit when pressed, by calling the dialog's findNext.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextButtonListener implements ActionListener
{
	private final AdvancedFindDialog dialog;

	NextButtonListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		dialog.findNext();
	}
}
