package com.xk72.charles.gui.lib;

import java.awt.Font;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Sets the display font as the Swing default fonts.
 */
public final class FontApplier
{
	/** The look and feel's own fonts, taken before the first change. */
	private static final Map<Object, Font> defaults = new HashMap<Object, Font>();

	private FontApplier()
	{
	}

	/**
	 * Every default font takes the name and size given, each keeping its style; a null name or
	 * size keeps the look and feel's own.
	 */
	public static synchronized void applyFont(String name, Integer size)
	{
		if(defaults.isEmpty())
			for(Object key : Collections.list(UIManager.getDefaults().keys()))
				if(UIManager.get(key) instanceof Font)
					defaults.put(key, UIManager.getFont(key));
		for(Map.Entry<Object, Font> entry : defaults.entrySet())
		{
			Font font = entry.getValue();
			UIManager.put(entry.getKey(), new FontUIResource(name != null ? name : font.getName(), font.getStyle(), size != null ? size : font.getSize()));
		}
	}
}
