/*
 * Calls the configuration panel's preset sync after each insertion into or removal from a watched
 * document, so the preset selection follows the typed values.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reselects the preset as the editor's fields change.
 */
final class ValueListener implements DocumentListener {
  private final ThrottleConfigurationPanel configPanel;

  ValueListener(ThrottleConfigurationPanel configPanel, ThrottleSettingsPanel settingsPanel) {
    this.configPanel = configPanel;
  }

  public void insertUpdate(DocumentEvent e) {
    configPanel.syncPresetSelection();
  }

  public void removeUpdate(DocumentEvent e) {
    configPanel.syncPresetSelection();
  }

  /**
   * Attribute-only changes leave the text as it was, so no sync runs here.
   */
  public void changedUpdate(DocumentEvent e) {
  }
}
