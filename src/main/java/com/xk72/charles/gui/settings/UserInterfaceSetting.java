/*
 * Moves the UserInterfaceConfiguration between the live CharlesConfiguration and an export, and
 * reapplies the display font when it has changed. readFromConfiguration records the font name and
 * size it sees in two fields. applyChanges later compares those fields with the context's current
 * configuration and, only when they differ, applies the font and refreshes the main frame.
 * readFromConfiguration should therefore run before applyChanges, and applyChanges never updates
 * the recorded values.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FontApplier;
import com.xk72.util.ObjectEquality;

final class UserInterfaceSetting extends AbstractConfigurationSetting {

    /**
     * Holds the font name and size from the last readFromConfiguration; both stay null until that
     * method first runs.
     */
    private String displayFont = null;

    private Integer displayFontSize = null;

    UserInterfaceSetting(String name, Class configurationClass) {
        super(name, configurationClass);
    }

    private static UserInterfaceConfiguration getUserInterfaceConfiguration(ImportExportDialog.CharlesExport export) {
        return export.getUserInterfaceConfiguration();
    }

    private static void setUserInterfaceConfiguration(ImportExportDialog.CharlesExport export, UserInterfaceConfiguration ui) {
        export.setUserInterfaceConfiguration(ui);
    }

    /**
     * Takes the same record-and-return steps as readFromConfiguration.
     */
    private UserInterfaceConfiguration loadFontSettings(CharlesConfiguration config) {
        UserInterfaceConfiguration ui = config.getUserInterfaceConfiguration();
        this.displayFont = ui.getDisplayFont();
        this.displayFontSize = ui.getDisplayFontSize();
        return ui;
    }

    private static void setUserInterfaceConfiguration(CharlesConfiguration config, UserInterfaceConfiguration ui) {
        config.setUserInterfaceConfiguration(ui);
    }

    @Override
    public void applyChanges() {
        CharlesConfiguration config = CharlesContext.getInstance().getConfiguration();
        UserInterfaceConfiguration ui = config.getUserInterfaceConfiguration();
        String displayFont = ui.getDisplayFont();
        Integer displayFontSize = ui.getDisplayFontSize();
        // A difference in either part counts: recorded name A at size 12 against current name A at
        // size 14 gives true.
        boolean fontChanged = !ObjectEquality.equal(this.displayFont, displayFont) || !ObjectEquality.equal(this.displayFontSize, displayFontSize);
        CharlesFrame frame = CharlesFrame.getFrame();
        if (fontChanged) {
            // Applies the values from the context's configuration, not the recorded ones; since
            // the recorded values stay as they were, calling applyChanges again reapplies the same
            // font.
            FontApplier.applyFont(displayFont, displayFontSize);
            UISettingsPanel.refreshFrame(frame);
        }
    }

    @Override
    public Configuration readFromConfiguration(CharlesConfiguration config) {
        UserInterfaceConfiguration ui = config.getUserInterfaceConfiguration();
        this.displayFont = ui.getDisplayFont();
        this.displayFontSize = ui.getDisplayFontSize();
        return ui;
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration config, Configuration updated) {
        config.setUserInterfaceConfiguration((UserInterfaceConfiguration) updated);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport export) {
        return export.getUserInterfaceConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport export, Configuration updated) {
        export.setUserInterfaceConfiguration((UserInterfaceConfiguration) updated);
    }
}
