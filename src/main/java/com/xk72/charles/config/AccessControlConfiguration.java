package com.xk72.charles.config;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The client addresses, beside loopback, that may use the proxy.
 */
@Data
public class AccessControlConfiguration implements Configuration
{
	private List<String> allowedAddresses = new ArrayList<String>();
}
