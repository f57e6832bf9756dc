package com.daldaria.common.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ToolString {

	/**
	 * URL encoding in UTF-8, with spaces as %20, so that a browser's decodeURIComponent gives the
	 * text back.
	 */
	public static String reqEncodeUTF8(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Re-reads as UTF-8 a text that was decoded as ISO-8859-1.
	 */
	public static String reqStringUTF8(String s) {
		if (s == null) {
			return null;
		}
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
