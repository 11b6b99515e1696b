/*
 * Turns mouse input on the results tree into actions. A double left click runs the action the tree
 * holds under "open". A popup trigger over a row shows a menu whose Remove item acts on the
 * selection.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * A double click opens a hit; the popup menu removes the selected hits.
 */
class TreeMouseListener extends MouseAdapter
{
	final AdvancedFindDialog dialog;

	TreeMouseListener(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void mouseClicked(final MouseEvent e)
	{
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
		{
			dialog.tree.getActionMap().get("open").actionPerformed(new ActionEvent(dialog.tree, ActionEvent.ACTION_PERFORMED, "open"));
		}
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		// Both press and release are checked, since platforms differ on which one is the popup
		// trigger.
		popup(e);
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		popup(e);
	}

	private void popup(final MouseEvent e)
	{
		final TreePath path = dialog.tree.getPathForLocation(e.getX(), e.getY());
		if (!e.isPopupTrigger() || path == null) return;
		// Clicking an unselected row selects only that row; clicking a selected row keeps the
		// whole selection for the menu.
		if (!dialog.tree.isPathSelected(path)) dialog.tree.setSelectionPath(path);
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new RemoveSelectedHitsAction(this, "Remove"));
		menu.show(dialog.tree, e.getX(), e.getY());
	}
}
