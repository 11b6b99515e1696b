/*
 * Closes the dialog when its button is pressed, by disposing the dialog the listener was built
 * with.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonListener implements ActionListener
{
	private final AdvancedFindDialog dialog;

	CancelButtonListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		dialog.dispose();
	}
}
