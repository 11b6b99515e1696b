package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PresetItemListener implements ItemListener {
  public final void itemStateChanged(ItemEvent itemevent) {
    // 1 is ItemEvent.SELECTED, so deselection events are ignored.
    if (itemevent.getStateChange() == 1) {
      // Programmatic changes skip reloading the fields, but the enabled state is refreshed either
      // way.
      if (!configPanel.updating) {
        Object select;
        if ((select = itemevent.getItem()) instanceof ThrottlingConfiguration$ThrottlePreset) {
          configPanel.setSetting((ThrottlingConfiguration$ThrottlePreset)select);
        } else if (select == "Global") {
          configPanel.setSetting(null);
        } else if (select == "Custom") {
          configPanel.syncPresetSelection();
        }
      }
      configPanel.updateEnabledState();
    }
  }

  PresetItemListener(ThrottleConfigurationPanel configurationpanel, ThrottleSettingsPanel throttlesettingspanel) {
    configPanel = configurationpanel;
  }

  private ThrottleSettingsPanel settingsPanel;
  private ThrottleConfigurationPanel configPanel;
}
