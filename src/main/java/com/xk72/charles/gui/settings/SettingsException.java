package com.xk72.charles.gui.settings;

/**
 * A value in a settings form that cannot be saved; the message tells the user which and why.
 */
public class SettingsException extends Exception {
    public SettingsException(String message) {
        super(message);
    }
}
