package com.xk72.charles.gui.session.trees;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a transaction by its method and URL, with its status when it did not complete; those of
 * focused hosts in bold.
 */
public class SessionTreeCellRenderer extends DefaultTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		String text = String.valueOf(value);
		boolean focused = false;
		if(value instanceof Transaction)
		{
			Transaction t = (Transaction) value;
			text = t.getMethod() + " " + t + (t.getStatus() != Transaction.Status.COMPLETE ? " (" + Transaction.statusName(t.getStatus()) + ")" : "");
			focused = CharlesContext.getInstance().getHostFocusManager().isFocused(t.getHost());
		}
		Component c = super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
		// the tree's own font is a UIResource, which leaves the renderer following the tree's
		setFont(focused ? tree.getFont().deriveFont(Font.BOLD) : tree.getFont());
		return c;
	}
}
