/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.transfer;

import org.irods.jargon.core.exception.JargonException;

public interface TransferStatusCallbackListener {
	enum CallbackResponse { YES_THIS_FILE, YES_FOR_ALL, NO_THIS_FILE, NO_FOR_ALL, CANCEL }

	/** Called with the bytes done and the total while a transfer runs. */
	void statusCallback(TransferStatus transferStatus) throws JargonException;

	/** Called once before and once after each transfer. */
	void overallStatusCallback(TransferStatus transferStatus) throws JargonException;

	/** Asked when the destination exists; only a yes overwrites it. */
	CallbackResponse transferAsksWhetherToForceOperation(String irodsAbsolutePath, boolean isCollection);
}
