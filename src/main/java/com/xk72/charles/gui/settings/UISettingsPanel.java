package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.CharlesFrame;

import javax.swing.SwingUtilities;

/**
 * Brings the main window up to date with changed user interface settings.
 */
final class UISettingsPanel {
    private UISettingsPanel() {
    }

    /**
     * Redraws the frame with the current Swing default fonts; null, when no window is open, does nothing.
     */
    static void refreshFrame(CharlesFrame frame) {
        if (frame != null) {
            SwingUtilities.updateComponentTreeUI(frame);
            frame.validate();
            frame.repaint();
        }
    }
}
