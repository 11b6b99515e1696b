/*
 * Checks that the session tree renderer draws a transaction in bold only when its host is one of
 * the focused hosts, and that the host match ignores letter case.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;

import java.util.List;

import javax.swing.JTree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTreeCellRendererTest
{
	@Test
	void focusedHostsAreBold()
	{
		// The context is created with no configuration file and before the renderer, so the focus
		// list is in place when rendering.
		new CharlesContext(new CharlesConfiguration(), null).getHostFocusManager().setHosts(List.of("Focus.example"));
		SessionTreeCellRenderer renderer = new SessionTreeCellRenderer();
		JTree tree = new JTree();
		// Arguments mean not selected, not expanded, a leaf, row 0 and no focus; only the host
		// differs between the two calls.
		assertTrue(renderer.getTreeCellRendererComponent(tree, transaction("focus.example"), false, false, true, 0, false).getFont().isBold());
		assertFalse(renderer.getTreeCellRendererComponent(tree, transaction("other.example"), false, false, true, 0, false).getFont().isBold());
	}

	private static Transaction transaction(String host)
	{
		Transaction t = new Transaction();
		t.setHost(host);
		return t;
	}
}
