package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.TableEditor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The checkbox that switches a tool on, and one that limits the tool to the selected items, such as
 * hosts. The parts added are enabled with the tool; those for the selection only while it is
 * limited to the selection as well.
 */
public class SelectionModePanel extends ToolEnablePanel
{
	private final JCheckBox selectedOnly;
	private final JPanel panel = new JPanel(new MigLayout("wrap,ins 0"));
	private final List<Component> components = new ArrayList<Component>();
	private final List<Component> selectionComponents = new ArrayList<Component>();

	public SelectionModePanel(String toolName, int modes, String items)
	{
		super(toolName, modes);
		selectedOnly = new JCheckBox("Only for selected " + items);
		selectedOnly.addItemListener(e -> updateDependents());
		panel.add(super.getComponent());
		panel.add(selectedOnly, "gapleft 20");
		updateDependents();
	}

	/**
	 * forSelection: enabled only while the tool is limited to the selection.
	 */
	public void addComponent(Component component, boolean forSelection)
	{
		(forSelection ? selectionComponents : components).add(component);
		updateDependents();
	}

	public void addTableEditor(TableEditor<?> editor)
	{
		addComponent(editor.getComponent(), true);
	}

	@Override
	public Component getComponent()
	{
		return panel;
	}

	public boolean isSelectedHosts()
	{
		return selectedOnly.isSelected();
	}

	public void setSelectedHosts(boolean selected)
	{
		selectedOnly.setSelected(selected);
		updateDependents();
	}

	@Override
	protected void updateDependents()
	{
		super.updateDependents();
		selectedOnly.setEnabled(isToolEnabled());
		for(Component component : components)
			component.setEnabled(isToolEnabled());
		for(Component component : selectionComponents)
			component.setEnabled(isToolEnabled() && selectedOnly.isSelected());
	}
}
