package com.daldaria.common.tool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolFile {

	public static boolean canExist(String path) {
		return new File(path).exists();
	}

	public static boolean reqMkDirs(String path) {
		return new File(path).mkdirs();
	}

	/**
	 * Creates the missing parent folders of a file path.
	 */
	public static boolean canNewDirParent(String filePath) {
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		return parent.exists() || parent.mkdirs();
	}

	/**
	 * The extension in lower case without its dot, or "" when the name has none.
	 */
	public static String reqFileExtension(String fileName) {
		String name = new File(fileName).getName();
		int pos = name.lastIndexOf('.');
		return pos < 0 ? "" : name.substring(pos + 1).toLowerCase();
	}

	public static String reqFileExtension(File file) {
		return reqFileExtension(file.getName());
	}

	/**
	 * The files under dir, those of its sub-folders too when withSubFolders is true; never null.
	 */
	public static List<File> reqFileList(String dir, boolean withSubFolders) {
		List<File> files = new ArrayList<File>();
		File[] children = new File(dir).listFiles();
		if (children == null) {
			return files;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				if (withSubFolders) {
					files.addAll(reqFileList(f.getPath(), true));
				}
			} else {
				files.add(f);
			}
		}
		return files;
	}
}
