package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A view of one session inside the main window.
 */
public abstract class AbstractSessionFrame extends JPanel
{
	protected AbstractSessionFrame(LayoutManager layout)
	{
		super(layout);
	}

	public abstract Session getSession();

	/**
	 * The selected node of the session, or the session itself when nothing is selected.
	 */
	public abstract ModelNode getSelectedModelNode();

	/**
	 * Selects the hit's transaction and highlights the match in its details.
	 */
	public abstract void select(ModelNodeHit hit);
}
