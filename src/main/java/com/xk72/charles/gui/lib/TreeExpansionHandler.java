/*
 * When a node expands, scrolls its last child into view and then the node itself. As many children
 * as fit then show below a node that stays on screen.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Scrolls an expanded node's children into view, keeping the node itself visible.
 */
public class TreeExpansionHandler implements TreeExpansionListener
{
	@Override
	public void treeExpanded(TreeExpansionEvent event)
	{
		JTree tree = (JTree) event.getSource();
		TreePath path = event.getPath();
		TreeModel model = tree.getModel();
		int count = model.getChildCount(path.getLastPathComponent());
		// A childless node skips the first scroll. The second scroll runs last, so it wins when
		// the children overflow the view.
		if(count > 0)
			tree.scrollPathToVisible(path.pathByAddingChild(model.getChild(path.getLastPathComponent(), count - 1)));
		tree.scrollPathToVisible(path);
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event)
	{
	}
}
