/*
 * Opens the hit selected in the results tree. It shows the main frame, brings the dialog's session
 * frame to the front within it, and has that session frame select the hit.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Shows the selected hit in the session frame and brings the main window forward.
 */
class OpenAction extends AbstractAction
{
	private final AdvancedFindDialog dialog;
	private final CharlesFrame owner;

	OpenAction(final AdvancedFindDialog dialog, final CharlesFrame owner)
	{
		super("Open");
		this.dialog = dialog;
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final TreePath path = dialog.tree.getSelectionPath();
		// Only a hit can be opened; a selected transaction row, or no selection at all, does
		// nothing.
		if (path != null && path.getLastPathComponent() instanceof ModelNodeHit)
		{
			owner.setVisible(true);
			owner.bringToFront(dialog.sessionFrame);
			dialog.sessionFrame.select((ModelNodeHit)path.getLastPathComponent());
		}
	}
}
