/*
 * Presents a session's node hierarchy as a Swing TreeModel with the session as its root. By
 * registering as the session's descendant listener, it turns additions into single-child insert
 * events and removals into a structure change of the parent. Changes to existing nodes are not
 * reported, and edits made through the tree are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The session as a tree; changes to the session arrive on the Swing thread.
 */
class SessionTreeModel implements TreeModel, ModelDescendantListener
{
	private final Session session;
	private final EventListenerList listeners = new EventListenerList();

	SessionTreeModel(Session session)
	{
		this.session = session;
		session.addModelDescendantListener(this);
	}

	@Override
	public Object getRoot()
	{
		return session;
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		return ((ModelNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent)
	{
		return ((ModelNode) parent).getChildCount();
	}

	@Override
	public boolean isLeaf(Object node)
	{
		// The root is never a leaf, so an empty session still shows as an expandable node rather
		// than a leaf.
		return node != session && ((ModelNode) node).getChildCount() == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		return ((ModelNode) parent).getIndex((ModelNode) child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		listeners.remove(TreeModelListener.class, l);
	}

	@Override
	public void modelDescendantAdded(ModelEvent event)
	{
		ModelNode parent = (ModelNode) event.getSource();
		// The index is looked up after the add, so the subject must already be among the parent's
		// children.
		TreeModelEvent e = new TreeModelEvent(this, path(parent), new int[] { parent.getIndex(event.getSubject()) }, new Object[] { event.getSubject() });
		for(TreeModelListener l : listeners.getListeners(TreeModelListener.class))
			l.treeNodesInserted(e);
	}

	/**
	 * The removed node's index is gone, so the whole parent is told to have changed.
	 */
	@Override
	public void modelDescendantRemoved(ModelEvent event)
	{
		TreeModelEvent e = new TreeModelEvent(this, path((ModelNode) event.getSource()));
		for(TreeModelListener l : listeners.getListeners(TreeModelListener.class))
			l.treeStructureChanged(e);
	}

	@Override
	public void modelDescendantChanged(ModelEvent event)
	{
	}

	/**
	 * Builds the path by walking parents up to the node that has none. For a transaction directly
	 * under the session, this gives [session, transaction].
	 */
	private static TreePath path(ModelNode node)
	{
		return node.getParent() == null ? new TreePath(node) : path(node.getParent()).pathByAddingChild(node);
	}
}
