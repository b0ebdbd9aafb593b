package com.lanretro.slic;

import java.io.File;

/**
 * Accepts the licence files of a folder: those ending in .xml.
 */
final class FileFilter implements java.io.FileFilter {
	private static final FileFilter instance = new FileFilter();

	private FileFilter() {
	}

	static FileFilter getInstance() {
		return instance;
	}

	@Override
	public boolean accept(File file) {
		// Case-sensitive: "a.xml" is accepted, "A.XML" is skipped.
		return file.getName().endsWith(".xml");
	}
}
