/*
 * Keeps a tree of nodes with parent links and two listener lists, and reports child additions and
 * removals. The child list changes under the node's own lock, but listeners are called after that
 * lock is released, on the caller's thread, this node's model listeners first and then each
 * ancestor's descendant listeners, nearest first.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the session model. A change to the children is told to this node's model listeners
 * and, as a descendant event, to the descendant listeners of this node and of every ancestor.
 */
public class ModelNode
{
	private ModelNode parent;
	private final List<ModelNode> children = new ArrayList<ModelNode>();
	/**
	 * Copy-on-write, so a listener can be added while an event is being delivered without
	 * disturbing the loop.
	 */
	private final List<ModelListener> modelListeners = new CopyOnWriteArrayList<ModelListener>();
	private final List<ModelDescendantListener> descendantListeners = new CopyOnWriteArrayList<ModelDescendantListener>();

	public ModelNode getParent()
	{
		return parent;
	}

	public synchronized List<ModelNode> getChildren()
	{
		// A copy, so callers can iterate it while children are added or removed.
		return new ArrayList<ModelNode>(children);
	}

	public synchronized int getChildCount()
	{
		return children.size();
	}

	public synchronized ModelNode getChildAt(int i)
	{
		return children.get(i);
	}

	public synchronized int getIndex(ModelNode child)
	{
		return children.indexOf(child);
	}

	public void addChild(ModelNode child)
	{
		synchronized(this)
		{
			child.parent = this;
			children.add(child);
		}
		// Built and sent outside the synchronized block, so listeners run without this node's lock
		// held.
		ModelEvent event = new ModelEvent(this, child);
		for(ModelListener l : modelListeners)
			l.modelChildAdded(event);
		for(ModelNode n = this; n != null; n = n.parent)
			for(ModelDescendantListener l : n.descendantListeners)
				l.modelDescendantAdded(event);
	}

	public void removeChild(ModelNode child)
	{
		synchronized(this)
		{
			// A child not held here is a no-op: its parent stays as it was and no event is sent.
			if(!children.remove(child))
				return;
			child.parent = null;
		}
		ModelEvent event = new ModelEvent(this, child);
		for(ModelListener l : modelListeners)
			l.modelChildRemoved(event);
		for(ModelNode n = this; n != null; n = n.parent)
			for(ModelDescendantListener l : n.descendantListeners)
				l.modelDescendantRemoved(event);
	}

	public void removeAllChildren()
	{
		// Iterates a snapshot, because removeChild changes the live list.
		for(ModelNode child : getChildren())
			removeChild(child);
	}

	public void addModelListener(ModelListener l)
	{
		modelListeners.add(l);
	}

	public void addModelDescendantListener(ModelDescendantListener l)
	{
		descendantListeners.add(l);
	}
}
