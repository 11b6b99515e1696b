/*
 * Runs Searcher directly, through run(), against a session of two transactions. One is for a.test,
 * with a request header and the response "The cat sat. Category: *cats*"; the other is for b.test,
 * with the request body "cat". count builds FindOptions from its arguments, collects every hit the
 * callback reports and keeps the last error.
 */
package com.xk72.charles.gui.find;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SearcherTest
{
	private final Session session = new Session();
	private String error;

	SearcherTest()
	{
		HttpFields header = new HttpFields();
		header.setFirstLine("GET /x HTTP/1.1");
		header.add("Host", "a.test");
		session.addChild(transaction("a.test", header, null, "The cat sat. Category: *cats*"));
		session.addChild(transaction("b.test", null, "cat", null));
	}

	static Transaction transaction(String host, HttpFields header, String requestBody, String responseBody)
	{
		Transaction t = new Transaction();
		t.setProtocol("http");
		t.setHost(host);
		t.setFile("/x");
		t.setRequestHeader(header);
		t.setRequestBody(requestBody == null ? null : requestBody.getBytes());
		t.setResponseBody(responseBody == null ? null : responseBody.getBytes());
		return t;
	}

	private int count(String text, boolean regEx, boolean caseSensitive, boolean wholeWords, int searchIn, String path)
	{
		FindOptions options = new FindOptions();
		options.setText(text);
		options.setRegEx(regEx);
		options.setCaseSensitive(caseSensitive);
		options.setWholeWords(wholeWords);
		options.setSearchIn(searchIn);
		options.setScope(path == null ? Scope.SESSION : Scope.PATH);
		options.setPath(path);
		List<ModelNodeHit> found = new ArrayList<ModelNodeHit>();
		new Searcher((o, hits, e) -> {
			found.addAll(hits);
			error = e;
		}, options, session).run();
		return found.size();
	}

	@Test
	void wildcardsCaseAndWholeWords()
	{
		// Without case: "cat", "Cat" in Category and "cats" in the response, plus b's request
		// body, make 4. With case, Category drops out for 3. With whole words, only the lone "cat"
		// in each transaction counts, for 2.
		assertEquals(4, count("cat", false, false, false, 15, null));
		assertEquals(3, count("cat", false, true, false, 15, null));
		assertEquals(2, count("cat", false, false, true, 15, null));
		// ? matches exactly one character, so c?t finds the same 4 hits.
		assertEquals(4, count("c?t", false, false, false, 15, null));
		// * spans "he cat " between T and sat, and case is kept, giving the one hit in the
		// response.
		assertEquals(1, count("T*sat", false, true, false, 15, null));
		// \* is a literal star and ? takes the s, matching "*cats*" once.
		assertEquals(1, count("\\*cat?\\*", false, false, false, 15, null));
		assertEquals(0, count("c\\?t", false, false, false, 15, null));
		// Without regex, the brackets are literal and match nothing; as a regex, ca[t]s? finds
		// cat, Cat and cats for 4.
		assertEquals(0, count("ca[t]s?", false, false, false, 15, null));
		assertEquals(4, count("ca[t]s?", true, false, false, 15, null));
		assertNull(error);
	}

	@Test
	void searchInMaskAndPathScope()
	{
		// Mask bit 1 alone finds a.test once; the other three bits, 14, find it nowhere.
		assertEquals(1, count("a.test", false, false, false, 1, null));
		assertEquals(0, count("a.test", false, false, false, 14, null));
		// Bit 2 gives 1 hit and bit 8 gives 3, which add up to the 4 of the full mask 15; bits 1
		// and 4 together, 5, give none.
		assertEquals(1, count("cat", false, false, false, 2, null));
		assertEquals(3, count("cat", false, false, false, 8, null));
		assertEquals(0, count("cat", false, false, false, 5, null));
		// The path scope limits the search to b.test, leaving its single hit.
		assertEquals(1, count("cat", false, false, false, 15, "http://b.test/"));
	}

	@Test
	void invalidRegExGivesAnErrorAndNoHits()
	{
		// "ca(" is not a valid regular expression, so the search reports an error and returns no
		// hits.
		assertEquals(0, count("ca(", true, false, false, 15, null));
		assertNotNull(error);
	}
}
