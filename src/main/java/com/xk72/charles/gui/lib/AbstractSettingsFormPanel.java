package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Component;

/**
 * A form that edits one object, such as a table row, in a dialog over its owner.
 */
public abstract class AbstractSettingsFormPanel<T> extends SettingsPanel
{
	private final Component owner;

	public AbstractSettingsFormPanel(String title, Component owner)
	{
		super(title);
		this.owner = owner;
	}

	public abstract void setValue(T value);

	public abstract T getValue();

	/**
	 * Shows the value in the dialog; true when OK saved the form into it.
	 */
	public boolean edit(T value)
	{
		setValue(value);
		return showDialog(owner);
	}
}
