package com.xk72.charles.gui.lib;

/**
 * Changes the rows of a rows table model, telling its table.
 */
public class RowsTableModelAdapter<T>
{
	final AbstractRowsTableModel<T> model;

	public RowsTableModelAdapter(AbstractRowsTableModel<T> model)
	{
		this.model = model;
	}

	T getRow(int row)
	{
		return model.rows.get(row);
	}

	void addRow(T value)
	{
		model.rows.add(value);
		model.fireTableRowsInserted(model.rows.size() - 1, model.rows.size() - 1);
	}

	void removeRow(int row)
	{
		model.rows.remove(row);
		model.fireTableRowsDeleted(row, row);
	}
}
