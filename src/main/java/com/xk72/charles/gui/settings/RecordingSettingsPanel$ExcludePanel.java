/*
 * Lets the user edit the recording configuration's ignore-hosts list of location patterns in an
 * editable locations table. setPanelConfiguration fills the table from a RecordingConfiguration in
 * sorted order. getPanelConfiguration writes the table rows back as a new
 * LocationPatternConfiguration, so the table holds the working copy between the two calls.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.net.LocationPatternComparator;
import com.xk72.util.ObjectEquality;

import java.util.Collections;
import java.util.List;

class RecordingSettingsPanel$ExcludePanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private final LocationsTableHelper excludeTable;
    final RecordingSettingsPanel owner;

    public RecordingSettingsPanel$ExcludePanel(RecordingSettingsPanel outer) {
        super(outer, CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.name"));

        this.owner = outer;
        this.setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.help"));

        this.setLayout(FormUtils.createColumnLayout());
        this.excludeTable = new LocationsTableHelper();
        this.excludeTable.setTitle("Exclude Locations");
        this.excludeTable.setBlurb(this.ctx.getBundle().getString("settings.recording.exclude.blurb"));
        this.add(this.excludeTable.getComponent());
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration rc) {
        // Builds a new pattern configuration from the rows the table holds at this moment and sets
        // it as the ignore-hosts value, so any edits made in the table replace the stored list as
        // a whole.
        rc.setIgnoreHosts(new LocationPatternConfiguration(this.excludeTable.getTableModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration rc) {
        List patterns = ObjectEquality.toList(rc.getIgnoreHosts().getLocationPatterns());
        // Sorts the list in place with LocationPatternComparator, so the table shows the patterns
        // in a consistent order whatever order they were stored in.
        Collections.sort(patterns, new LocationPatternComparator());
        this.excludeTable.getTableModel().setRows(patterns);
    }
}
