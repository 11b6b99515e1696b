/*
 * A modal dialog with one tick box per configuration section, and Export, Import and Close
 * buttons. Export and Import pick a file and call exportSettings or importSettings. On success the
 * dialog closes; on an IOException or runtime failure the error goes through the context and the
 * dialog stays open. Export copies the ticked sections from the live configuration and writes each
 * as its own XMLEncoder object. Import reads objects until the decoder runs out, matches each to a
 * section and applies the ticked ones before saving the configuration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Window;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import lombok.Data;

/**
 * Exports the ticked sections of the configuration to a file, and imports and applies them.
 */
public class ImportExportDialog extends JDialog {
    private final CharlesContext ctx = CharlesContext.getInstance();
    /**
     * Insertion order is kept, so the boxes and the objects written to a file follow the order of
     * the constructor's add calls. The map is package-visible.
     */
    final Map<ConfigurationSetting, JCheckBox> boxes = new LinkedHashMap<>();

    /**
     * The sections of one file; those not in it stay null.
     */
    @Data
    public static class CharlesExport {
        private ProxyConfiguration proxyConfiguration;
        private AccessControlConfiguration accessControlConfiguration;
        private ExternalProxyConfiguration externalProxyConfiguration;
        private ThrottlingConfiguration throttlingConfiguration;
        private FocusConfiguration focusConfiguration;
        private RecordingConfiguration recordingConfiguration;
        private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
        private UserInterfaceConfiguration userInterfaceConfiguration;
        private GistIntegrationConfiguration gistIntegrationConfiguration;
        private ProtobufConfiguration protobufConfiguration;
        private StartupConfiguration startupConfiguration;
    }

    public ImportExportDialog(Window owner) {
        super(owner, "Import/Export Settings", ModalityType.APPLICATION_MODAL);
        add(new ProxySetting("Proxy Settings", ProxyConfiguration.class));
        add(new AccessControlSetting("Access Control", AccessControlConfiguration.class));
        add(new ExternalProxySetting("External Proxies", ExternalProxyConfiguration.class));
        add(new ThrottlingSetting("Throttling", ThrottlingConfiguration.class));
        add(new FocusSetting("Focused Hosts", FocusConfiguration.class));
        add(new RecordingSetting("Recording", RecordingConfiguration.class));
        add(new ClientSslCertificatesSetting("Client SSL Certificates", ClientSSLCertificatesConfiguration.class));
        add(new UserInterfaceSetting("User Interface", UserInterfaceConfiguration.class));
        add(new GistIntegrationSetting("Gist Integration", GistIntegrationConfiguration.class));
        add(new ProtobufSetting("Protobuf", ProtobufConfiguration.class));
        add(new StartupSetting("Startup", StartupConfiguration.class));

        final JPanel content = new JPanel(FormUtils.createFormLayout(null, false, true));
        content.add(FormUtils.createBlurbLabel("Tick the settings to export to a file, or to take from a file you import."));
        boxes.values().forEach(content::add);
        final JButton export = new JButton("Export…");
        final JButton imp = new JButton("Import…");
        final JButton close = new JButton("Close");
        export.addActionListener(e -> choose(true));
        imp.addActionListener(e -> choose(false));
        close.addActionListener(e -> dispose());
        content.add(export, "split 3,gapbefore push,sg button");
        content.add(imp, "sg button");
        content.add(close, "sg button");
        setContentPane(content);
        pack();
        setLocationRelativeTo(owner);
    }

    private void add(ConfigurationSetting setting) {
        // Every box starts ticked.
        boxes.put(setting, new JCheckBox(setting.getName(), true));
    }

    private void choose(boolean export) {
        final JFileChooser chooser = new JFileChooser();
        // Cancelling the chooser returns before any file is touched.
        if ((export ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            if (export) {
                exportSettings(chooser.getSelectedFile());
            } else {
                importSettings(chooser.getSelectedFile());
                // the rows of newly focused hosts are wider in bold
                UISettingsPanel.refreshFrame(CharlesFrame.getFrame());
            }
            // This is reached only when no exception was thrown, so a failed export or import
            // keeps the dialog open.
            dispose();
        } catch (IOException | RuntimeException e) {
            ctx.error("Could not " + (export ? "export" : "import") + " the settings: " + e.getMessage());
        }
    }

    /**
     * Writes the ticked sections, one object after another.
     */
    void exportSettings(File file) throws IOException {
        final CharlesExport export = new CharlesExport();
        // Unticked sections stay null in the export object.
        boxes.forEach((setting, box) -> {
            if (box.isSelected()) {
                setting.writeToExport(export, setting.readFromConfiguration(ctx.getConfiguration()));
            }
        });
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (ConfigurationSetting setting : boxes.keySet()) {
                // Null sections are skipped, so the file holds only the ticked ones: ticking just
                // Proxy Settings and Focused Hosts writes two objects, in that order.
                if (setting.readFromExport(export) != null) {
                    encoder.writeObject(setting.readFromExport(export));
                }
            }
        }
    }

    /**
     * Applies each ticked section the file holds, then saves the configuration.
     */
    void importSettings(File file) throws IOException {
        final CharlesExport export = new CharlesExport();
        // found counts matches from every setting, ticked or not. A file holding only unticked
        // sections therefore passes the check below and then applies nothing.
        int found = 0;
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
            // The loop ends only through an exception. When the decoder has no more objects,
            // readObject throws ArrayIndexOutOfBoundsException, which is caught below; other
            // exceptions pass on to choose.
            while (true) {
                final Object object = decoder.readObject();
                for (ConfigurationSetting setting : boxes.keySet()) {
                    found += setting.writeIfMatches(export, object) ? 1 : 0;
                }
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            // XMLDecoder's way of telling that the file holds no more objects
        }
        // An empty file, or one with no recognised objects, becomes an IOException that choose
        // reports.
        if (found == 0) {
            throw new IOException("no settings in " + file);
        }
        final CharlesConfiguration config = ctx.getConfiguration();
        boxes.forEach((setting, box) -> {
            final Configuration section = setting.readFromExport(export);
            // A section is applied only when it is ticked and present in the file; all other
            // sections keep their current values.
            if (box.isSelected() && section != null) {
                setting.readFromConfiguration(config);
                setting.writeToConfiguration(config, section);
                // Each section's changes are applied right after it is written into the
                // configuration.
                setting.applyChanges();
            }
        });
        // The configuration is saved once, after every section has been applied.
        ctx.saveConfiguration();
    }
}
