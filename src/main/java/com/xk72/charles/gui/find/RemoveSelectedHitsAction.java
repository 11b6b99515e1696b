/*
 * Removes each hit selected in the find dialog's results tree from the HitsTreeModel, reached
 * through the owning TreeMouseListener, and refreshes the dialog's status count.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.lib.CompressionRatio;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class RemoveSelectedHitsAction extends AbstractAction
{
	final TreeMouseListener listener;

	RemoveSelectedHitsAction(final TreeMouseListener listener, final String text)
	{
		super(text);
		this.listener = listener;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		TreePath[] selectionPaths = listener.dialog.tree.getSelectionPaths();
		for (int i = 0, ilen = selectionPaths.length; i < ilen; i++)
		{
			TreePath path = selectionPaths[i];
			// The parent must exist, so each selected path has to lie below the hidden root.
			ModelNode parent = (ModelNode)path.getParentPath()
					.getLastPathComponent();
			ModelNode child = (ModelNode)path.getLastPathComponent();
			listener.dialog.hitsTreeModel.remove(parent, child);
			long total = listener.dialog.hitsTreeModel.getHitCount();
			// The status is rewritten after every removal, so the last write shows the final
			// count, formatted by CompressionRatio.
			listener.dialog.statusLabel.setText("Displaying " + CompressionRatio.getInstance()
					.format(total) + " results");
		}
	}
}
