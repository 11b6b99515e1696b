package com.xk72.charles.model;

import java.util.EventListener;

/**
 * Told of changes anywhere below the node it listens to.
 */
public interface ModelDescendantListener extends EventListener
{
	void modelDescendantAdded(ModelEvent event);

	void modelDescendantRemoved(ModelEvent event);

	void modelDescendantChanged(ModelEvent event);
}
