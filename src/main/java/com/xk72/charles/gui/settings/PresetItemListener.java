/*
 * Reacts to a selection in the throttle preset combo box. A chosen preset's values are copied into
 * the fields, "Global" reloads the global setting, and "Custom" re-matches the typed values
 * against known presets. All three are skipped while the panel is itself changing the selection.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PresetItemListener implements ItemListener {
  public final void itemStateChanged(ItemEvent event) {
    // Deselection events are ignored.
    if (event.getStateChange() == ItemEvent.SELECTED) {
      if (!configPanel.updating) {
        Object item = event.getItem();
        if (item instanceof ThrottlingConfiguration$ThrottlePreset) {
          configPanel.setSetting((ThrottlingConfiguration$ThrottlePreset)item);
        } else if (item == "Global") {
          configPanel.setSetting(null);
        } else if (item == "Custom") {
          configPanel.syncPresetSelection();
        }
      }
      // Runs even during programmatic updates, so the buttons and fields follow every selection.
      configPanel.updateEnabledState();
    }
  }

  PresetItemListener(ThrottleConfigurationPanel configPanel, ThrottleSettingsPanel settingsPanel) {
    this.configPanel = configPanel;
  }

  private ThrottleSettingsPanel settingsPanel;
  private ThrottleConfigurationPanel configPanel;
}
