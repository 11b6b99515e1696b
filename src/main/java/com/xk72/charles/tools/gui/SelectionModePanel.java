package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.TableEditor;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The tool's enable box and one that limits the tool to the selected items; the parts added are
 * enabled with the tool, those for the selection only while it is limited to the selection.
 */
public class SelectionModePanel extends ToolEnablePanel
{
	private final JCheckBox selectedOnly;
	private final JPanel panel = new JPanel(new MigLayout("wrap,ins 0"));
	/** Each part, and whether it is for the selection. */
	private final Map<Component, Boolean> parts = new LinkedHashMap<Component, Boolean>();

	public SelectionModePanel(String toolName, int modes, String items)
	{
		super(toolName, modes);
		selectedOnly = new JCheckBox("Only for selected " + items);
		selectedOnly.addItemListener(e -> updateDependents());
		panel.add(super.getComponent());
		panel.add(selectedOnly, "gapleft 20");
		updateDependents();
	}

	public void addComponent(Component component, boolean forSelection)
	{
		parts.put(component, forSelection);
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

	/**
	 * Touches only the parts whose state changes, as enabling a panel enables all inside it.
	 */
	@Override
	protected void updateDependents()
	{
		super.updateDependents();
		selectedOnly.setEnabled(isToolEnabled());
		parts.forEach((part, forSelection) -> {
			boolean enabled = isToolEnabled() && (!forSelection || selectedOnly.isSelected());
			if(part.isEnabled() != enabled)
				part.setEnabled(enabled);
		});
	}
}
