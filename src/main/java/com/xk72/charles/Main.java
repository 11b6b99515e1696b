/*
 * Starts the program: reads the configuration from the default file into a new shared context,
 * seeds the focused hosts from it, starts the proxy, then builds and shows the main window on the
 * Swing event thread with the configured font.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FontApplier;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the program: loads the configuration, starts the proxy and opens the main window.
 */
public final class Main
{
	public static void main(String[] args) throws Exception
	{
		File file = CharlesContext.getDefaultConfigurationFile();
		// The context must exist before the proxy starts, since ProxyControl takes the shared
		// instance.
		CharlesContext ctx = new CharlesContext(CharlesConfiguration.load(file), file);
		ctx.getHostFocusManager().setHosts(ctx.getConfiguration().getFocusConfiguration().getHosts());
		ProxyControl.start(true);
		UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
		SwingUtilities.invokeAndWait(() -> {
			FontApplier.applyFont(ui.getDisplayFont(), ui.getDisplayFontSize());
			new CharlesFrame(ctx).setVisible(true);
		});
	}
}
