/*
 * Opens a file chooser at the path now in the panel's certificate field and writes the chosen
 * file's path back into it. Cancelling leaves the field unchanged.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Picks the root certificate's PKCS#12 file into the path field.
 */
class ChooseCertificateAction implements ActionListener {
    private final ServerSSLCertificateSettingsPanel panel;

    ChooseCertificateAction(ServerSSLCertificateSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final JFileChooser chooser = new JFileChooser(panel.certificatePath.getText());
        // The filter narrows the listing to .p12 and .pfx, but the chooser's all-files choice
        // stays available.
        chooser.setFileFilter(new FileNameExtensionFilter("PKCS#12 files", "p12", "pfx"));
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            panel.certificatePath.setText(chooser.getSelectedFile().getPath());
        }
    }
}
