package com.xk72.charles.gui.lib;

/**
 * Adds, reads and removes the rows of a rows table model, telling its table of each change.
 */
public class RowsTableModelAdapter<T>
{
	private final AbstractRowsTableModel<T> model;

	public RowsTableModelAdapter(AbstractRowsTableModel<T> model)
	{
		this.model = model;
	}

	public AbstractRowsTableModel<T> getModel()
	{
		return model;
	}

	public T newRow()
	{
		return model.newRow();
	}

	public T getRow(int row)
	{
		return model.rows.get(row);
	}

	public void addRow(T value)
	{
		model.rows.add(value);
		model.fireTableRowsInserted(model.rows.size() - 1, model.rows.size() - 1);
	}

	public void rowChanged(int row)
	{
		model.fireTableRowsUpdated(row, row);
	}

	public void removeRow(int row)
	{
		model.rows.remove(row);
		model.fireTableRowsDeleted(row, row);
	}
}
