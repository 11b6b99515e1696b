/*
 * Takes the result of a search back to the dialog. It is called from the search thread, so every
 * change to the tree, labels, buttons and cursor is queued with invokeLater to run on the Swing
 * thread.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CompressionRatio;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Shows the end of a search in the dialog, on the Swing thread.
 */
class FindCallback implements SearchCallback
{
	private final AdvancedFindDialog dialog;

	FindCallback(final AdvancedFindDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void finished(final FindOptions options, final List<ModelNodeHit> hits, final String error)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.hitsTreeModel.add(hits);
				// The row count is read again on each pass, so rows revealed by expanding a
				// transaction are reached and expanded too.
				for (int i = 0; i < dialog.tree.getRowCount(); i++)
				{
					dialog.tree.expandRow(i);
				}
				dialog.tree.scrollRowToVisible(0);
				dialog.statusLabel.setText("Displaying " + CompressionRatio.getInstance().format(hits.size()) + " results");
				dialog.nextButton.setEnabled(!hits.isEmpty());
				dialog.previousButton.setEnabled(!hits.isEmpty());
				dialog.findButton.setEnabled(true);
				dialog.setCursor(null);
				// Only a search that succeeded is added to the history, along with its hit count.
				if (error != null) CharlesContext.getInstance().error(error);
				else dialog.addHistory(options, hits.size());
			}
		});
	}
}
