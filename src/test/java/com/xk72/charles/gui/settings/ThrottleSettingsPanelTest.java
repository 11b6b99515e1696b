/*
 * Drives the throttle settings panel through its global form and the form inside the per-host
 * editor. Choosing a preset fills the fields, and editing the fields reselects a matching preset
 * or falls back to Custom. A preset named in the modal New Throttle Preset dialog then shows up in
 * the host form. An invalid MTU blocks preSave, and the saved file reloads with the enabled,
 * selected-hosts, latency and custom-preset values. Removing the preset from the host form also
 * removes it from the global combo and from the panel's list.
 */
package com.xk72.charles.gui.settings;

import static com.xk72.charles.config.ThrottlingConfiguration.PRESETS;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class ThrottleSettingsPanelTest {
    @TempDir
    File dir;

    @Test
    void presetsFollowTheFieldsAndTheSettingsSurviveARestart() throws Exception {
        final CharlesContext ctx = new CharlesContext(new CharlesConfiguration(), new File(dir, "config.xml"));
        ctx.getConfiguration().getThrottlingConfiguration().setEnabled(true);
        final ThrottleSettingsPanel panel = new ThrottleSettingsPanel();
        panel.updateForm();
        // global is the main form; host is the form inside the per-host editor.
        final ThrottleConfigurationPanel global = panel.globalConfig, host = panel.hostFormPanel.throttleConfigPanel;

        // Choosing the second preset fills the fields; its upload bandwidth reads 64.
        global.presetCombo.setSelectedItem(PRESETS[1]);
        assertEquals("64", global.upBandwidthField.getText());
        // A down value that fits no preset switches the combo to Custom; making up 128 as well
        // lets the fields match PRESETS[2], which is selected again.
        global.downBandwidthField.setText("128");
        assertEquals("Custom", global.presetCombo.getSelectedItem());
        global.upBandwidthField.setText("128");
        assertSame(PRESETS[2], global.presetCombo.getSelectedItem());

        global.latencyField.setText("90");
        // Clicked later on the event thread, because Add opens a modal name dialog that would
        // otherwise block this thread.
        SwingUtilities.invokeLater(global.addButton::doClick);
        JDialog name = null;
        // Polls every 50 ms, keeping the last showing dialog with that title.
        while (name == null) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                name = w.isShowing() && w instanceof JDialog && "New Throttle Preset".equals(((JDialog) w).getTitle()) ? (JDialog) w : name;
            }
        }
        final JDialog dialog = name;
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, null).setText("Office");
            find(dialog, AbstractButton.class, "OK").doClick();
        });
        SwingUtilities.invokeAndWait(() -> { }); // Add Preset has finished
        // The newly added preset is the global combo's selection.
        final Object office = global.presetCombo.getSelectedItem();
        assertEquals("Office", office.toString());
        // A new host defaults to the Global preset, so its form shows the global latency of 90 set
        // above.
        panel.hostFormPanel.setValue(new ThrottlingConfiguration$ThrottleHost());
        assertEquals("Global", host.presetCombo.getSelectedItem());
        assertEquals("90", host.latencyField.getText());

        // A non-numeric MTU makes preSave throw with a message naming MTU.
        global.mtuField.setText("15x0");
        assertTrue(assertThrows(SettingsException.class, panel::preSave).getMessage().contains("MTU"));
        global.mtuField.setText("1500");
        // Switches to throttling only the selected hosts, which is checked after reloading.
        find(panel, AbstractButton.class, "Only for selected hosts").doClick();
        assertTrue(panel.preSave() && panel.save());
        // Writes the saved settings to the context's file, which is reloaded to check what
        // survives a restart.
        ctx.saveConfiguration();
        final ThrottlingConfiguration saved = CharlesConfiguration.load(ctx.getConfigurationFile()).getThrottlingConfiguration();
        assertTrue(saved.isEnabled() && saved.isSelectedHosts());
        assertEquals(90, saved.getGlobalThrottleSetting().getLatency());
        assertEquals("Office", saved.getCustomPresets().get(0).getName());

        // Selects the custom preset on the host form so that Remove Preset acts on it.
        host.presetCombo.setSelectedItem(office);
        assertSame(office, host.presetCombo.getSelectedItem());
        find(panel.hostFormPanel, AbstractButton.class, "Remove Preset").doClick();
        global.presetCombo.setSelectedItem(office);
        // After removal the global combo no longer holds the preset, so selecting it leaves the
        // previous item selected.
        assertNotSame(office, global.presetCombo.getSelectedItem());
        assertTrue(panel.customPresets.isEmpty());
    }

    /** The first component of the type inside root, a button only with the text given. */
    private static <C extends Component> C find(Container root, Class<C> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // Recurses into each container child before moving to the next sibling; text must be
            // null unless type is a button type, since a text match casts to AbstractButton.
            final C found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
