/*
 * Settings panel with two checkboxes for the save-session and clear-session prompts and a button
 * to reset warnings. The checkboxes are loaded from the user interface configuration once, in the
 * constructor, and save writes their current state back. Edits made in the configuration while the
 * panel is open are not shown, and save overwrites them.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class PromptsSettingsPanel extends SettingsPanel {
    final JCheckBox bPromptToSaveSessions = new JCheckBox("Prompt to save sessions");
    final JCheckBox bPromptToClearSessions = new JCheckBox("Warn when clearing a session");
    private final JButton bResetWarnings = new JButton("Reset Warnings");

    public static void main(final String[] args) {
        new PromptsSettingsPanel().test();
    }

    public PromptsSettingsPanel() {
        super("Warnings");

        // set stored values into components
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        // Both flags come from the same configuration object that save later writes to, so an
        // unchanged panel saves the values it read.
        bPromptToSaveSessions.setSelected(userInterfaceConfiguration.isPromptToSaveSessions());
        bPromptToClearSessions.setSelected(userInterfaceConfiguration.isPromptToClearSession());

        // register listeners
        bResetWarnings.addActionListener(new ResetWarningsListener(this));

        // layout
        setLayout(FormUtils.createFormLayout(null, false, false));
        add(bPromptToSaveSessions);
        add(bPromptToClearSessions);
        add(bResetWarnings);
    }

    @Override
    public boolean save() {
        // save all values from components into stored values
        final UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        userInterfaceConfiguration.setPromptToSaveSessions(bPromptToSaveSessions.isSelected());
        userInterfaceConfiguration.setPromptToClearSession(bPromptToClearSessions.isSelected());
        // Nothing is validated, so save always reports success.
        return true;
    }
}
