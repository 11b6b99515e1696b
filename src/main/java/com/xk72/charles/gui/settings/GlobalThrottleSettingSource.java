package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;

/**
 * The values of the page's global editor, null while one does not parse.
 */
final class GlobalThrottleSettingSource implements ThrottleSettingSource {
  private final ThrottleSettingsPanel settingsPanel;

  GlobalThrottleSettingSource(ThrottleHostFormPanel formPanel, ThrottleSettingsPanel settingsPanel) {
    this.settingsPanel = settingsPanel;
  }

  public ThrottlingConfiguration$ThrottleSetting getThrottleSetting() {
    try {
      return settingsPanel.globalConfig.getSetting();
    } catch(SettingsException e) {
      return null;
    }
  }
}
