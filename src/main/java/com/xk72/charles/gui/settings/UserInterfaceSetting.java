package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FontApplier;
import com.xk72.util.ObjectEquality;

/**
 * Remembers the font read before an edit, so applyChanges can tell whether the font needs
 * reapplying.
 */
final class UserInterfaceSetting extends AbstractConfigurationSetting {

    /**
     * Snapshot from the last readFromConfiguration; null until then, and never refreshed by
     * applyChanges.
     */
    private String displayFont = null;

    private Integer displayFontSize = null;

    UserInterfaceSetting(String string, Class class1) {
        super(string, class1);
    }

    private static UserInterfaceConfiguration getUserInterfaceConfiguration(ImportExportDialog.CharlesExport e) {
        return e.getUserInterfaceConfiguration();
    }

    private static void setUserInterfaceConfiguration(ImportExportDialog.CharlesExport e, UserInterfaceConfiguration u) {
        e.setUserInterfaceConfiguration(u);
    }

    private UserInterfaceConfiguration loadFontSettings(CharlesConfiguration c) {
        UserInterfaceConfiguration u = c.getUserInterfaceConfiguration();
        this.displayFont = u.getDisplayFont();
        this.displayFontSize = u.getDisplayFontSize();
        return u;
    }

    private static void setUserInterfaceConfiguration(CharlesConfiguration c, UserInterfaceConfiguration u) {
        c.setUserInterfaceConfiguration(u);
    }

    /**
     * Call after readFromConfiguration took the old values and the new ones were written; reading
     * after the write leaves nothing to detect.
     */
    @Override
    public void applyChanges() {
        CharlesConfiguration c = CharlesContext.getInstance().getConfiguration();
        UserInterfaceConfiguration ui = c.getUserInterfaceConfiguration();
        String displayFont = ui.getDisplayFont();
        Integer displayFontSize = ui.getDisplayFontSize();
        boolean fontChanged = !ObjectEquality.equal(this.displayFont, displayFont) || !ObjectEquality.equal(this.displayFontSize, displayFontSize);
        CharlesFrame f = CharlesFrame.getFrame();
        // Font and frame refresh only when name or size differs; a second call without a fresh
        // read reapplies again.
        if (fontChanged) {
            FontApplier.applyFont(displayFont, displayFontSize);
            UISettingsPanel.refreshFrame(f);
        }
    }

    /**
     * Takes the font snapshot as a side effect, so call it before writing new values.
     */
    @Override
    public Configuration readFromConfiguration(CharlesConfiguration c) {
        UserInterfaceConfiguration u = c.getUserInterfaceConfiguration();
        this.displayFont = u.getDisplayFont();
        this.displayFontSize = u.getDisplayFontSize();
        return u;
    }

    @Override
    public void writeToConfiguration(CharlesConfiguration c, Configuration s) {
        c.setUserInterfaceConfiguration((UserInterfaceConfiguration) s);
    }

    @Override
    public Configuration readFromExport(ImportExportDialog.CharlesExport e) {
        return e.getUserInterfaceConfiguration();
    }

    @Override
    public void writeToExport(ImportExportDialog.CharlesExport e, Configuration s) {
        e.setUserInterfaceConfiguration((UserInterfaceConfiguration) s);
    }
}
