/*
 * Calls the certificate panel's updateForm on every item state change, both select and deselect,
 * so the form follows the toggle.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CustomCertificateToggleListener implements ItemListener {
    private final ServerSSLCertificateSettingsPanel panel;

    CustomCertificateToggleListener(ServerSSLCertificateSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        panel.updateForm();
    }
}
