package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a transaction by its method and URL, with its status when it did not complete.
 */
public class SessionTreeCellRenderer extends DefaultTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		String text = String.valueOf(value);
		if(value instanceof Transaction)
		{
			Transaction t = (Transaction) value;
			text = t.getMethod() + " " + t + (t.getStatus() != Transaction.Status.COMPLETE ? " (" + Transaction.statusName(t.getStatus()) + ")" : "");
		}
		return super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
	}
}
