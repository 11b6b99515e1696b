/*
 * Table model for the throttled hosts, with two columns: host location and throttle. Rows come
 * from the base class's list, and the throttle column is derived on each read rather than stored.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class ThrottleHostTableModel extends AbstractRowsTableModel<ThrottlingConfiguration$ThrottleHost> {
  final ThrottleSettingsPanel settingsPanel;

  ThrottleHostTableModel(ThrottleSettingsPanel settingsPanel) {
    this.settingsPanel = settingsPanel;
  }

  public int getColumnCount() {
    return 2;
  }

  public Object getValueAt(int row, int col) {
    ThrottlingConfiguration$ThrottleHost host = rows.get(row);
    switch (col) {
      case 0:
        return host.getLocation();
      case 1:
        // A throttle equal to a permanent or custom preset is shown as that preset, any other
        // throttle as itself, and a null throttle as "Global", meaning the host uses the global
        // setting.
        ThrottlingConfiguration$ThrottleSetting throttle = host.getThrottle();
        if (throttle != null) {
          ThrottlingConfiguration$ThrottlePreset preset = settingsPanel.findPreset(throttle);
          if (preset != null) {
            return preset;
          }
          return throttle;
        }
        return "Global";
      default:
        return null;
    }
  }

  public Class<?> getColumnClass(int col) {
    switch (col) {
      case 0:
        return String.class;
      case 1:
        return ThrottlingConfiguration$ThrottleSetting.class;
      default:
        return null;
    }
  }

  public String getColumnName(int col) {
    switch (col) {
      case 0:
        return "Host";
      case 1:
        return "Throttle";
      default:
        return null;
    }
  }

  public ThrottlingConfiguration$ThrottleHost newRow() {
    return new ThrottlingConfiguration$ThrottleHost();
  }
}
