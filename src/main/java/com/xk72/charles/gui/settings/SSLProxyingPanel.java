/*
 * Settings page that switches SSL proxying on or off and edits the list of locations it applies
 * to. The constructor reads the current ProxyConfiguration to seed both the enable toggle and the
 * locations table. save writes the toggle state and the table rows back into that configuration
 * and then asks the proxy manager to reconfigure, so the change takes effect.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolEnablePanel;

public class SSLProxyingPanel extends SettingsPanel {
    private final ToolEnablePanel modePanel;
    private final LocationsTableHelper locations;

    public SSLProxyingPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.proxy.ssl.name"));
        this.setHelp(this.ctx.getBundle().getString("settings.proxy.ssl.help"));

        final ProxyConfiguration pc = this.ctx.getConfiguration().getProxyConfiguration();

        this.modePanel = new ToolEnablePanel("SSL Proxying", 1);
        this.locations = new LocationsTableHelper(pc.getSSLLocations().getLocationPatterns(), false, false);
        this.locations.setTitle("Locations");
        // Registers the locations table as a dependent of the enable toggle panel, tying the two
        // controls together.
        this.modePanel.addDependent(this.locations);

        this.configure(pc);

        this.setLayout(FormUtils.createFormLayout(null, false, false));

        this.add(FormUtils.createBlurbLabel(this.ctx.getBundle().getString("settings.proxy.ssl.blurb")));

        this.add(this.modePanel.getComponent());
        this.add(this.locations.getComponent());
    }

    void configure(ProxyConfiguration pc) {
        this.modePanel.setToolEnabled(pc.isDecryptSSL());
    }

    @Override
    public boolean save() {
        final ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
        pc.setDecryptSSL(this.modePanel.isToolEnabled());

        pc.setSSLLocations(new LocationPatternConfiguration(this.locations.getTableModel().getRows()));

        // Runs only after both the decrypt flag and the locations are written, so reconfiguration
        // sees the two new values together.
        CharlesContext.getInstance().getProxyManager().reconfigure();

        return true;
    }

    public void updateForm() {
    }
}
