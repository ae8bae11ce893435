/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.pub;

import org.irods.jargon.core.connection.IRODSAccount;
import org.irods.jargon.core.exception.JargonException;

public class IRODSAccessObjectFactory {
	private final IRODSFileSystem fileSystem;

	IRODSAccessObjectFactory(IRODSFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public DataTransferOperations getDataTransferOperations(IRODSAccount account) throws JargonException {
		return new DataTransferOperations(fileSystem.login(account));
	}
}
