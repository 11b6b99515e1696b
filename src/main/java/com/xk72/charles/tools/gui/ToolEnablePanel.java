package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.LocationsTableHelper;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * The checkbox that switches a tool on; the parts of its form that only matter while the tool is
 * on are enabled with it.
 */
public class ToolEnablePanel
{
	private final JCheckBox enable;
	private final List<Component> dependents = new ArrayList<Component>();

	/**
	 * modes: the ways the tool can be switched on; this panel offers the one, on or off.
	 */
	public ToolEnablePanel(String toolName, int modes)
	{
		enable = new JCheckBox("Enable " + toolName);
		enable.addItemListener(e -> updateDependents());
	}

	public void addDependent(LocationsTableHelper dependent)
	{
		dependents.add(dependent.getComponent());
		updateDependents();
	}

	public Component getComponent()
	{
		return enable;
	}

	public boolean isToolEnabled()
	{
		return enable.isSelected();
	}

	public void setToolEnabled(boolean enabled)
	{
		enable.setSelected(enabled);
		updateDependents();
	}

	protected void updateDependents()
	{
		for(Component dependent : dependents)
			dependent.setEnabled(enable.isSelected());
	}
}
