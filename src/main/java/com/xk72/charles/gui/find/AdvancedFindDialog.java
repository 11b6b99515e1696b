/*
 * Collects search text and options from its controls into a FindOptions and starts a Searcher with
 * the dialog's callback. Hits land in a HitsTreeModel that is shown in a tree whose leaves are
 * ModelNodeHit objects. Next and Previous walk that tree depth-first from the current selection,
 * wrapping through the root, and select the hit in the session frame. The dialog listens to the
 * session and handles node removals later on the Swing event thread. Past searches are kept as
 * HistoryItem entries in the editable combo box, newest first.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.WindowUtils;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.trees.SessionTreeCellRenderer;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * "Find in Session" dialog.
 */
public class AdvancedFindDialog extends JDialog implements ModelDescendantListener, ModelListener
{
	/**
	 * Upper bound on combo entries; once addHistory pushes the count above it, the last and oldest
	 * entry is dropped.
	 */
	private static final int MAX_HISTORY = 50;
	private final CharlesFrame owner;
	final AbstractSessionFrame sessionFrame;
	final JButton findButton;
	final JButton nextButton;
	final JButton previousButton;
	final JComboBox input;
	final JCheckBox caseSensitive;
	final JCheckBox wholeWords;
	final JCheckBox regEx;
	final JCheckBox whereRequestHeader;
	final JCheckBox whereRequestBody;
	final JCheckBox whereResponseHeader;
	final JCheckBox whereResponseBody;
	final JRadioButton scopeSession;
	final JRadioButton scopeSelection;
	final JRadioButton scopePath;
	final JTextField path;
	final JLabel statusLabel;
	final JTree tree;
	final HitsTreeModel hitsTreeModel;
	/**
	 * Built during field initialization, before the constructor body runs, so at that moment the
	 * dialog's other final fields are still unassigned.
	 */
	private final SearchCallback callback = new FindCallback(this);

	public AdvancedFindDialog(final CharlesFrame owner, final AbstractSessionFrame sessionFrame)
	{
		// With a null owner frame the dialog is not tied to the CharlesFrame window; it is placed
		// relative to that frame at the end of the constructor instead.
		super((Frame)null, "Find in " + sessionFrame.getName());
		this.owner = owner;
		this.sessionFrame = sessionFrame;

		// Add listeners
		this.owner.addComponentListener(new OwnerComponentListener(this));
		// Registered for both descendant and direct-child events; the child handlers below forward
		// to the descendant handlers, so both kinds reach the same code.
		Session session = this.sessionFrame.getSession();
		session.addModelDescendantListener(this);
		session.addModelListener(this);

		// Create ctrls
		this.input = new JComboBox();
		input.setEditable(true);

		// With this editor the list holds HistoryItem objects, so buildOptions must unwrap a
		// chosen item to get its text.
		input.setEditor(new HistoryComboBoxEditor(this));

		input.addItemListener(new InputItemListener(this));

		caseSensitive = new MyCompactCheckBox("Case sensitive");
		wholeWords = new MyCompactCheckBox("Whole words only");
		regEx = new MyCompactCheckBox("Regular expression");

		// Create scope ctrls
		ButtonGroup bg = new ButtonGroup();
		scopeSession = new JRadioButton("Session");
		scopeSelection = new JRadioButton("Selected");
		scopePath = new JRadioButton("Path");
		path = new JTextField(20);
		// Starts disabled because Session, not Path, is the scope selected by default.
		path.setEnabled(false);
		bg.add(scopeSession);
		bg.add(scopeSelection);
		bg.add(scopePath);
		scopeSession.setSelected(true);
		scopePath.addItemListener(new ScopePathItemListener(this));

		// Create where ctrls
		whereRequestHeader = new JCheckBox("Request Header");
		whereRequestBody = new JCheckBox("Request Body");
		whereResponseHeader = new JCheckBox("Response Header");
		whereResponseBody = new JCheckBox("Response Body");

		// Select everything by default
		whereRequestHeader.setSelected(true);
		whereRequestBody.setSelected(true);
		whereResponseHeader.setSelected(true);
		whereResponseBody.setSelected(true);

		// Layout dialog
		Container root = getContentPane();
		root.setLayout(new MigLayout("wrap,fill", "[]"));
		root.add(new JLabel("Text to find:"), "aligny top,label,split 3");

		// Text input with wildcard hint
		JPanel text = new JPanel(new GridLayout(2, 1));
		text.add(input);
		text.add(FormUtils.createHintLabel("* matches any string, ? matches any character, \\ escapes *, ? and \\"));
		root.add(text, "aligny top,growx");

		// Checkboxes
		JPanel checkBoxes = new JPanel(new GridLayout(3, 1));
		checkBoxes.add(regEx);
		checkBoxes.add(caseSensitive);
		checkBoxes.add(wholeWords);
		root.add(checkBoxes, "aligny top");

		// Scope
		JPanel scope = new JPanel(new MigLayout("ins 0", "[][][][fill,grow]"));
		scope.setBorder(FormUtils.createTitledBorder("Scope"));
		scope.add(scopeSession);
		scope.add(scopeSelection);
		scope.add(scopePath);
		scope.add(path);
		root.add(scope, "growx");

		// Where
		JPanel where = new JPanel(new GridLayout(1, 4));
		where.setBorder(FormUtils.createTitledBorder("Search In"));
		where.add(whereRequestHeader);
		where.add(whereRequestBody);
		where.add(whereResponseHeader);
		where.add(whereResponseBody);
		root.add(where, "growx");

		// Create the next/previous actions
		KeyStroke nextKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask());
		AbstractAction nextAction = new NextAction(this,
				"Next", null, "Next ("
						+ KeyEvent.getKeyModifiersText(nextKeyStroke.getModifiers())
						+ KeyEvent.getKeyText(nextKeyStroke.getKeyCode()) + ")");
		KeyStroke previousKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()
				| ActionEvent.SHIFT_MASK);
		AbstractAction previousAction = new PreviousAction(this,
				"Previous", null, "Previous ("
						+ KeyEvent.getKeyModifiersText(previousKeyStroke.getModifiers())
						+ KeyEvent.getKeyText(previousKeyStroke.getKeyCode()) + ")");

		// Build bottom
		statusLabel = new JLabel("");
		nextButton = new JButton(nextAction);
		previousButton = new JButton(previousAction);
		// Both start disabled. The keyboard actions only click these buttons, and a click on a
		// disabled button does nothing, so the shortcuts stay inert until the buttons are enabled.
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		findButton = new JButton("Find");
		JButton cancelButton = new JButton("Cancel");
		root.add(statusLabel, "split 5,growx");
		root.add(nextButton, "");
		root.add(previousButton, "");
		root.add(cancelButton, "tag cancel");
		// The MigLayout ok and cancel tags let the layout order these two buttons by platform
		// convention.
		root.add(findButton, "tag ok,gaptop u,gapbottom u");
		nextButton.addActionListener(new NextButtonListener(this));
		previousButton.addActionListener(new PreviousButtonListener(this));
		cancelButton.addActionListener(new CancelButtonListener(this));
		findButton.addActionListener(new FindButtonListener(this));

		// Build results tree
		hitsTreeModel = new HitsTreeModel(session);
		tree = new MyTree(hitsTreeModel);
		tree.setShowsRootHandles(true);
		// The root is hidden, so the top-level groups appear as the first rows and get expand
		// handles.
		tree.setRootVisible(false);
		tree.setCellRenderer(new SessionTreeCellRenderer());
		tree.addTreeExpansionListener(new TreeExpansionHandler());
		tree.addMouseListener(new TreeMouseListener(this));
		root.add(new JScrollPane(tree), "push,grow");

		// Default button
		getRootPane().setDefaultButton(findButton);

		// Add CTRL-G / CTRL-SHIFT-G handlers
		getRootPane().getInputMap(JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(nextKeyStroke, "next");
		getRootPane().getActionMap().put("next", nextAction);
		getRootPane().getInputMap(JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(previousKeyStroke, "previous");
		getRootPane().getActionMap().put("previous", previousAction);

		// Add ESC handlers
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke("ESCAPE");
		AbstractAction escapeAction = new AbstractAction()
		{
			@Override
			public void
					actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};

		getRootPane().getInputMap(JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeyStroke, "escape");
		getRootPane().getActionMap().put("escape", escapeAction);

		// JTree maps Escape for its own use in this map; rebinding it here makes Escape close the
		// dialog while the tree has focus too.
		tree.getInputMap(JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeyStroke, "escape");
		tree.getActionMap().put("escape", escapeAction);

		// A WHEN_FOCUSED binding on the tree takes precedence over the root pane's default-button
		// handling, so Enter opens the selected hit instead of running Find.
		tree.getInputMap(JRootPane.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
		tree.getActionMap().put("open", new OpenAction(this, owner));

		pack();
		// Grows the packed size by 100 by 30 pixels so the results tree has room.
		setSize(getWidth() + 100, getHeight() + 30);
		WindowUtils.setup(this);
		setResizable(true);
		setLocation((int)owner.getLocation().getX() + 20, (int)owner.getLocation().getY() + 20);
	}

	/**
	 * Reads the controls into a new FindOptions. searchIn is a bit mask: 1 is request header, 2
	 * request body, 4 response header and 8 response body. For example, checking only both bodies
	 * gives 2|8 = 10.
	 */
	FindOptions buildOptions()
	{
		final FindOptions options = new FindOptions();
		Object selectedItem = input.getSelectedItem();
		// The selected item is a HistoryItem when picked from the list and a String when typed.
		options.setText((selectedItem instanceof HistoryItem ? ((HistoryItem)selectedItem).getText() : (String)selectedItem));
		options.setRegEx(regEx.isSelected());
		options.setCaseSensitive(caseSensitive.isSelected());
		options.setWholeWords(wholeWords.isSelected());
		int searchIn = 0;
		searchIn |= (whereRequestHeader.isSelected() ? 1 : 0);
		searchIn |= (whereRequestBody.isSelected() ? 2 : 0);
		searchIn |= (whereResponseHeader.isSelected() ? 4 : 0);
		searchIn |= (whereResponseBody.isSelected() ? 8 : 0);
		options.setSearchIn(searchIn);
		// Scope falls through in order Session, Selection, Path, so Path is used whenever neither
		// of the first two is selected.
		options.setScope((scopeSession.isSelected() ? Scope.SESSION
				: scopeSelection.isSelected() ? Scope.SELECTION : Scope.PATH));
		options.setPath(path.getText());
		return options;
	}

	/**
	 * Inverse of buildOptions for everything except the text. For example, a searchIn of 10 checks
	 * request body and response body and unchecks both headers. The switch requires a non-null
	 * scope.
	 */
	void applyOptions(final FindOptions options)
	{
		regEx.setSelected(options.getRegEx());
		caseSensitive.setSelected(options.getCaseSensitive());
		wholeWords.setSelected(options.getWholeWords());
		whereRequestHeader.setSelected((options.getSearchIn() & 1) != 0);
		whereRequestBody.setSelected((options.getSearchIn() & 2) != 0);
		whereResponseHeader.setSelected((options.getSearchIn() & 4) != 0);
		whereResponseBody.setSelected((options.getSearchIn() & 8) != 0);

		switch (options.getScope())
		{
		case SESSION:
			scopeSession.setSelected(true);
			break;
		case SELECTION:
			scopeSelection.setSelected(true);
			break;
		case PATH:
			scopePath.setSelected(true);
			break;
		}
		path.setText(options.getPath());
	}

	@Override
	public void setVisible(final boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			// Selecting the editor text lets the next keystroke replace the previous query.
			input.getEditor().selectAll();
		}
	}

	/**
	 * Switches to Path scope and clears old results and status without starting a search.
	 */
	public void setPath(final String path)
	{
		scopePath.setSelected(true);
		this.path.setText(path);
		hitsTreeModel.clear();
		statusLabel.setText("");
	}

	public void search(final FindOptions options)
	{
		hitsTreeModel.clear();
		// Session and Path scope both start from the session root, and the path text travels in
		// the options; Selection starts from the node selected in the session frame.
		final ModelNode modelNode = ((options.getScope() == Scope.SESSION) ? sessionFrame
				.getSession()
				: (options.getScope() == Scope.PATH) ? sessionFrame.getSession()
						: sessionFrame
								.getSelectedModelNode());
		statusLabel.setText("Searching…");
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		// Find, Next and Previous are disabled and a wait cursor is shown before the searcher
		// starts; in this method only the failure branch below restores them.
		findButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			new Searcher(callback, options, modelNode).start();
		}
		catch (final RuntimeException ex)
		{
			// A RuntimeException from creating or starting the searcher restores Find and the
			// cursor and reports the message through the application context.
			statusLabel.setText("");
			findButton.setEnabled(true);
			setCursor(null);
			CharlesContext.getInstance()
					.error(ex.getMessage());
		}
	}

	/**
	 * Moves an equal search to the front instead of adding a duplicate. FindOptions.equals
	 * compares the text and every option. If the match is already first, the method returns and
	 * the stored hit count is left as it was.
	 */
	void addHistory(final FindOptions options, final int hitCount)
	{
		for (int i = 0; i < input.getItemCount(); i++)
		{
			// The cast requires the list to hold only HistoryItem objects; setSelectedItem with a
			// plain String sets the editor value without adding it to the list.
			HistoryItem item = (HistoryItem)input.getItemAt(i);
			if (item.getOptions()
					.equals(options))
			{
				if (i == 0) return;
				// Before removing the currently selected entry, its text is set as the selection
				// so the editor keeps showing the query.
				if (input.getSelectedIndex() == i) input.setSelectedItem(item.getText());
				input.removeItemAt(i);
				// Removing shifts later items down, so the index is stepped back to examine the
				// item that moved into this slot.
				i--;
			}
		}
		input.insertItemAt(new HistoryItem(options, hitCount), 0);
		// Example: with 50 entries, inserting a new search makes 51, and entry 50, the oldest, is
		// removed.
		if (input.getItemCount() > MAX_HISTORY)
		{
			input.removeItemAt(input.getItemCount() - 1);
		}
	}

	private void selectHit(final ModelNodeHit hit)
	{
		if (sessionFrame != null)
		{
			// Shows the main window and raises the session frame before selecting the hit, so the
			// selection is visible.
			owner.setVisible(true);
			owner.bringToFront(sessionFrame);
			sessionFrame.select(hit);
		}
	}

	public void findNext()
	{
		ModelNodeHit hit = findNextHit();
		if (hit != null) selectHit(hit);
	}

	/**
	 * Steps forward in depth-first order until it reaches a leaf, so group nodes are skipped.
	 * Passing the root starts over at the first hit, and a second arrival at the root returns
	 * null. Example with groups A(a1,a2) and B(b1), selection a2: A has no child after a2, so the
	 * walk climbs to the root, moves to B and descends to b1.
	 */
	final ModelNodeHit findNextHit()
	{
		final TreeModel model = tree.getModel();
		TreePath path = tree.getSelectionPath();
		if (path == null) path = new TreePath(model.getRoot());
		int checked = 0;
		do
		{
			if (path.getParentPath() == null && ++checked > 1) return null;
			path = nextPath(model, path);
		}
		while (!model.isLeaf(path.getLastPathComponent()));
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
		// Focusing the tree lets Enter open the newly selected hit.
		tree.requestFocusInWindow();
		return (ModelNodeHit)path.getLastPathComponent();
	}

	/**
	 * Depth-first successor: the first child if there is one, otherwise the next sibling of the
	 * nearest ancestor that has one. The root path is returned when the walk runs off the end.
	 */
	private static TreePath nextPath(final TreeModel model, final TreePath path)
	{
		Object node = path.getLastPathComponent();
		if (model.getChildCount(node) > 0)
		{
			return path.pathByAddingChild(model.getChild(node, 0));
		}
		TreePath parent = path.getParentPath();
		Object oldChild = node;
		while (parent != null)
		{
			node = parent.getLastPathComponent();
			int oldChildIndex = model.getIndexOfChild(node, oldChild);
			if (oldChildIndex + 1 < model.getChildCount(node))
			{
				return parent.pathByAddingChild(model.getChild(node, oldChildIndex + 1));
			}
			parent = parent.getParentPath();
			oldChild = node;
		}
		return new TreePath(model.getRoot());
	}

	public void findPrevious()
	{
		ModelNodeHit hit = findPreviousHit();
		if (hit != null) selectHit(hit);
	}

	final ModelNodeHit findPreviousHit()
	{
		final TreeModel model = tree.getModel();
		TreePath path = tree.getSelectionPath();
		if (path == null) path = new TreePath(model.getRoot());
		int checked = 0;
		do
		{
			if (path.getParentPath() == null && ++checked > 1) return null;
			path = previousPath(model, path);
		}
		while (!model.isLeaf(path.getLastPathComponent()));
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
		tree.requestFocusInWindow();
		return (ModelNodeHit)path.getLastPathComponent();
	}

	/**
	 * Goes to the last child if there is one, otherwise to the previous sibling of the nearest
	 * ancestor that has one. findPreviousHit keeps stepping until it reaches a leaf, so from b1 it
	 * reaches B's previous sibling A and then A's last child a2.
	 */
	private static TreePath previousPath(final TreeModel model, final TreePath path)
	{
		Object node = path.getLastPathComponent();
		if (model.getChildCount(node) > 0)
		{
			return path.pathByAddingChild(model.getChild(node, model.getChildCount(node) - 1));
		}
		TreePath parent = path.getParentPath();
		Object oldChild = node;
		while (parent != null)
		{
			node = parent.getLastPathComponent();
			int oldChildIndex = model.getIndexOfChild(node, oldChild);
			if (oldChildIndex > 0)
			{
				return parent.pathByAddingChild(model.getChild(node, oldChildIndex - 1));
			}
			parent = parent.getParentPath();
			oldChild = node;
		}
		return new TreePath(model.getRoot());
	}

	/**
	 * Additions and changes leave the results untouched; only removals update the hits tree.
	 */
	@Override
	public void modelDescendantAdded(final ModelEvent event)
	{}

	@Override
	public void modelDescendantRemoved(final ModelEvent event)
	{
		ModelNode source = (ModelNode)event.getSource();
		ModelNode subject = event.getSubject();
		// The removal is handled later with invokeLater, so the hits tree changes on the Swing
		// event thread whichever thread fired the event.
		SwingUtilities.invokeLater(new RemovedNodeRunnable(this, source, subject));
	}

	@Override
	public void modelDescendantChanged(final ModelEvent event)
	{}

	@Override
	public void modelChildAdded(final ModelEvent event)
	{
		modelDescendantAdded(event);
	}

	@Override
	public void modelChildRemoved(final ModelEvent event)
	{
		modelDescendantRemoved(event);
	}

	@Override
	public void modelChanged(final ModelEvent event)
	{
		modelDescendantChanged(event);
	}

	static class MyCompactCheckBox extends JCheckBox
	{
		MyCompactCheckBox(final String text)
		{
			super(text);
			// Zero margins keep the three option boxes tightly stacked in their grid.
			setMargin(new Insets(0, 0, 0, 0));
		}
	}

	/**
	 * Bound to the Next button and to its key: a key press clicks the button, so the key follows the
	 * button's enabled state and the button's listener steps to the hit.
	 */
	static class NextAction extends AbstractAction
	{
		final AdvancedFindDialog dialog;

		NextAction(final AdvancedFindDialog dialog, final String name, final Icon icon, final String tooltip)
		{
			super(name, icon);
			putValue(SHORT_DESCRIPTION, tooltip);
			this.dialog = dialog;
		}

		JButton button()
		{
			return dialog.nextButton;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Clicking the button also fires this action with the button as source, and that call
			// is ignored so the button's own listener acts once. A key press comes from another
			// source and becomes a click.
			if (e.getSource() != button()) button().doClick(0);
		}
	}

	/**
	 * Reuses the Next logic and targets the Previous button instead.
	 */
	static class PreviousAction extends NextAction
	{
		PreviousAction(final AdvancedFindDialog dialog, final String name, final Icon icon, final String tooltip)
		{
			super(dialog, name, icon, tooltip);
		}

		@Override
		JButton button()
		{
			return dialog.previousButton;
		}
	}

	static class MyTree extends JTree
	{
		MyTree(final HitsTreeModel model)
		{
			super(model);
		}
	}
}
