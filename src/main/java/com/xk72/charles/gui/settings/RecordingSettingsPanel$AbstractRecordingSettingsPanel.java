package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

/**
 * A page of RecordingSettingsPanel: it edits its part of the recording configuration.
 */
abstract class RecordingSettingsPanel$AbstractRecordingSettingsPanel extends SettingsPanel {
    RecordingSettingsPanel$AbstractRecordingSettingsPanel(RecordingSettingsPanel owner, String title) {
        super(title);
    }

    protected abstract void getPanelConfiguration(RecordingConfiguration rc);

    protected abstract void setPanelConfiguration(RecordingConfiguration rc);

    /**
     * On its own, a page writes its part into the current recording configuration.
     */
    @Override
    public boolean save() {
        getPanelConfiguration(ctx.getConfiguration().getRecordingConfiguration());
        return true;
    }
}
