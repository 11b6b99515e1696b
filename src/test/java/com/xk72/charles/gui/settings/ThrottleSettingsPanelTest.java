package com.xk72.charles.gui.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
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
        final ThrottleConfigurationPanel global = panel.globalConfig;
        final ThrottleConfigurationPanel host = panel.hostFormPanel.throttleConfigPanel;

        global.presetCombo.setSelectedItem(ThrottlingConfiguration.PRESETS[1]);
        assertEquals("64", global.upBandwidthField.getText());
        global.downBandwidthField.setText("128");
        assertEquals("Custom", global.presetCombo.getSelectedItem());
        global.upBandwidthField.setText("128");
        assertSame(ThrottlingConfiguration.PRESETS[2], global.presetCombo.getSelectedItem());

        global.latencyField.setText("90");
        SwingUtilities.invokeLater(global.addButton::doClick);
        final JDialog name = waitForDialog("New Throttle Preset");
        SwingUtilities.invokeAndWait(() -> {
            find(name, JTextField.class, c -> true).setText("Office");
            click(name, "OK");
        });
        SwingUtilities.invokeAndWait(() -> { }); // the click on Add Preset is done
        final ThrottlingConfiguration$ThrottlePreset office = panel.customPresets.get(0);
        assertEquals("Office", global.presetCombo.getSelectedItem().toString());
        assertTrue(offers(host, office));
        // a custom preset with a built-in's values is never the match
        office.setLatency(40);
        assertSame(ThrottlingConfiguration.PRESETS[2], panel.findPreset(office));
        office.setLatency(90);

        global.mtuField.setText("15x0");
        assertTrue(assertThrows(SettingsException.class, panel::preSave).getMessage().contains("MTU"));
        global.mtuField.setText("1500");
        assertSame(office, global.presetCombo.getSelectedItem());

        click(panel, "Only for selected hosts");
        SwingUtilities.invokeLater(() -> click(panel, "Add"));
        final JDialog edit = waitForDialog("Edit Host");
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Global", host.presetCombo.getSelectedItem());
            assertEquals("90", host.latencyField.getText());
            find(edit, JTextField.class, c -> c.getColumns() == 20).setText("*.example.com");
            host.presetCombo.setSelectedItem(ThrottlingConfiguration.PRESETS[0]);
            click(edit, "OK");
        });
        SwingUtilities.invokeAndWait(() -> { });
        host.presetCombo.setSelectedItem(office);
        click(panel.hostFormPanel, "Remove Preset");
        assertTrue(panel.customPresets.isEmpty());
        assertFalse(offers(global, office) || offers(host, office));
        global.latencyField.setText("70");

        assertTrue(panel.preSave() && panel.save());
        ctx.saveConfiguration();
        final ThrottlingConfiguration saved = CharlesConfiguration.load(ctx.getConfigurationFile()).getThrottlingConfiguration();
        assertTrue(saved.isEnabled() && saved.isSelectedHosts() && saved.getCustomPresets().isEmpty());
        assertEquals(70, saved.getGlobalThrottleSetting().getLatency());
        final ThrottlingConfiguration$ThrottleHost row = saved.getHosts().getList().get(0);
        assertEquals("*.example.com", row.getLocation().getHost());
        assertTrue(ThrottlingConfiguration.PRESETS[0].contentEquals(row.getThrottle()));
    }

    private static boolean offers(ThrottleConfigurationPanel editor, Object preset) {
        return ((DefaultComboBoxModel<?>) editor.presetCombo.getModel()).getIndexOf(preset) >= 0;
    }

    private static JDialog waitForDialog(String title) throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
    }

    private static void click(Container root, String text) {
        find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }

    private static <C extends Component> C find(Container root, Class<C> type, Predicate<C> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            final C found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
