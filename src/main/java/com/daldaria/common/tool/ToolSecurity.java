package com.daldaria.common.tool;

import java.util.regex.Pattern;

public class ToolSecurity {

	/**
	 * A tag, an event-handler attribute or a javascript: URL.
	 */
	private static final Pattern xssPattern = Pattern.compile(
			"<\\s*[a-z!/?]|\\bon[a-z]+\\s*=|javascript\\s*:", Pattern.CASE_INSENSITIVE);

	/**
	 * True when the text carries markup or script; plain text and JSON text give false.
	 */
	public static boolean canXSSAttack(String s) {
		return s != null && xssPattern.matcher(s).find();
	}
}
