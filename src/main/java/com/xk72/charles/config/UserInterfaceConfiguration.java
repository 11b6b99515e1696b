/*
 * Interface preferences: two prompt switches, on by default, and an optional display font and
 * size.
 */
package com.xk72.charles.config;

import lombok.Data;

@Data
public class UserInterfaceConfiguration implements Configuration
{
	private boolean promptToSaveSessions = true;
	private boolean promptToClearSession = true;
	private String displayFont;
	private Integer displayFontSize;
}
