package com.xk72.charles.gui.find;

import java.util.List;

interface SearchCallback
{
	/**
	 * Called on the search thread when the search is over; error is null unless it failed.
	 */
	void finished(FindOptions options, List<ModelNodeHit> hits, String error);
}
