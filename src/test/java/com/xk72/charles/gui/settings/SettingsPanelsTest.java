/*
 * Exercises settings panels against a fresh context per test: the warnings dialog, a custom panel
 * whose number parsing fails, the SSL proxying panel and the recording exclude list. Dialog tests
 * open the panel with show, which runs showDialog on the Swing event thread. They then poll for
 * the window with waitForDialog and click its buttons, found with find, inside invokeAndWait or
 * invokeLater. The other tests drive the panel directly, call save and read the configuration
 * back; the warnings test also reloads the saved file to prove OK wrote to disk.
 */
package com.xk72.charles.gui.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class SettingsPanelsTest {
    @TempDir
    File dir;
    CharlesContext ctx;

    /**
     * Each test gets its own context writing to a config file in its own temporary directory.
     */
    @BeforeEach
    void context() {
        ctx = new CharlesContext(new CharlesConfiguration(), new File(dir, "config.xml"));
    }

    @Test
    void warningsDialogResetsAndSavesTheFlags() throws Exception {
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        // Starts with the clear-session flag off so that Reset Warnings can be seen turning it
        // back on.
        ui.setPromptToClearSession(false);
        final FutureTask<Boolean> shown = show(new PromptsSettingsPanel());
        final JDialog dialog = waitForDialog("Warnings");
        SwingUtilities.invokeAndWait(() -> {
            // Reset Warnings turns the prompts on, including clear-session; the next click turns
            // only the save-sessions prompt off again, and OK saves that state.
            find(dialog, AbstractButton.class, "Reset Warnings").doClick();
            find(dialog, AbstractButton.class, "Prompt to save sessions").doClick();
            find(dialog, AbstractButton.class, "OK").doClick();
        });
        assertTrue(shown.get());
        assertFalse(ui.isPromptToSaveSessions());
        assertTrue(ui.isPromptToClearSession());
        // Reloading the file shows OK also wrote the flags to disk, not just to memory.
        assertFalse(CharlesConfiguration.load(ctx.getConfigurationFile()).getUserInterfaceConfiguration().isPromptToSaveSessions());
    }

    @Test
    void aBadNumberIsNamedAndKeepsTheDialogOpen() throws Exception {
        // "80x" does not parse, so preSave throws with a message naming the Port field.
        final JTextField port = new JTextField("80x");
        // A one-element array lets the anonymous panel increment a counter the test can read.
        final int[] saves = {0};
        final SettingsPanel panel = new SettingsPanel("Numbers") {
            @Override
            public boolean preSave() throws SettingsException {
                prefToInt("Port", port.getText(), true);
                return true;
            }

            @Override
            public boolean save() {
                // Counts each save call and always returns true.
                return ++saves[0] > 0;
            }
        };
        // Rules of the number helpers: a blank required value fails with a message naming the
        // field, and a non-number fails even when not required. Surrounding spaces are accepted,
        // so " 1.5 " gives 1.5, and an empty optional value gives 0.
        assertTrue(assertThrows(SettingsException.class, () -> panel.prefToDouble("Latency", " ", true)).getMessage().contains("Latency"));
        assertThrows(SettingsException.class, () -> panel.prefToDouble("Bandwidth", "fast", false));
        assertEquals(1.5, panel.prefToDouble("Bandwidth", " 1.5 ", true));
        assertEquals(0, panel.prefToInt("MTU", "", false));

        final FutureTask<Boolean> shown = show(panel);
        final JDialog dialog = waitForDialog("Numbers");
        // invokeLater, not invokeAndWait, because the click opens a modal error box that would
        // block this thread until closed.
        SwingUtilities.invokeLater(() -> find(dialog, AbstractButton.class, "OK").doClick());
        final JDialog error = waitForDialog("Error");
        // The error box's message names the field that failed to parse.
        assertTrue(find(error, JOptionPane.class, null).getMessage().toString().contains("Port"));
        SwingUtilities.invokeAndWait(() -> find(error, AbstractButton.class, "OK").doClick());
        // A failing preSave means save is never called and the settings dialog stays open.
        assertEquals(0, saves[0]);
        assertTrue(dialog.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            port.setText("8080");
            find(dialog, AbstractButton.class, "OK").doClick();
        });
        // Once the port parses, OK runs save exactly once and showDialog returns true.
        assertTrue(shown.get());
        assertEquals(1, saves[0]);
    }

    @Test
    void sslProxyingSaveTurnsDecryptionOnAndOff() {
        final ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
        // An SSL location already exists, yet the table stays disabled until the enable box is
        // ticked.
        pc.getSSLLocations().getLocationPatterns().add(new Location(null, "*.example.com", -1));
        final SSLProxyingPanel panel = new SSLProxyingPanel();
        final AbstractButton enable = find(panel, AbstractButton.class, "Enable SSL Proxying");
        assertFalse(find(panel, JTable.class, null).isEnabled());
        enable.doClick();
        assertTrue(find(panel, JTable.class, null).isEnabled());
        assertTrue(panel.save());
        assertTrue(pc.isDecryptSSL());
        assertTrue(LocationMatcher.matchesAny(new Location("https", "www.example.com", 443), pc.getSSLLocations().getLocationPatterns()));
        // Unticking and saving again turns decryption back off.
        enable.doClick();
        panel.save();
        assertFalse(pc.isDecryptSSL());
    }

    @Test
    void recordingSaveAddsAnExcludeRule() {
        // An include rule is set first so the test can check that adding an exclude rule leaves it
        // alone.
        ctx.getConfiguration().getRecordingConfiguration().getRecordHosts().getLocationPatterns().add(new Location(null, "keep.example.com", -1));
        final RecordingSettingsPanel panel = new RecordingSettingsPanel();
        // updateForm copies the configuration into the form before it is edited.
        panel.updateForm();
        // The exclude list is the second tab of the tabbed pane that is the panel's first
        // component.
        final Container exclude = (Container) ((JTabbedPane) panel.getComponent(0)).getComponentAt(1);
        // Add opens an editor on a new row; its text is set and then committed with
        // stopCellEditing so the value reaches the table before save.
        find(exclude, AbstractButton.class, "Add").doClick();
        final JTable table = find(exclude, JTable.class, null);
        ((JTextField) table.getEditorComponent()).setText("ads.example.com");
        table.getCellEditor().stopCellEditing();
        assertTrue(panel.save());

        final RecordingConfiguration rc = ctx.getConfiguration().getRecordingConfiguration();
        // The new host is excluded, while the included host is not excluded and stays first in the
        // include list.
        assertTrue(LocationMatcher.matchesAny(new Location("http", "ads.example.com", 80), rc.getIgnoreHosts().getLocationPatterns()));
        assertFalse(LocationMatcher.matchesAny(new Location("http", "keep.example.com", 80), rc.getIgnoreHosts().getLocationPatterns()));
        assertEquals("keep.example.com", rc.getRecordHosts().getLocationPatterns().get(0).getHost());
    }

    /**
     * Wraps showDialog in a FutureTask run on the event thread; get on the task blocks until the
     * dialog closes, then yields its result.
     */
    private static FutureTask<Boolean> show(SettingsPanel panel) {
        final FutureTask<Boolean> task = new FutureTask<>(() -> panel.showDialog(null));
        SwingUtilities.invokeLater(task);
        return task;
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

    /**
     * The first component of the type inside root, a button only with the text given.
     */
    private static <C extends Component> C find(Container root, Class<C> type, String text) {
        for (Component c : root.getComponents()) {
            // A non-null text is only meaningful for button types, because a text match casts the
            // component to AbstractButton; a null text takes the first component of the type.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // Depth-first: a container's children are searched before its later siblings.
            if (c instanceof Container) {
                final C found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
