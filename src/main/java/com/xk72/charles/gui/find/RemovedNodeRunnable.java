package com.xk72.charles.gui.find;

import com.xk72.charles.gui.lib.CompressionRatio;
import com.xk72.charles.model.ModelNode;

/**
 * Takes the hits of a node removed from the session out of the results.
 */
class RemovedNodeRunnable implements Runnable
{
	private final AdvancedFindDialog dialog;
	private final ModelNode parent;
	private final ModelNode child;

	RemovedNodeRunnable(final AdvancedFindDialog dialog, final ModelNode parent, final ModelNode child)
	{
		this.dialog = dialog;
		this.parent = parent;
		this.child = child;
	}

	@Override
	public void run()
	{
		if (dialog.hitsTreeModel.remove(parent, child))
		{
			dialog.statusLabel.setText("Displaying " + CompressionRatio.getInstance().format(dialog.hitsTreeModel.getHitCount()) + " results");
		}
	}
}
