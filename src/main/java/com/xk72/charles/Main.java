package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.CharlesFrame;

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
		CharlesContext ctx = new CharlesContext(CharlesConfiguration.load(file), file);
		ProxyControl.start(true);
		SwingUtilities.invokeAndWait(() -> new CharlesFrame(ctx).setVisible(true));
	}
}
