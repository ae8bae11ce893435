/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.transfer;

public class TransferStatus {
	private final String targetFileAbsolutePath;
	private final long bytesTransfered;
	private final long totalSize;

	public TransferStatus(String targetFileAbsolutePath, long bytesTransfered, long totalSize) {
		this.targetFileAbsolutePath = targetFileAbsolutePath;
		this.bytesTransfered = bytesTransfered;
		this.totalSize = totalSize;
	}

	public String getTargetFileAbsolutePath() {
		return targetFileAbsolutePath;
	}

	public long getBytesTransfered() {
		return bytesTransfered;
	}

	public long getTotalSize() {
		return totalSize;
	}
}
