package com.xk72.charles.gui.lib;

import javax.swing.JTable;

/**
 * Adjusts a table, such as its column widths, whenever its rows change.
 */
public interface TableCustomizer
{
	void customize(JTable table);
}
