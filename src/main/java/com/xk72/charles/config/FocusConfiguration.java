package com.xk72.charles.config;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts shown marked in the session.
 */
@Data
public class FocusConfiguration implements Configuration
{
	private List<String> hosts = new ArrayList<String>();
}
