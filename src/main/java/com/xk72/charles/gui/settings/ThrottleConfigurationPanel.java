/*
 * Builds the throttle editor used both for the global setting and for each host: a preset combo
 * box, six numeric fields and add/remove preset buttons. Selecting an item reaches setSetting
 * through PresetItemListener, which fills the fields. Field edits notify a listener built with
 * this panel, and syncPresetSelection reads the fields back through getSetting and selects the
 * matching preset or "Custom". The shared updating flag marks programmatic changes so these
 * callbacks do not re-enter each other. The combo stays empty until resetPresets fills it.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnableAwareJPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class ThrottleConfigurationPanel {
  private final JPanel panel;
  final JComboBox presetCombo;
  /**
   * Supplies the values shown when "Global" is chosen; when null, no "Global" entry is offered at
   * all.
   */
  private final ThrottleSettingSource source;
  final JButton addButton;
  private final JButton removeButton;
  final JTextField downBandwidthField, upBandwidthField;
  final JTextField downUtilisationField, upUtilisationField;
  final JTextField latencyField, mtuField;
  /**
   * True while setSetting or syncPresetSelection changes the combo or fields, so the listeners
   * skip their own re-syncing.
   */
  boolean updating;

  final ThrottleSettingsPanel owner;

  public ThrottleConfigurationPanel(ThrottleSettingsPanel owner, ThrottleSettingSource source) {
    this.owner = owner;
    this.downBandwidthField = new JTextField(7);
    this.upBandwidthField = new JTextField(7);
    this.downUtilisationField = new JTextField(7);
    this.upUtilisationField = new JTextField(7);
    this.latencyField = new JTextField(7);
    this.mtuField = new JTextField(7);
    this.presetCombo = new JComboBox();
    this.source = source;

    presetCombo.addItemListener(new PresetItemListener(this, owner));
    ValueListener valueListener = new ValueListener(this, owner);
    downBandwidthField.getDocument().addDocumentListener(valueListener);
    downUtilisationField.getDocument().addDocumentListener(valueListener);
    upBandwidthField.getDocument().addDocumentListener(valueListener);
    upUtilisationField.getDocument().addDocumentListener(valueListener);
    latencyField.getDocument().addDocumentListener(valueListener);
    mtuField.getDocument().addDocumentListener(valueListener);

    addButton = new JButton("Add Preset");
    addButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        String name = JOptionPane.showInputDialog(addButton, "Preset Name", "New Throttle Preset", JOptionPane.QUESTION_MESSAGE);
        // A cancelled dialog returns null and adds nothing; otherwise the preset takes its values
        // from the current fields.
        if (name != null) {
          ThrottlingConfiguration$ThrottlePreset preset;

          try {
            preset = new ThrottlingConfiguration$ThrottlePreset();
            preset.setName(name);
            preset.setBandwidthDown(Double.parseDouble(downBandwidthField.getText()));
            preset.setBandwidthUp(Double.parseDouble(upBandwidthField.getText()));
            preset.setUtilisationDown(Integer.parseInt(downUtilisationField.getText()));
            preset.setUtilisationUp(Integer.parseInt(upUtilisationField.getText()));
            preset.setLatency(Integer.parseInt(latencyField.getText()));
            preset.setMtu(Integer.parseInt(mtuField.getText()));
          } catch(NumberFormatException e) {
            Toolkit.getDefaultToolkit().beep();
            return;
          }
          // After storing and listing the preset, re-matching selects the first preset whose
          // values equal the fields; that is this one unless a permanent or earlier custom preset
          // has the same values.
          owner.customPresets.add(preset);
          owner.addPreset(preset);
          syncPresetSelection();
        }
      }

    });

    removeButton = new JButton("Remove Preset");
    removeButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        Object selected = presetCombo.getSelectedItem();

        // Only custom presets are removed; permanent presets and the "Global"/"Custom" labels are
        // ignored.
        if (selected instanceof ThrottlingConfiguration$ThrottlePreset && !(selected instanceof ThrottlingConfiguration$PermanentThrottlePreset)) {
          owner.customPresets.remove(selected);
          owner.removePreset(selected);
          syncPresetSelection();
        }
      }

    });

    panel = new EnableAwareJPanel(new MigLayout("wrap,fillx,ins 0", "[label][][]"));
    EnableAwareJLabel label = new EnableAwareJLabel("Throttle preset:", presetCombo);
    label.setToolTipText("Set the throttle configuration based on preset connection characteristics.");
    panel.add(label);
    panel.add(presetCombo, "span");
    panel.add(new EnableAwareJLabel("Download", downBandwidthField), "skip");
    panel.add(new EnableAwareJLabel("Upload", upBandwidthField));
    panel.add(new EnableAwareJLabel("Bandwidth (kbps):", downBandwidthField));
    panel.add(downBandwidthField);
    panel.add(upBandwidthField);
    panel.add(new EnableAwareJLabel("Utilisation (%):", downUtilisationField));
    panel.add(downUtilisationField);
    panel.add(upUtilisationField);
    panel.add(new EnableAwareJLabel("Round-trip latency (ms):", latencyField));
    panel.add(latencyField, "span");
    panel.add(new EnableAwareJLabel("MTU (bytes):", mtuField));
    panel.add(mtuField, "span");
    panel.add(addButton, "split 2, span, center");
    panel.add(removeButton);
    updateEnabledState();
  }

  /**
   * Fixed order: "Global" (only with a source), "Custom", then the permanent presets, with custom
   * presets appended later by the owner. The row count matches the item count so the popup shows
   * every entry without scrolling.
   */
  public final void resetPresets() {
    presetCombo.removeAllItems();
    if (source != null)
      presetCombo.addItem(globalLabel);
    presetCombo.addItem(customLabel);
    for (ThrottlingConfiguration$PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
      presetCombo.addItem(preset);
    }
    presetCombo.setMaximumRowCount(presetCombo.getItemCount());
  }

  public final void addPreset(Object preset) {
    presetCombo.addItem(preset);
    presetCombo.setMaximumRowCount(presetCombo.getItemCount());
  }

  public final void removePreset(Object preset) {
    presetCombo.removeItem(preset);
    presetCombo.setMaximumRowCount(presetCombo.getItemCount());
  }

  public final JPanel getPanel() {
    return panel;
  }

  /**
   * A non-null setting moves the combo from "Global" to "Custom" and copies its values. Null shows
   * the source's values under "Global", or changes nothing when there is no source. The item
   * listener fired by these selections skips its work while updating is set, and afterwards the
   * fields are re-matched so a preset with equal values is selected.
   */
  public final void setSetting(ThrottlingConfiguration$ThrottleSetting setting) {
    updating = true;
    try {
      if (setting != null) {
        if (presetCombo.getSelectedItem() == globalLabel) {
          presetCombo.setSelectedItem(customLabel);
        }
      
        fillFields(setting);
      } else if (source != null) {
        ThrottlingConfiguration$ThrottleSetting globalSetting = source.getThrottleSetting();
        if (globalSetting != null) {
          if (presetCombo.getSelectedItem() != globalLabel) {
            presetCombo.setSelectedItem(globalLabel);
          }
            
          fillFields(globalSetting);
        }
      }
    } finally {
      // Cleared in finally so a failing fill cannot leave the listeners muted.
      updating = false;
    }
    
    syncPresetSelection();
  }

  /**
   * Whole bandwidths are shown without a decimal part, e.g. 56.0 becomes "56".
   */
  private void fillFields(ThrottlingConfiguration$ThrottleSetting setting) {
    downBandwidthField.setText(ThrottleSettingsPanel.formatNumber(setting.getBandwidthDown()));
    upBandwidthField.setText(ThrottleSettingsPanel.formatNumber(setting.getBandwidthUp()));
    downUtilisationField.setText("" + setting.getUtilisationDown());
    upUtilisationField.setText("" + setting.getUtilisationUp());
    latencyField.setText("" + setting.getLatency());
    mtuField.setText("" + setting.getMtu());
  }

  /**
   * Returns null while "Global" is selected, meaning the global setting applies. Otherwise the
   * owner parses each field, and the first invalid one throws SettingsException; preSave callers
   * use this purely as validation.
   */
  public final ThrottlingConfiguration$ThrottleSetting getSetting()
      throws SettingsException {
    if (presetCombo.getSelectedItem() == globalLabel) {
      return null;
    } else {
      ThrottlingConfiguration$ThrottleSetting setting = new ThrottlingConfiguration$ThrottleSetting();
      setting.setBandwidthDown(owner.prefToDouble("Download Bandwidth", downBandwidthField.getText(), true));
      setting.setBandwidthUp(owner.prefToDouble("Upload Bandwidth", upBandwidthField.getText(), true));
      setting.setUtilisationDown(owner.prefToInt("Download Utilisation", downUtilisationField.getText(), true));
      setting.setUtilisationUp(owner.prefToInt("Upload Utilisation", upUtilisationField.getText(), true));
      setting.setLatency(owner.prefToInt("Latency", latencyField.getText(), true));
      setting.setMtu(owner.prefToInt("MTU", mtuField.getText(), true));
      return setting;
    }
  }

  /**
   * Skipped while the panel is disabled. Only a custom preset can be removed, only "Custom" can be
   * saved as a new preset, and "Global" also disables all six fields because its values come from
   * the source.
   */
  final void updateEnabledState() {
    if (!panel.isEnabled()) {
      return;
    }
    Object selected = presetCombo.getSelectedItem();
    boolean enabled = true;
    if (selected instanceof ThrottlingConfiguration$ThrottlePreset) {
      if (!(selected instanceof ThrottlingConfiguration$PermanentThrottlePreset)) {
        removeButton.setEnabled(true);
        addButton.setEnabled(false);
      } else {
        removeButton.setEnabled(false);
        addButton.setEnabled(false);
      }
    } else if (selected == customLabel) {
      removeButton.setEnabled(false);
      addButton.setEnabled(true);
    } else if (selected == globalLabel) {
      removeButton.setEnabled(false);
      addButton.setEnabled(false);
      enabled = false;
    }

    downBandwidthField.setEnabled(enabled);
    upBandwidthField.setEnabled(enabled);
    downUtilisationField.setEnabled(enabled);
    upUtilisationField.setEnabled(enabled);
    latencyField.setEnabled(enabled);
    mtuField.setEnabled(enabled);
  }

  /**
   * Does nothing while another update is in progress. Under "Global", getSetting returns null and
   * the selection stays; unparsable fields fall back to "Custom".
   */
  protected final void syncPresetSelection() {
    if (updating)
      return;

    updating = true;
    try {
      ThrottlingConfiguration$ThrottleSetting setting = getSetting();
      if (setting != null) {
        ThrottlingConfiguration$ThrottlePreset preset = owner.findPreset(setting);
        if (preset != null) {
          presetCombo.setSelectedItem(preset);
        } else {
          presetCombo.setSelectedItem(customLabel);
        }
      }
    } catch(SettingsException e) {
      presetCombo.setSelectedItem(customLabel);
    } finally {
      updating = false;
    }
  }

  /**
   * Combo entries are compared by reference with these constants; the listener's identical string
   * literals refer to the same interned strings.
   */
  private static final String customLabel = "Custom";
  private static final String globalLabel = "Global";
}
