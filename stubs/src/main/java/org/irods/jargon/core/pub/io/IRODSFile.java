/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.pub.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * An iRODS path: getAbsolutePath and getName give the iRODS path, the rest is answered from
 * the zone folder, where /a/b is &lt;root&gt;/a/b.
 */
public class IRODSFile extends File {
	private final File root;
	private final File local;

	public IRODSFile(File root, String irodsPath) {
		super(irodsPath);
		this.root = root;
		this.local = new File(root, getPath());
	}

	@Override
	public boolean exists() {
		return local.exists();
	}

	@Override
	public boolean isDirectory() {
		return local.isDirectory();
	}

	@Override
	public boolean isFile() {
		return local.isFile();
	}

	@Override
	public long length() {
		return local.length();
	}

	@Override
	public String[] list() {
		return local.list();
	}

	@Override
	public File[] listFiles() {
		return listFiles((FileFilter) null);
	}

	/**
	 * The files listed are IRODSFiles, so a filter sees their iRODS paths; a collection that
	 * doesn't exist lists nothing.
	 */
	@Override
	public File[] listFiles(FileFilter filter) {
		String[] names = list();
		if (names == null)
			return new File[0];
		ArrayList<File> files = new ArrayList<File>();
		for (String name : names) {
			IRODSFile f = new IRODSFile(root, getPath() + "/" + name);
			if (filter == null || filter.accept(f))
				files.add(f);
		}
		return files.toArray(new File[files.size()]);
	}

	/** Removes the file, or the whole collection. */
	public boolean deleteWithForceOption() {
		return local.exists() && delete(local);
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return f.delete();
	}
}
