/*
 * Base for settings pages: subclasses implement save and may override preSave and updateForm, and
 * showDialog wraps the page in a modal dialog. OK runs preSave and then save; only when both
 * return true does it write the configuration file and close. A SettingsException from either
 * shows its message in an error box and leaves the dialog open. prefToInt and prefToDouble turn
 * form text into numbers and reject bad input with readable messages.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;

/**
 * A page of settings, shown in a modal OK/Cancel dialog that saves it.
 */
public abstract class SettingsPanel extends JPanel {
    protected final CharlesContext ctx = CharlesContext.getInstance();
    @Getter
    private final String title;
    @Getter
    @Setter
    private String help;

    public SettingsPanel(String title) {
        this.title = title;
    }

    /**
     * Checks the form before save; false or a SettingsException keeps the dialog open.
     */
    public boolean preSave() throws SettingsException {
        return true;
    }

    /**
     * Stores the form's values in the configuration.
     */
    public abstract boolean save();

    /**
     * Brings the form up to date just before the dialog shows.
     */
    public void updateForm() {
    }

    /**
     * With no owner, the dialog has no parent window and is centred on the screen.
     */
    public void test() {
        showDialog(null);
    }

    /**
     * Shows the panel in a modal dialog over the owner's window. OK runs preSave, then save, then
     * saves the configuration file; returns true when that happened.
     */
    public boolean showDialog(Component owner) {
        // A null owner or a Window is used as is. Any other component is replaced by its window
        // ancestor, which may be null.
        final Window window = owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        final JDialog dialog = new JDialog(window, title, Dialog.ModalityType.APPLICATION_MODAL);
        // The flag is an array so the OK lambda can set it. showDialog reads it only after the
        // modal dialog has closed.
        final boolean[] saved = {false};
        final JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            try {
                // save is skipped when preSave returns false. A false from either call keeps the
                // dialog open without any message.
                if (preSave() && save()) {
                    ctx.saveConfiguration();
                    saved[0] = true;
                    dialog.dispose();
                }
            } catch (SettingsException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());

        final JPanel content = new JPanel(FormUtils.createFormLayout(null, true, true));
        // A hint label is added only when help has been set.
        if (help != null) {
            content.add(FormUtils.createHintLabel(help));
        }
        content.add(this, "grow,push");
        content.add(cancel, "split 2,gapbefore push,sg button");
        content.add(ok, "sg button");
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        // The form is filled before pack, so the dialog is sized to the loaded values.
        updateForm();
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // Because the dialog is modal, this blocks until OK or Cancel disposes it.
        dialog.setVisible(true);
        return saved[0];
    }

    public int prefToInt(String name, String text, boolean required) throws SettingsException {
        final String value = prefText(name, text, required);
        try {
            // Text that is empty is accepted only when the field is not required, and then gives
            // 0. For example, " 42 " gives 42, while "4.5" throws the whole-number message.
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SettingsException(name + " must be a whole number, not \"" + value + "\".");
        }
    }

    public double prefToDouble(String name, String text, boolean required) throws SettingsException {
        final String value = prefText(name, text, required);
        try {
            return value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new SettingsException(name + " must be a number, not \"" + value + "\".");
        }
    }

    private static String prefText(String name, String text, boolean required) throws SettingsException {
        // Null is treated as empty, and surrounding spaces are trimmed before the required check
        // and before parsing.
        final String value = text == null ? "" : text.trim();
        if (value.isEmpty() && required) {
            throw new SettingsException(name + " must be filled in.");
        }
        return value;
    }
}
