package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;

/**
 * Where an editor's "Global" entry takes its values from.
 */
interface ThrottleSettingSource {
  /**
   * Null when there are no values to show.
   */
  ThrottlingConfiguration$ThrottleSetting getThrottleSetting();
}
