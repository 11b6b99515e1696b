/*
 * Table customizer that packs the columns at indices 1 and 2 of the table it is given, using
 * TableColumnUtils.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableColumnUtils;
import com.xk72.charles.gui.lib.TableCustomizer;

import javax.swing.JTable;

final class ThrottleColumnSizer implements TableCustomizer {
    private ThrottleSettingsPanel throttlePanel;

    ThrottleColumnSizer(ThrottleSettingsPanel throttlePanel) {
    }

    @Override
    public final void customize(JTable table) {
        TableColumnUtils.packColumns(table, new int[]{1, 2}, 5);
    }
}
