package fr.obdenia.shared;

import java.io.File;
import java.util.Comparator;

/**
 * {@link NaturalOrderComparator} allowing to compare
 * {@link java.io.File} path name according to their
 * filename.
 */
public class NaturalOrderFileComparator extends NaturalOrderComparator implements Comparator<File> {
	/**
	 * Compares only the last name component, so files in different folders with the same name
	 * compare equal.
	 */
	@Override
	public int compare(File f1,File f2) {
		return compare(f1.getName(),f2.getName());
	}
}
