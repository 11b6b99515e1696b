/*
 * Builds a panel holding a table of Location rows with Add and Remove buttons. Both buttons change
 * the rows through a RowsTableModelAdapter so the table is told of each insert or delete. Callers
 * read or replace the rows through getTableModel, and can add a title border and a leading blurb.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * A titled table of location patterns, one editable row each, with Add and Remove buttons.
 */
public class LocationsTableHelper
{
	private static final String[] COLUMNS = {"Host", "Port", "Protocol"};

	private final LocationsTableModel model;
	private final JTable table;
	private final JPanel panel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]"));

	public LocationsTableHelper()
	{
		this(new ArrayList<Location>(), true, true);
	}

	/**
	 * Without showProtocol or showPort that column is hidden, and a pattern added here matches any
	 * protocol or port.
	 */
	public LocationsTableHelper(List<Location> rows, boolean showProtocol, boolean showPort)
	{
		// Protocol is the last model column, so the count drops columns from the end: 3 with
		// protocol, 2 with port only, 1 with host only.
		model = new LocationsTableModel(showProtocol ? 3 : showPort ? 2 : 1);
		model.setRows(rows);
		table = new JTable(model);
		// This JTable client property commits a pending cell edit when the table loses focus.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// With protocol shown but port hidden, the model keeps all three columns and only the view
		// drops Port. Model indices, and therefore getValueAt and setValueAt, stay the same.
		if(showProtocol && !showPort)
			table.removeColumn(table.getColumnModel().getColumn(1));

		RowsTableModelAdapter<Location> adapter = new RowsTableModelAdapter<Location>(model);
		JButton add = new JButton("Add");
		add.addActionListener(e -> {
			// The new row is appended last, and editing starts in its first column, Host, when the
			// table allows it.
			adapter.addRow(model.newRow());
			if(table.editCellAt(model.getRowCount() - 1, 0))
				table.getEditorComponent().requestFocusInWindow();
		});
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			// Editing is cancelled first so the editor cannot write its value into a row that is
			// removed or shifted.
			if(table.isEditing())
				table.getCellEditor().cancelCellEditing();
			int[] selected = table.getSelectedRows();
			// Removing from the highest index down keeps the lower indices valid. For selected
			// rows [1, 3], row 3 goes first, then row 1.
			for(int i = selected.length - 1; i >= 0; i--)
				adapter.removeRow(selected[i]);
		});

		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(400, 150));
		panel.add(scroll, "grow,push");
		panel.add(add, "split 2,gapbefore push,sg button");
		panel.add(remove, "sg button");
	}

	public void setTitle(String title)
	{
		panel.setBorder(FormUtils.createTitledBorder(title));
	}

	public void setBlurb(String blurb)
	{
		// Index 0 places the blurb above the table.
		panel.add(FormUtils.createBlurbLabel(blurb), 0);
	}

	public Component getComponent()
	{
		return panel;
	}

	public AbstractRowsTableModel<Location> getTableModel()
	{
		return model;
	}

	private static class LocationsTableModel extends AbstractRowsTableModel<Location>
	{
		private final int columns;

		LocationsTableModel(int columns)
		{
			this.columns = columns;
		}

		@Override
		public Location newRow()
		{
			// A new row matches any protocol and any port, with an empty host to fill in.
			return new Location(null, "", -1);
		}

		@Override
		public int getColumnCount()
		{
			return columns;
		}

		@Override
		public String getColumnName(int column)
		{
			// The order of COLUMNS matches the cases in getValueAt and setValueAt.
			return COLUMNS[column];
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Location location = rows.get(row);
			switch(column)
			{
				case 0:
					return location.getHost();
				case 1:
					// Any port (-1) is shown as an empty cell.
					return location.getPort() == -1 ? "" : String.valueOf(location.getPort());
				default:
					return location.getProtocol();
			}
		}

		/**
		 * Replaces the row with an edited copy, so the patterns handed in stay as they were. An
		 * empty port or "*" is any port; a port that is not a number leaves the row unchanged.
		 */
		@Override
		public void setValueAt(Object value, int row, int column)
		{
			Location old = rows.get(row);
			Location location = new Location(old.getProtocol(), old.getHost(), old.getPort());
			String text = value == null ? "" : value.toString().trim();
			switch(column)
			{
				case 0:
					location.setHost(text);
					break;
				case 1:
					try
					{
						// For example, "8080" sets 8080 and "*" sets -1, while "80a" returns here
						// before the row is replaced.
						location.setPort(text.isEmpty() || text.equals("*") ? -1 : Integer.parseInt(text));
					}
					catch(NumberFormatException e)
					{
						return;
					}
					break;
				default:
					// An empty protocol cell is stored as null.
					location.setProtocol(text.isEmpty() ? null : text);
			}
			rows.set(row, location);
			fireTableRowsUpdated(row, row);
		}
	}
}
