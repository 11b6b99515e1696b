package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;

/**
 * Where an editor's "Global" entry takes its values from; null when there are none.
 */
interface ThrottleSettingSource {
  ThrottlingConfiguration$ThrottleSetting getThrottleSetting();
}
