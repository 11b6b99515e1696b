package com.xk72.charles.model;

import java.util.EventListener;

/**
 * Told of changes to the direct children of the node it listens to.
 */
public interface ModelListener extends EventListener
{
	void modelChildAdded(ModelEvent event);

	void modelChildRemoved(ModelEvent event);

	void modelChanged(ModelEvent event);
}
