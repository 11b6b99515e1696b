package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public final class TableColumnUtils
{
	private TableColumnUtils()
	{
	}

	/**
	 * Sizes each column listed to its widest cell or header plus the margin; columns the table does
	 * not have are passed over.
	 */
	public static void packColumns(JTable table, int[] columns, int margin)
	{
		for(int column : columns)
		{
			if(column >= table.getColumnCount())
				continue;
			TableColumn tc = table.getColumnModel().getColumn(column);
			Component header = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column);
			int width = header.getPreferredSize().width;
			for(int row = 0; row < table.getRowCount(); row++)
				width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width);
			tc.setPreferredWidth(width + margin);
		}
	}
}
