package com.xk72.charles.gui.lib;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowUtils
{
	private WindowUtils()
	{
	}

	/**
	 * Closing the window disposes of it, as its Cancel does.
	 */
	public static void setup(Window window)
	{
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				e.getWindow().dispose();
			}
		});
	}
}
