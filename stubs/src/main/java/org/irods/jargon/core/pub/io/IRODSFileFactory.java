/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.pub.io;

import java.io.File;

import org.irods.jargon.core.exception.JargonException;

public class IRODSFileFactory {
	private final File root;

	public IRODSFileFactory(File root) {
		this.root = root;
	}

	public IRODSFile instanceIRODSFile(String path) throws JargonException {
		return new IRODSFile(root, path);
	}
}
