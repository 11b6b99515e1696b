package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A label that is enabled and disabled with the component it labels.
 */
public class EnableAwareJLabel extends JLabel
{
	public EnableAwareJLabel(String text, Component labelFor)
	{
		super(text);
		setLabelFor(labelFor);
		setEnabled(labelFor.isEnabled());
		labelFor.addPropertyChangeListener("enabled", e -> setEnabled(labelFor.isEnabled()));
	}
}
