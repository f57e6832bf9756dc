package com.daldaria.index;

import com.daldaria.common.tool.ToolFile;

import java.io.File;
import java.util.HashSet;

public class ToolIndex {
	private  final static HashSet<String> supportedExtSet = new HashSet<String>();
	private  final static String[] fileExtensions = {
			// Flash
			"swf",
			// document file
			"pdf", "ps", "dwf", "htm", "html", "xhtml", "xls", "xlsx", "ppt", "pptx", "doc", "docx", "odp", "ods", "odt", "rtf", "wri",
			// graphic file
			"svg", "tex",
			// source code
			"txt", "text", "bas", "c", "cc", "cpp", "cxx", "h", "hpp", "cs", "java", "js", "jsp", "pl", "py",
			// other
			"wml", "wap", "xml", "inf", "css", "cvs"
	};
	/**
	 * PRIVATE AREA
	 **/
	static {
		// Entries are lowercase and lookups are exact and case-sensitive, so an extension matches
		// only in the form ToolFile returns it.
		for (String s : fileExtensions)
			supportedExtSet.add(s);
	}

	private static String[] uselessChars = { "\r", "\n", "\t", "#", "&", "-", "+", "*", "|", "{", "}", "[", "]", "(", ")", "=", "\"", "'", "/", "\\", "<", ">",
			";", "!", "?", ":", " ,", " .", ",,", "..", ",.", ".," };
	private static String[] uselessCharReplacements = { "", "", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			",", ".", ".", " ", ",", ".", ",", ".", ".", "." };

	/**
	 * METHOD AREA
	 **/
	/**
	 * Determines whether the file extension is supported for indexing
	 *
	 * @param ext
	 *            Extension of a file
	 * @return true if the extension is supported, false otherwise
	 */
	public static boolean supportExt(String ext) {
		return supportedExtSet.contains(ext);
	}

	/**
	 * Determines whether an extension of a file is supported for indexing
	 *
	 * @param fileName
	 *            Name of the file
	 * @return true if supported, false otherwise
	 */
	public  static boolean supportFile(String fileName) {
		String ext = ToolFile.reqFileExtension(fileName);
		return supportedExtSet.contains(ext);
	}

	/**
	 * Determines whether an extension of a file is supported for indexing
	 *
	 * @param file
	 *            File to be checked
	 * @return true if supported, false otherwise
	 */
	public  static boolean supportFile(File file) {
		String ext = ToolFile.reqFileExtension(file);
		return supportedExtSet.contains(ext);
	}

	public static String reqFilterUselessChar(String content) {
		// Without a Unicode flag, \W means any char outside [a-zA-Z0-9_], so accented letters also
		// become spaces.
		content = content.replaceAll("\\W", " ");
		// Matches do not overlap, so in a row of single characters every second one stays: "ab c d
		// ef" gives "ab d ef". A single character at either end is kept.
		content = content.replaceAll(" [a-zA-Z0-9] ", " ");
		// Together the two loops collapse any run of spaces to one. A single leading or trailing
		// space remains.
		while (content.indexOf("   ") >= 0) {
			content = content.replace("   ", " ");
		}
		while (content.indexOf("  ") >= 0) {
			content = content.replace("  ", " ");
		}
		return content;
	}
}
