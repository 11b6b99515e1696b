/*
 * Shows the include and exclude pages as tabs and serves the import/export hooks by calling both
 * pages in turn. Loading shows the live recording configuration in each page. Saving fills one
 * fresh RecordingConfiguration from both pages, which the base class then puts in place of the old
 * one. The pages' own save methods are not called from here.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JTabbedPane;

/**
 * The recording rules: the include and exclude pages as tabs, saved together.
 */
public class RecordingSettingsPanel extends AbstractImportExportSettingsPanel<RecordingConfiguration> {
    private final RecordingSettingsPanel$IncludePanel includePanel = new RecordingSettingsPanel$IncludePanel(this);
    private final RecordingSettingsPanel$ExcludePanel excludePanel = new RecordingSettingsPanel$ExcludePanel(this);

    public RecordingSettingsPanel() {
        super("Recording Settings");
        setLayout(FormUtils.createColumnLayout());
        final JTabbedPane tabs = new JTabbedPane();
        for (RecordingSettingsPanel$AbstractRecordingSettingsPanel page : new RecordingSettingsPanel$AbstractRecordingSettingsPanel[] {includePanel, excludePanel}) {
            // Each page's title becomes the tab text and its help becomes the tab tooltip.
            tabs.addTab(page.getTitle(), null, page, page.getHelp());
        }
        add(tabs);
    }

    @Override
    protected RecordingConfiguration getConfiguration() {
        return ctx.getConfiguration().getRecordingConfiguration();
    }

    @Override
    protected RecordingConfiguration newConfiguration() {
        return new RecordingConfiguration();
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration rc) {
        // Both pages write into the same fresh object, include first, so the saved section holds
        // only what the two pages write.
        includePanel.getPanelConfiguration(rc);
        excludePanel.getPanelConfiguration(rc);
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration rc) {
        includePanel.setPanelConfiguration(rc);
        excludePanel.setPanelConfiguration(rc);
    }
}
