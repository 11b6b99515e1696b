/*
 * Edits a Location through protocol, host and port text fields inside one panel. setLocation fills
 * the fields, and getLocation builds a new Location from whatever they hold at that moment.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Fields for a location pattern; an empty field, or a port that is not a number, matches anything.
 */
public class LocationField
{
	private final JTextField protocol = new JTextField(6);
	private final JTextField host = new JTextField(20);
	private final JTextField port = new JTextField(5);
	/**
	 * Because the panel is enable-aware, disabling it disables every field and label inside.
	 */
	private final JPanel panel = new EnableAwareJPanel(new MigLayout("ins 0", "[][fill,grow][][]"));

	public LocationField(String title, boolean showProtocol)
	{
		if(title != null)
			panel.setBorder(FormUtils.createTitledBorder(title));
		// When the protocol row is hidden, getLocation still reads the protocol field, which gives
		// null while it stays empty.
		if(showProtocol)
		{
			panel.add(new JLabel("Protocol:"));
			panel.add(protocol, "wrap");
		}
		panel.add(new JLabel("Host:"));
		panel.add(host);
		panel.add(new JLabel("Port:"));
		panel.add(port);
	}

	public Component getComponent()
	{
		return panel;
	}

	public void setLocation(Location location)
	{
		protocol.setText(location.getProtocol() != null ? location.getProtocol() : "");
		host.setText(location.getHost() != null ? location.getHost() : "");
		// A port of -1 means any port and is shown as an empty field.
		port.setText(location.getPort() != -1 ? String.valueOf(location.getPort()) : "");
	}

	public Location getLocation()
	{
		int portNumber = -1;
		try
		{
			// The text is trimmed first, so " 8080 " parses as 8080; text that is not a number
			// leaves -1.
			portNumber = Integer.parseInt(port.getText().trim());
		}
		catch(NumberFormatException e)
		{
		}
		// A blank protocol becomes null, while the host is kept as trimmed text even when it is
		// empty.
		return new Location(protocol.getText().isBlank() ? null : protocol.getText().trim(), host.getText().trim(), portNumber);
	}
}
