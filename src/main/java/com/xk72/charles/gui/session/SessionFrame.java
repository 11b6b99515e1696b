/*
 * Shows a session as a tree on the left of a split pane and three read-only tabs on the right.
 * Every tree selection change calls showDetails, which rebuilds all three texts from the selected
 * node, or empties them when that node is not a transaction. select maps a find hit onto the tree
 * and one tab, then selects the matched range. format builds the text of the Request and Response
 * tabs.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.trees.SessionTreeCellRenderer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The session tree beside the request and response of the selected transaction.
 */
public class SessionFrame extends AbstractSessionFrame
{
	private final Session session;
	protected final JTree tree;
	protected final JTabbedPane details = new JTabbedPane();
	protected final JTextArea request = new JTextArea();
	protected final JTextArea response = new JTextArea();
	protected final JTextArea notes = new JTextArea();

	public SessionFrame(Session session)
	{
		super(new BorderLayout());
		this.session = session;
		setName("Session");
		// The model registers itself with the session, so nodes added to or removed from the
		// session reach this tree.
		tree = new JTree(new SessionTreeModel(session));
		tree.setCellRenderer(new SessionTreeCellRenderer());
		tree.addTreeSelectionListener(e -> showDetails());
		request.setEditable(false);
		response.setEditable(false);
		notes.setEditable(false);
		details.addTab("Request", new JScrollPane(request));
		details.addTab("Response", new JScrollPane(response));
		details.addTab("Notes", new JScrollPane(notes));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), details);
		split.setDividerLocation(400);
		add(split);
	}

	@Override
	public Session getSession()
	{
		return session;
	}

	@Override
	public ModelNode getSelectedModelNode()
	{
		TreePath path = tree.getSelectionPath();
		// With no selection the session itself is returned, so callers get a node rather than
		// null.
		return path != null ? (ModelNode) path.getLastPathComponent() : session;
	}

	public void selectTransaction(Transaction transaction)
	{
		// The path is the session followed by the transaction, so it matches only a transaction
		// that is a direct child of the session.
		TreePath path = new TreePath(new Object[] { session, transaction });
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	@Override
	public void select(ModelNodeHit hit)
	{
		selectTransaction(hit.getTransaction());
		// A hit whose where value is below 4 goes to the request area and tab 0. Any other value
		// goes to the response area and tab 1.
		JTextArea area = hit.getWhere() < 4 ? request : response;
		details.setSelectedIndex(hit.getWhere() < 4 ? 0 : 1);
		// Selecting the transaction runs first because the selection listener resets each text and
		// puts its caret at 0. Here the caret is placed at the offset and then dragged to offset
		// plus length: an offset of 10 and a length of 5 selects characters 10 to 15.
		area.setCaretPosition(hit.getOffset());
		area.moveCaretPosition(hit.getOffset() + hit.getLength());
		// Makes the highlight show even though keyboard focus is elsewhere.
		area.getCaret().setSelectionVisible(true);
	}

	/**
	 * Empties the session, first asking when the warning is on.
	 */
	public void clearSession()
	{
		// With the warning off, the session clears without asking. Cancelling or closing the
		// dialog leaves it untouched.
		if(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession()
				&& JOptionPane.showConfirmDialog(this, "Clear the session?", "Clear Session", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		// The removals reach the tree as structure changes through the session's descendant
		// events.
		session.removeAllChildren();
	}

	private void showDetails()
	{
		ModelNode node = getSelectedModelNode();
		Transaction t = node instanceof Transaction ? (Transaction) node : null;
		request.setText(t == null ? "" : format(t.getRequestHeader(), t.getRequestBody()));
		response.setText(t == null ? "" : format(t.getResponseHeader(), t.getResponseBody()));
		// Notes hold the status name, then the exception on its own line if there is one, then
		// each note on its own line.
		notes.setText(t == null ? "" : Transaction.statusName(t.getStatus()) + (t.getException() != null ? "\n" + t.getException() : "") + (t.getNotes().isEmpty() ? "" : "\n" + String.join("\n", t.getNotes())));
		// Resetting the carets scrolls each tab back to the top for the newly selected node.
		request.setCaretPosition(0);
		response.setCaretPosition(0);
		notes.setCaretPosition(0);
	}

	/**
	 * The text of a Request or Response tab: the header lines, then a blank line and the body.
	 */
	public static String format(Fields header, byte[] body)
	{
		StringBuilder sb = new StringBuilder();
		// The first line is only written for HTTP fields that have one.
		if(header instanceof HttpFields && ((HttpFields) header).getFirstLine() != null)
			sb.append(((HttpFields) header).getFirstLine()).append('\n');
		// A null header writes no header lines.
		for(int i = 0; header != null && i < header.size(); i++)
			sb.append(header.getName(i)).append(": ").append(header.getValue(i)).append('\n');
		// The blank line and the body are added only when there is a body. ISO-8859-1 maps each
		// byte to one character, so any bytes decode and character offsets equal byte offsets.
		if(body != null)
			sb.append('\n').append(new String(body, StandardCharsets.ISO_8859_1));
		return sb.toString();
	}
}
