/*
 * Settings page for choosing a custom root certificate file for SSL proxying. A checkbox turns the
 * custom certificate on, and a text field with a Choose button holds its path; updateForm enables
 * the path controls to match the checkbox. preSave checks that the certificate loads before saving
 * goes ahead. save loads it again, stores the path only when loading succeeds and then
 * reconfigures the proxy manager.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ServerSSLCertificateSettingsPanel extends SettingsPanel {
    private final JCheckBox useCustomCACertificate;
    final JTextField certificatePath;
    private final JPanel certificatePathPanel;

    public ServerSSLCertificateSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));

        this.setHelp(this.ctx.getBundle().getString("settings.serverSSLCertificates.help"));
        final ProxyConfiguration configuration = this.ctx.getConfiguration().getProxyConfiguration();

        this.setLayout(FormUtils.createFormLayout(null, false, false));

        this.add(FormUtils.createBlurbLabel(this.ctx.getBundle().getString("settings.serverSSLCertificates.blurb")));

        this.useCustomCACertificate = new JCheckBox("Use a custom Root certificate");
        // The checkbox starts ticked exactly when a path is already stored, because a null path
        // stands for no custom certificate.
        this.useCustomCACertificate.setSelected(configuration.getSSLCACertificatePath() != null);
        this.useCustomCACertificate.addItemListener(new CustomCertificateToggleListener(this));
        this.add(this.useCustomCACertificate);

        this.certificatePath = new JTextField(30);
        this.certificatePath.setText(configuration.getSSLCACertificatePath());

        final JButton chooseCertificatePath = new JButton("Choose");
        // Grouping the field and button in one panel lets updateForm toggle both through a single
        // setEnabled call; the column spec makes the field grow while the button keeps its own
        // width.
        this.certificatePathPanel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow][]"));
        this.certificatePathPanel.add(this.certificatePath);
        this.certificatePathPanel.add(chooseCertificatePath, "wmin button");
        this.add(this.certificatePathPanel);

        chooseCertificatePath.addActionListener(new ChooseCertificateAction(this));
    }

    @Override
    public boolean preSave() throws SettingsException {
        if (this.useCustomCACertificate.isSelected()) {
            final String path = this.certificatePath.getText();
            if (path != null) {
                final File certFile = new File(path);
                // A null result from loadCertificate means the file could not be loaded as a
                // certificate, and returning false tells the caller that saving should not go
                // ahead.
                final Object cert = this.ctx.getSSLManager().getCertificateLoader().loadCertificate(certFile, "SSL Root Certificate for Charles SSL Proxying");
                if (cert == null) {
                    return false;
                }
            }
        }

        return super.preSave();
    }

    @Override
    public boolean save() {
        final ProxyConfiguration configuration = this.ctx.getConfiguration().getProxyConfiguration();

        // Stays null unless the checkbox is ticked and the certificate loads, so unticking the box
        // clears any stored custom path when the settings are saved.
        String path = null;
        if (this.useCustomCACertificate.isSelected()) {
            final String text = this.certificatePath.getText();
            if (text != null) {
                final File certFile = new File(text);
                final Object cert = this.ctx.getSSLManager().getCertificateLoader().loadCertificate(certFile, "SSL Root Certificate for Charles SSL Proxying");
                if (cert != null) {
                    path = text;
                }
            }
        }

        configuration.setSSLCACertificatePath(path);
        CharlesContext.getInstance().getProxyManager().reconfigure();
        return true;
    }

    public void updateForm() {
        this.certificatePathPanel.setEnabled(this.useCustomCACertificate.isSelected());
    }
}
