/*
 * Builds the main window around a session frame for the context's session, with File, Edit and
 * Proxy menus whose items open settings dialogs, find, export or quit. The last frame built is
 * kept in a static field for getFrame. Closing the window goes through quit, which saves the
 * configuration, stops the proxy and exits.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.Exporter;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.settings.ImportExportDialog;
import com.xk72.charles.gui.settings.PromptsSettingsPanel;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.SSLProxyingPanel;
import com.xk72.charles.gui.settings.ServerSSLCertificateSettingsPanel;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;
import com.xk72.charles.gui.session.SessionFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The main window: the session frame and the menus.
 */
public class CharlesFrame extends JFrame
{
	/**
	 * Set by the constructor, so it is null until a frame is built and then holds the latest one.
	 */
	private static CharlesFrame frame;

	protected final CharlesContext ctx;
	protected final SessionFrame sessionFrame;
	protected final JMenu fileMenu = new JMenu("File");
	protected final JMenu editMenu = new JMenu("Edit");
	protected final JMenu proxyMenu = new JMenu("Proxy");
	private AdvancedFindDialog findDialog;

	public CharlesFrame(CharlesContext ctx)
	{
		super("Web Debugging Proxy");
		frame = this;
		this.ctx = ctx;
		// The session frame shows the context's session and fills the window.
		sessionFrame = new SessionFrame(ctx.getSession());
		setContentPane(sessionFrame);

		addItem(fileMenu, "Export Session…", () -> exportSession(new CsvExporter()));
		addItem(fileMenu, "Import/Export Settings…", () -> new ImportExportDialog(this).setVisible(true));
		addItem(fileMenu, "Quit", this::quit);
		addItem(editMenu, "Clear Session", sessionFrame::clearSession);
		// Reuses the find dialog while it is still displayable; once it is disposed, a new one is
		// built.
		addItem(editMenu, "Find in Session…", () -> (findDialog = findDialog != null && findDialog.isDisplayable() ? findDialog : new AdvancedFindDialog(this, sessionFrame)).setVisible(true));
		addItem(editMenu, "Warnings…", () -> new PromptsSettingsPanel().showDialog(this));
		addItem(proxyMenu, "Throttle Settings…", () -> new ThrottleSettingsPanel().showDialog(this));
		addItem(proxyMenu, "SSL Proxying Settings…", () -> new SSLProxyingPanel().showDialog(this));
		addItem(proxyMenu, "Root Certificate…", () -> new ServerSSLCertificateSettingsPanel().showDialog(this));
		addItem(proxyMenu, "Recording Settings…", () -> new RecordingSettingsPanel().showDialog(this));
		JMenuBar bar = new JMenuBar();
		bar.add(fileMenu);
		bar.add(editMenu);
		bar.add(proxyMenu);
		setJMenuBar(bar);

		// Closing does nothing by itself; the listener below routes it through quit so the
		// configuration is saved first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				quit();
			}
		});
		setSize(1000, 700);
	}

	public static CharlesFrame getFrame()
	{
		return frame;
	}

	public SessionFrame getSessionFrame()
	{
		return sessionFrame;
	}

	/**
	 * There is one session frame, always shown: bringing it forward brings the window forward.
	 */
	public void bringToFront(AbstractSessionFrame sessionFrame)
	{
		toFront();
	}

	protected static JMenuItem addItem(JMenu menu, String text, Runnable action)
	{
		JMenuItem item = new JMenuItem(text);
		// The event is dropped; the action takes no arguments.
		item.addActionListener(e -> action.run());
		menu.add(item);
		return item;
	}

	private void exportSession(Exporter exporter)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(exporter.getDefaultFileName()));
		// Cancel or an error in the dialog leaves without exporting.
		if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			exporter.exportToFile(ctx.getSession(), chooser.getSelectedFile());
		}
		catch(IOException e)
		{
			// The failure is shown to the user, or only logged without a display.
			ctx.error("Could not export the session: " + e.getMessage());
		}
	}

	private void quit()
	{
		// Saving comes before stopping and exiting; with no configuration file nothing is written.
		ctx.saveConfiguration();
		ctx.getProxyManager().stop();
		dispose();
		// System.exit ends the JVM, so any other threads still running stop too.
		System.exit(0);
	}
}
