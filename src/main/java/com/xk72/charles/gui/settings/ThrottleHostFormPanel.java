/*
 * Edits one throttled host from the host table: a location field plus its own
 * ThrottleConfigurationPanel, whose source gives it a "Global" entry. setValue loads the host into
 * both, and preSave validates the throttle fields by parsing them. save then writes location and
 * throttle back into the same host object, where a null throttle means the global setting applies.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottleHost;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationField;

import java.awt.Component;

import javax.swing.JPanel;

class ThrottleHostFormPanel extends AbstractSettingsFormPanel<ThrottlingConfiguration$ThrottleHost> {
  private ThrottlingConfiguration$ThrottleHost value;
  final ThrottleConfigurationPanel throttleConfigPanel;
  final ThrottleSettingsPanel settingsPanel;
  private final LocationField location;

  public ThrottleHostFormPanel(ThrottleSettingsPanel settingsPanel, Component owner) {
    super("Edit Host", owner);
    this.settingsPanel = settingsPanel;
    setHelp(ctx.getBundle().getString("tools.Throttling.editor.help"));
    setLayout(FormUtils.createFormLayout(null, false, false));
    location = new LocationField(null, false);
    throttleConfigPanel = new ThrottleConfigurationPanel(settingsPanel, new GlobalThrottleSettingSource(this, settingsPanel));
    add(location.getComponent());
    JPanel panel = throttleConfigPanel.getPanel();
    panel.setBorder(FormUtils.createTitledBorder("Throttle Configuration"));
    add(panel);
    String blurb = ctx.getBundle().getString("tools.Throttling.editor.blurb");
    if (blurb != null && blurb.length() > 0) {
      add(FormUtils.createBlurbLabel(blurb), "span,left,growx");
    }
  }

  public void setValue(ThrottlingConfiguration$ThrottleHost host) {
    value = host;
    location.setLocation(value.getLocation());
    throttleConfigPanel.setSetting(value.getThrottle());
  }

  public ThrottlingConfiguration$ThrottleHost getValue() {
    return value;
  }

  public boolean preSave()
  throws SettingsException {
    throttleConfigPanel.getSetting();
    return super.preSave();
  }

  /**
   * The fields were already parsed in preSave, so a SettingsException here is turned into an
   * IllegalStateException rather than reported to the user.
   */
  public boolean save() {
    value.setLocation(location.getLocation());
    try {
      value.setThrottle(throttleConfigPanel.getSetting());
      return true;
    } catch(SettingsException e) {
      throw new IllegalStateException("ThrottleSettingsPanel.ThrottleHostFormPanel throttleConfigPanel threw SettingsException");
    }
  }
}
