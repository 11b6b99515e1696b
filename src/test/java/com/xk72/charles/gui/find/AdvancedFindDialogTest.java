/*
 * Drives the Find in Session dialog through the real CharlesFrame on the Swing thread. It searches
 * for "hello" across two transactions and steps forward and back through the hits, checking that
 * they wrap around. It checks that the selected transaction and the selected text follow the
 * dialog, then removes transactions from the session and waits for the hit count to drop.
 */
package com.xk72.charles.gui.find;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class AdvancedFindDialogTest
{
	private CharlesFrame frame;
	private AdvancedFindDialog dialog;

	@AfterEach
	void close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void searchStepsThroughHitsAndDropsRemovedOnes() throws Exception
	{
		Session session = new CharlesContext(new CharlesConfiguration(), null).getSession();
		// "one hello" gives one hit, and "Hello, hello" gives two in a search that ignores case,
		// for the three results awaited below.
		Transaction a = SearcherTest.transaction("a.test", null, null, "one hello");
		Transaction b = SearcherTest.transaction("b.test", null, null, "Hello, hello");
		session.addChild(a);
		session.addChild(b);
		SwingUtilities.invokeAndWait(() -> {
			frame = new CharlesFrame(CharlesContext.getInstance());
			frame.setVisible(true);
			// Finds the menu item by its text in the second menu and clicks it, which opens the
			// dialog.
			for (int i = 0; i < frame.getJMenuBar().getMenu(1).getItemCount(); i++)
			{
				JMenuItem item = frame.getJMenuBar().getMenu(1).getItem(i);
				if ("Find in Session…".equals(item.getText())) item.doClick();
			}
			// Takes the showing AdvancedFindDialog from all open windows.
			for (Window w : Window.getWindows())
				if (w instanceof AdvancedFindDialog && w.isShowing()) dialog = (AdvancedFindDialog) w;
			dialog.input.setSelectedItem("hello");
			dialog.findButton.doClick();
		});
		waitFor("Displaying 3 results");

		SwingUtilities.invokeAndWait(() -> {
			ModelNodeHit first = dialog.findNextHit();
			assertSame(a, first.getTransaction());
			assertSame(b, dialog.findNextHit().getTransaction());
			ModelNodeHit last = dialog.findNextHit();
			// After the last hit, findNextHit wraps to the first; findPreviousHit from the first
			// wraps back to the last.
			assertSame(first, dialog.findNextHit());
			assertSame(last, dialog.findPreviousHit());
			// From the last hit, next wraps to the first, so transaction a is selected and its
			// "hello" is highlighted.
			dialog.nextButton.doClick();
			assertSame(a, frame.getSessionFrame().getSelectedModelNode());
			assertEquals("hello", selectedText(frame));
			// The search just run is stored in the input's history as a HistoryItem at the top.
			assertTrue(dialog.input.getItemAt(0) instanceof HistoryItem);
		});

		// Removing a drops its one hit, leaving b's two; removing all children leaves none.
		session.removeChild(a);
		waitFor("Displaying 2 results");
		session.removeAllChildren();
		waitFor("Displaying 0 results");
	}

	private void waitFor(String status) throws Exception
	{
		String[] text = new String[1];
		// Reads the status label on the Swing thread every 20 ms until it matches; there is no
		// limit here beyond the 30 s class timeout.
		do
		{
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> text[0] = dialog.statusLabel.getText());
		}
		while (!status.equals(text[0]));
	}

	private static String selectedText(Container c)
	{
		for (Component child : c.getComponents())
		{
			// Looks depth-first for a showing JTextArea with a selection and returns its selected
			// text, or null if none is found.
			String s = child instanceof JTextArea && child.isShowing() ? ((JTextArea) child).getSelectedText()
					: child instanceof Container ? selectedText((Container) child) : null;
			if (s != null) return s;
		}
		return null;
	}
}
