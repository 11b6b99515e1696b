/*
 * Keeps the dialog in the same place relative to the main window. Each move of the window shifts
 * the dialog by the same distance.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Moves the dialog by as much as the main window moves.
 */
class OwnerComponentListener extends ComponentAdapter
{
	private final AdvancedFindDialog dialog;
	private Point last = CharlesFrame.getFrame().getLocation();

	OwnerComponentListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void componentMoved(final ComponentEvent e)
	{
		final Point p = e.getComponent().getLocation();
		// For example, a window moving from (100,50) to (130,40) moves the dialog by (30,-10).
		dialog.setLocation(dialog.getX() + p.x - last.x, dialog.getY() + p.y - last.y);
		// Stored so the next move is measured from this position.
		last = p;
	}
}
