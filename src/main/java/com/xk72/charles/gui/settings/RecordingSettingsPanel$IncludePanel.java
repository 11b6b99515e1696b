/*
 * Lets the user edit the recording configuration's record-hosts list of location patterns in an
 * editable locations table. setPanelConfiguration loads the stored patterns into the table in
 * sorted order. getPanelConfiguration turns the current rows into a new
 * LocationPatternConfiguration and sets it on the RecordingConfiguration it is given.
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

class RecordingSettingsPanel$IncludePanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private final LocationsTableHelper includeTable;
    final RecordingSettingsPanel owner;

    public RecordingSettingsPanel$IncludePanel(RecordingSettingsPanel outer) {
        super(outer, CharlesContext.getInstance().getBundle().getString("settings.recording.include.name"));

        this.owner = outer;
        this.setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.include.help"));

        this.setLayout(FormUtils.createColumnLayout());
        this.includeTable = new LocationsTableHelper();
        this.includeTable.setTitle("Include Locations");
        this.includeTable.setBlurb(this.ctx.getBundle().getString("settings.recording.include.blurb"));
        this.add(this.includeTable.getComponent());
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration rc) {
        // Wraps whatever rows the table holds now in a new configuration object, so the stored
        // record-hosts list is replaced as a whole rather than edited entry by entry.
        rc.setRecordHosts(new LocationPatternConfiguration(this.includeTable.getTableModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration rc) {
        List patterns = ObjectEquality.toList(rc.getRecordHosts().getLocationPatterns());
        // Sorting with LocationPatternComparator before setRows means the table order comes from
        // the comparator, not from the order of the stored patterns.
        Collections.sort(patterns, new LocationPatternComparator());
        this.includeTable.getTableModel().setRows(patterns);
    }
}
