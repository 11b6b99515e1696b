package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change in the model: the source is the node whose children changed, the subject the child
 * that was added, removed or changed.
 */
public class ModelEvent extends EventObject
{
	private final ModelNode subject;

	public ModelEvent(ModelNode source, ModelNode subject)
	{
		super(source);
		this.subject = subject;
	}

	public ModelNode getSubject()
	{
		return subject;
	}
}
