/*
 * Accepts a file when its name is Trim plus one digit, or when its absolute path contains one of
 * the shared allowed names as a whole segment and its name fits the instance's pattern.
 */
package fr.obdenia.fiji.plugins.importer;

import java.io.File;
import java.io.FileFilter;

class IRODSExplorerFileFilter implements FileFilter {

	/**
	 * Shared by every instance; setAllowedFiles must run before accept, which loops over it.
	 */
	private static String[] allowed;
	private String regexp = "";

	public IRODSExplorerFileFilter(String pattern) {
		regexp = pattern;
	}

	@Override
	public boolean accept(File pathname) {
		if (pathname.getName().matches("^Trim[0-9]$"))
			return true;
		String path = pathname.getAbsolutePath();
		String name = pathname.getName();
		boolean stop = true;
		// Each name is used as a regular expression, so "raw" allows both "/data/raw/x.tif" and
		// "/data/raw".
		for (String localName : allowed)
			if (path.matches(".*/" + localName + "/.*")
					|| path.matches(".*/" + localName + "$")) {
				stop = false;
				break;
			}
		if (stop)
			return false;
		// A pattern enclosed in slashes is a regular expression, anything else a plain substring
		if (regexp.matches("^/.*/$"))
			return name.matches(regexp.substring(1, regexp.length() - 1));
		else
			return name.indexOf(regexp) != -1;
	}

	public static void setAllowedFiles(String[] names) {
		allowed = names;
	}

}
