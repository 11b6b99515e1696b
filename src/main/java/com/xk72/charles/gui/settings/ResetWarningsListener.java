package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ticks the warning boxes again; like every box, they are stored on save.
 */
class ResetWarningsListener implements ActionListener {
    private final PromptsSettingsPanel panel;

    ResetWarningsListener(PromptsSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.bPromptToSaveSessions.setSelected(true);
        panel.bPromptToClearSessions.setSelected(true);
    }
}
