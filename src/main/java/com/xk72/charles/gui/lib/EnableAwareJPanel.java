package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose enabled state is passed down to everything inside it.
 */
public class EnableAwareJPanel extends JPanel
{
	public EnableAwareJPanel(LayoutManager layout)
	{
		super(layout);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setChildrenEnabled(this, enabled);
	}

	private static void setChildrenEnabled(Container container, boolean enabled)
	{
		for(Component child : container.getComponents())
		{
			child.setEnabled(enabled);
			// an EnableAwareJPanel has passed it on itself
			if(child instanceof Container && !(child instanceof EnableAwareJPanel))
				setChildrenEnabled((Container) child, enabled);
		}
	}
}
