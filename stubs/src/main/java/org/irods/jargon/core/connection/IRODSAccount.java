/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.connection;

public class IRODSAccount {
	private final String userName;
	private final String password;

	/** Host, port, home, zone and storage resource are taken and left unused: nothing connects. */
	public IRODSAccount(String host, int port, String userName, String password, String homeDirectory,
			String zone, String defaultStorageResource) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
