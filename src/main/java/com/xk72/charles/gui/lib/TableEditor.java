/*
 * Builds a panel holding a scrolling table over a row model, with Add, Edit and Remove buttons
 * beneath it. Add and Edit open the form panel given to setFormPanel, so it must be set before
 * either button is pressed. The customizer runs once here and again after every model change.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * A titled table whose rows are added and edited through a form dialog.
 */
public class TableEditor<T>
{
	private final JTable table;
	private final JScrollPane scroll;
	private final JPanel panel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]"));
	private AbstractSettingsFormPanel<T> formPanel;

	public TableEditor(RowsTableModelAdapter<T> adapter, TableCustomizer customizer)
	{
		table = new JTable(adapter.model);
		customizer.customize(table);
		// Running the customizer on each model event keeps the column layout in step with rows
		// added, edited or removed.
		adapter.model.addTableModelListener(e -> customizer.customize(table));

		JButton add = new JButton("Add");
		add.addActionListener(e -> {
			T row = adapter.model.newRow();
			// The new row enters the model only when the form reports a confirmed edit, so a
			// cancelled form leaves no row behind.
			if(formPanel.edit(row))
				adapter.addRow(row);
		});
		JButton edit = new JButton("Edit");
		edit.addActionListener(e -> {
			int row = table.getSelectedRow();
			// -1 means nothing is selected. The form edits the row object in place, so only that
			// one row is re-announced.
			if(row != -1 && formPanel.edit(adapter.getRow(row)))
				adapter.model.fireTableRowsUpdated(row, row);
		});
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			int[] selected = table.getSelectedRows();
			// Rows are removed from the highest selected index down, so each removal leaves the
			// lower indexes still valid: with rows {1, 3} selected, row 3 goes first and row 1
			// then still points at the right row.
			for(int i = selected.length - 1; i >= 0; i--)
				adapter.removeRow(selected[i]);
		});

		scroll = new JScrollPane(table);
		panel.add(scroll, "grow,push");
		panel.add(add, "split 3,gapbefore push,sg button");
		panel.add(edit, "sg button");
		panel.add(remove, "sg button");
	}

	public void setFormPanel(AbstractSettingsFormPanel<T> formPanel)
	{
		this.formPanel = formPanel;
	}

	public void setTitle(String title)
	{
		panel.setBorder(FormUtils.createTitledBorder(title));
	}

	public void setPreferredHeight(int height)
	{
		// Only the height is up to the caller; the width is fixed at 400.
		scroll.setPreferredSize(new Dimension(400, height));
	}

	public Component getComponent()
	{
		return panel;
	}
}
