/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.exception;

public class JargonException extends Exception {
	public JargonException(String message) {
		super(message);
	}
}
