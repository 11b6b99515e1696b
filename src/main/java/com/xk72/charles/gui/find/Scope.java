package com.xk72.charles.gui.find;

/**
 * What a search walks: the whole session, the selected node, or the transactions under a URL prefix.
 */
public enum Scope
{
	SESSION, SELECTION, PATH
}
