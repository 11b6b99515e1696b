/*
 * Settings panel for throttling. It holds the tool switch and selected-hosts mode, the global
 * throttle editor, and a table of per-host throttles edited through ThrottleHostFormPanel.
 * setPanelConfiguration copies a stored configuration into these widgets, and
 * getPanelConfiguration writes them back. The custom preset list lives here and is mirrored into
 * the preset combos of both editors through addPreset and removePreset. findPreset maps a setting
 * to an equal preset for those editors and the table.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.RowsTableModelAdapter;
import com.xk72.charles.gui.lib.TableEditor;
import com.xk72.charles.tools.gui.SelectionModePanel;
import com.xk72.util.ObjectEquality;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {
  final ThrottleConfigurationPanel globalConfig;
  private final SelectionModePanel selectionMode;
  final ThrottleHostFormPanel hostFormPanel;
  private final ThrottleHostTableModel tableModel;
  final List<ThrottlingConfiguration$ThrottlePreset> customPresets = new ArrayList<ThrottlingConfiguration$ThrottlePreset>();

  public ThrottleSettingsPanel() {
    super(CharlesContext.getInstance().getBundle().getString("tools.Throttling.name"));

    setLayout(FormUtils.createPanelLayout());

    selectionMode = new SelectionModePanel(getTitle(), 2, "hosts");
    add(selectionMode.getComponent());

    // With no source, the global editor's combo has no "Global" entry.
    globalConfig = new ThrottleConfigurationPanel(this, null);
    JPanel panel = globalConfig.getPanel();
    panel.setBorder(FormUtils.createTitledBorder("Global Throttle Configuration"));
    selectionMode.addComponent(panel, false);
    add(panel);

    tableModel = new ThrottleHostTableModel(this);
    TableEditor<ThrottlingConfiguration$ThrottleHost> tableEditor = new TableEditor<ThrottlingConfiguration$ThrottleHost>(new RowsTableModelAdapter(tableModel), new ThrottleColumnSizer(this));
    hostFormPanel = new ThrottleHostFormPanel(this, this);
    tableEditor.setFormPanel(hostFormPanel);
    tableEditor.setTitle("Hosts");
    tableEditor.setPreferredHeight(100);
    selectionMode.addTableEditor(tableEditor);
    add(tableEditor.getComponent());
  }

  protected ThrottlingConfiguration getConfiguration() {
    return ctx.getConfiguration().getThrottlingConfiguration();
  }

  protected ThrottlingConfiguration newConfiguration() {
    return new ThrottlingConfiguration();
  }

  protected void getPanelConfiguration(ThrottlingConfiguration configuration) {
    try {
      // preSave has already parsed the same fields, so a failure here is unexpected.
      configuration.configure(globalConfig.getSetting());
    } catch(SettingsException e) {
      throw new IllegalStateException("Unexpected SettingsException", e);
    }

    configuration.setSelectedHosts(selectionMode.isSelectedHosts());
    configuration.getHosts().setList(tableModel.getRows());
    configuration.setCustomPresets(customPresets);
  }

  protected void setPanelConfiguration(ThrottlingConfiguration configuration) {
    customPresets.clear();
    customPresets.addAll(configuration.getCustomPresets());
    // Presets are rebuilt before the global setting is shown so that setSetting can match and
    // select a preset.
    resetPresetLists();
    // The tool is shown enabled if the proxy is currently throttling, even when the panel's own
    // switch is off.
    selectionMode.setToolEnabled(ctx.getProxyManager().isThrottling() || selectionMode.isToolEnabled());
    selectionMode.setSelectedHosts(configuration.isSelectedHosts());
    globalConfig.setSetting(configuration.getGlobalThrottleSetting());
    tableModel.setRows(ObjectEquality.copyList(configuration.getHosts().getList()));
  }

  private void resetPresetLists() {
    globalConfig.resetPresets();
    hostFormPanel.throttleConfigPanel.resetPresets();
    for (ThrottlingConfiguration$ThrottlePreset preset : customPresets)
      addPreset(preset);
  }

  void addPreset(Object preset) {
    globalConfig.addPreset(preset);
    hostFormPanel.throttleConfigPanel.addPreset(preset);
  }

  void removePreset(Object preset) {
    globalConfig.removePreset(preset);
    hostFormPanel.throttleConfigPanel.removePreset(preset);
  }

  /**
   * Throttling is reapplied with the saved values before the proxy is switched to the tool's
   * current on/off state.
   */
  protected void configurationUpdated() {
    ctx.getProxyManager().applyThrottling();
    ctx.getProxyManager().setThrottling(selectionMode.isToolEnabled());
  }

  /**
   * Permanent presets are checked before custom ones, so a custom preset with the same values as a
   * permanent one is never returned. A null setting yields null.
   */
  ThrottlingConfiguration$ThrottlePreset findPreset(ThrottlingConfiguration$ThrottleSetting setting) {
    if (setting == null) {
      return null;
    }

    for (ThrottlingConfiguration$PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
      if (preset.contentEquals(setting)) {
        return preset;
      }
    }

    for (int i = 0; i < customPresets.size(); i++) {
      ThrottlingConfiguration$ThrottlePreset preset = customPresets.get(i);
      if (preset.contentEquals(setting)) {
        return preset;
      }
    }

    return null;
  }

  public static void main(String args[]) {
    new ThrottleSettingsPanel().test();
  }

  /**
   * Drops the decimal part only for whole values: 56.0 gives "56", while 56.5 gives "56.5".
   */
  static String formatNumber(double value) {
    return value != (int)value ? String.valueOf(value) : String.valueOf((int)value);
  }

  /**
   * Parsing the global fields first makes an invalid entry fail the save with a SettingsException.
   */
  public boolean preSave()
  throws SettingsException {
    globalConfig.getSetting();
    return super.preSave();
  }
}
