/*
 * Keeps the focused host names and tests a host against them, ignoring case.
 */
package com.xk72.charles;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts the user focuses on.
 */
public class HostFocusManager
{
	private volatile List<String> hosts = new ArrayList<String>();

	public void setHosts(List<String> hosts)
	{
		// A fresh copy is swapped in whole, so readers never see the list change.
		this.hosts = new ArrayList<String>(hosts);
	}

	public boolean isFocused(String host)
	{
		for(String h : hosts)
			if(h.equalsIgnoreCase(host))
				return true;
		return false;
	}
}
