/*
 * Runs one search on its own thread. It compiles the options into a pattern, then walks the node
 * and all its descendants. For each transaction in scope it matches the request and response text
 * as the session frame formats it. All hits, or the pattern error, go to the callback once at the
 * end.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Searches the transactions under a node in the texts the session frame shows for them.
 */
class Searcher extends Thread
{
	/**
	 * Indexed by the bit number of a where value: 1, 2, 4 and 8 map to entries 0 to 3 through
	 * numberOfTrailingZeros.
	 */
	private static final String[] WHERE = { "Request Header", "Request Body", "Response Header", "Response Body" };
	private final SearchCallback callback;
	private final FindOptions options;
	private final ModelNode node;

	Searcher(final SearchCallback callback, final FindOptions options, final ModelNode node)
	{
		super("Find in Session");
		// As a daemon, an unfinished search does not keep the JVM running.
		setDaemon(true);
		this.callback = callback;
		this.options = options;
		this.node = node;
	}

	@Override
	public void run()
	{
		final List<ModelNodeHit> hits = new ArrayList<ModelNodeHit>();
		try
		{
			search(node, compile(options), hits);
		}
		catch (final PatternSyntaxException e)
		{
			// A bad pattern ends the search with no hits and the parser's message as the error.
			callback.finished(options, new ArrayList<ModelNodeHit>(), e.getMessage());
			return;
		}
		callback.finished(options, hits, null);
	}

	static Pattern compile(final FindOptions options)
	{
		// A null search text is treated as empty.
		final String text = options.getText() == null ? "" : options.getText();
		String regex = text;
		if (!options.getRegEx())
		{
			final StringBuilder sb = new StringBuilder();
			// In wildcard mode, '*' becomes a lazy ".*?" and '?' becomes any single character. A
			// backslash makes the next character literal, and everything else is quoted. For
			// example, "a\*b" matches only "a*b". A trailing backslash is matched as itself.
			for (int i = 0; i < text.length(); i++)
			{
				final char c = text.charAt(i);
				if (c == '*') sb.append(".*?");
				else if (c == '?') sb.append('.');
				else sb.append(Pattern.quote(String.valueOf(c == '\\' && i + 1 < text.length() ? text.charAt(++i) : c)));
			}
			regex = sb.toString();
		}
		// The non-capturing group keeps any alternation in a regex inside the word-boundary
		// checks.
		if (options.getWholeWords()) regex = "(?<!\\w)(?:" + regex + ")(?!\\w)";
		// UNICODE_CASE makes case-insensitive matching fold letters outside ASCII as well.
		return Pattern.compile(regex, options.getCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private void search(final ModelNode node, final Pattern pattern, final List<ModelNodeHit> hits)
	{
		if (node instanceof Transaction)
		{
			final Transaction t = (Transaction)node;
			// Under PATH scope, a transaction is searched only when its URL starts with the path.
			// Its children are still walked either way.
			if (options.getScope() != Scope.PATH || t.getURL().startsWith(options.getPath()))
			{
				search(t, t.getRequestHeader(), t.getRequestBody(), 1, pattern, hits);
				search(t, t.getResponseHeader(), t.getResponseBody(), 4, pattern, hits);
			}
		}
		for (final ModelNode child : node.getChildren())
		{
			search(child, pattern, hits);
		}
	}

	/**
	 * The header is searched with the where bit given, the body with the next one.
	 */
	private void search(final Transaction t, final Fields header, final byte[] body, final int where, final Pattern pattern,
			final List<ModelNodeHit> hits)
	{
		final String text = SessionFrame.format(header, body);
		// The header region ends at the length of the header-only text, and the body starts one
		// character later. With a 100-character header, the header is searched in 0–100 and the
		// body from 101.
		final int bodyStart = SessionFrame.format(header, null).length() + 1;
		find(t, where, text, 0, bodyStart - 1, pattern, hits);
		find(t, where << 1, text, bodyStart, text.length(), pattern, hits);
	}

	private void find(final Transaction t, final int where, final String text, final int start, final int end, final Pattern pattern,
			final List<ModelNodeHit> hits)
	{
		// Nothing is searched when this part's bit is not in the searchIn mask, or when the region
		// is inverted.
		if ((options.getSearchIn() & where) == 0 || start > end) return;
		final Matcher m = pattern.matcher(text).region(start, end);
		while (m.find())
		{
			// Empty matches are skipped; a search for "*" alone, which becomes ".*?", therefore
			// yields no hits.
			if (m.end() == m.start()) continue;
			// The snippet shows up to 20 characters either side of the match, clipped to the
			// region, with whitespace runs collapsed. It is prefixed with the part's label.
			final String around = text.substring(Math.max(start, m.start() - 20), Math.min(end, m.end() + 20));
			hits.add(new ModelNodeHit(t, where, m.start(), m.end() - m.start(),
					WHERE[Integer.numberOfTrailingZeros(where)] + ": " + around.replaceAll("\\s+", " ").trim()));
		}
	}
}
