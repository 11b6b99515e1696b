package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * The layouts, labels and borders the settings forms and dialogs share.
 */
public final class FormUtils
{
	private FormUtils()
	{
	}

	/**
	 * Sections stacked one under the other, each as wide as the panel.
	 */
	public static LayoutManager createPanelLayout()
	{
		return new MigLayout("wrap,fillx,ins 0", "[fill,grow]");
	}

	/**
	 * One column whose components grow both ways.
	 */
	public static LayoutManager createColumnLayout()
	{
		return new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[fill,grow]");
	}

	/**
	 * A form, one row per component; columns null gives one column as wide as the form.
	 */
	public static LayoutManager createFormLayout(String columns, boolean fill, boolean insets)
	{
		return new MigLayout("wrap," + (fill ? "fill" : "fillx") + (insets ? "" : ",ins 0"), columns != null ? columns : "[fill,grow]");
	}

	/**
	 * A paragraph of text that wraps.
	 */
	public static JLabel createBlurbLabel(String text)
	{
		return new JLabel("<html><body style='width: 320px'>" + text + "</body></html>");
	}

	/**
	 * A small grey note under a field.
	 */
	public static JLabel createHintLabel(String text)
	{
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 2));
		label.setForeground(Color.GRAY);
		return label;
	}

	public static Border createTitledBorder(String title)
	{
		return BorderFactory.createTitledBorder(title);
	}
}
