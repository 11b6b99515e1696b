package com.xk72.charles.gui.lib;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public final class TableColumnUtils
{
	private TableColumnUtils()
	{
	}

	/**
	 * Sizes each column listed that the table has to its widest cell or header, plus the margin.
	 */
	public static void packColumns(JTable table, int[] columns, int margin)
	{
		for(int column : columns)
		{
			if(column >= table.getColumnCount())
				continue;
			TableColumn tc = table.getColumnModel().getColumn(column);
			int width = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
			for(int row = 0; row < table.getRowCount(); row++)
				width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width);
			tc.setPreferredWidth(width + margin);
		}
	}
}
