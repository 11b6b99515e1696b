package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model with one row per object in a list.
 */
public abstract class AbstractRowsTableModel<T> extends AbstractTableModel
{
	protected List<T> rows = new ArrayList<T>();

	/**
	 * A new object for a row the user adds.
	 */
	public abstract T newRow();

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	/**
	 * A copy of the rows, in table order.
	 */
	public List<T> getRows()
	{
		return new ArrayList<T>(rows);
	}

	public void setRows(List<T> rows)
	{
		this.rows = new ArrayList<T>(rows);
		fireTableDataChanged();
	}
}
