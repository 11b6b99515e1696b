/*
 * Serves the search results to a JTree as two levels under the session root. The first level holds
 * the transactions that have hits, in the order of their first hit, and each transaction holds its
 * own hits. The transactions list and the hits map must always hold the same transactions. Adding
 * hits and clearing send one structure-changed event from the root. Removing sends a nodes-removed
 * event for the single row that went.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The results of a search: the session as root, then each transaction with hits, then its hits.
 */
class HitsTreeModel implements TreeModel
{
	private final Session session;
	/**
	 * Keys of hits in display order; every entry here has a list in hits that is not empty.
	 */
	private final List<ModelNode> transactions = new ArrayList<ModelNode>();
	private final Map<ModelNode, List<ModelNodeHit>> hits = new HashMap<ModelNode, List<ModelNodeHit>>();
	private final EventListenerList listeners = new EventListenerList();

	HitsTreeModel(final Session session)
	{
		this.session = session;
	}

	private List<? extends ModelNode> children(final Object parent)
	{
		// Returns null for a hit or for any node the model does not hold; the callers below treat
		// null as having no children.
		return parent == session ? transactions : hits.get(parent);
	}

	@Override
	public Object getRoot()
	{
		return session;
	}

	@Override
	public Object getChild(final Object parent, final int index)
	{
		return children(parent).get(index);
	}

	@Override
	public int getChildCount(final Object parent)
	{
		// A null list counts as zero children, so hits and unknown nodes show as empty.
		return children(parent) == null ? 0 : children(parent).size();
	}

	@Override
	public boolean isLeaf(final Object node)
	{
		return node instanceof ModelNodeHit;
	}

	@Override
	public int getIndexOfChild(final Object parent, final Object child)
	{
		return children(parent) == null ? -1 : children(parent).indexOf(child);
	}

	@Override
	public void valueForPathChanged(final TreePath path, final Object newValue)
	{}

	@Override
	public void addTreeModelListener(final TreeModelListener l)
	{
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(final TreeModelListener l)
	{
		listeners.remove(TreeModelListener.class, l);
	}

	void clear()
	{
		transactions.clear();
		hits.clear();
		// A structure change from the root makes the tree reload everything, now empty.
		fire(new TreeModelEvent(this, new Object[] { session }), false);
	}

	void add(final List<ModelNodeHit> found)
	{
		for (final ModelNodeHit hit : found)
		{
			// The first hit of a transaction adds that transaction to the end of the list. For
			// example, hits A1, B1, A2 give transactions [A, B], with A holding [A1, A2].
			if (!hits.containsKey(hit.getTransaction()))
			{
				transactions.add(hit.getTransaction());
				hits.put(hit.getTransaction(), new ArrayList<ModelNodeHit>());
			}
			hits.get(hit.getTransaction()).add(hit);
		}
		// A single event covers the whole batch instead of one event per hit.
		fire(new TreeModelEvent(this, new Object[] { session }), false);
	}

	/**
	 * Removes a hit, or a transaction with all its hits when parent is the root. False when the
	 * tree does not hold it.
	 */
	boolean remove(final ModelNode parent, final ModelNode child)
	{
		// With the root as parent, the child is itself the transaction to drop.
		final ModelNode transaction = parent == session ? child : parent;
		final List<ModelNodeHit> list = hits.get(transaction);
		// Returns false for a transaction the model does not hold, or for a hit missing from its
		// transaction's list.
		if (list == null || parent != session && !list.contains(child)) return false;
		// Removing the last hit also removes its transaction, so no transaction row is ever left
		// without hits.
		if (parent == session || list.size() == 1)
		{
			// The index is read before removal because the event must report the old position.
			final int index = transactions.indexOf(transaction);
			transactions.remove(index);
			hits.remove(transaction);
			fire(new TreeModelEvent(this, new Object[] { session }, new int[] { index }, new Object[] { transaction }), true);
		}
		else
		{
			final int index = list.indexOf(child);
			list.remove(index);
			fire(new TreeModelEvent(this, new Object[] { session, transaction }, new int[] { index }, new Object[] { child }), true);
		}
		return true;
	}

	long getHitCount()
	{
		// Sums every transaction's list; returns 0 when the model is empty.
		long count = 0;
		for (final List<ModelNodeHit> list : hits.values())
		{
			count += list.size();
		}
		return count;
	}

	private void fire(final TreeModelEvent e, final boolean removed)
	{
		for (final TreeModelListener l : listeners.getListeners(TreeModelListener.class))
		{
			// Removal events report the exact rows; every other change asks the tree to rebuild
			// from the root.
			if (removed) l.treeNodesRemoved(e);
			else l.treeStructureChanged(e);
		}
	}
}
