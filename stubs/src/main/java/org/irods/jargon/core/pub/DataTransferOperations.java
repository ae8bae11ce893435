/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.irods.jargon.core.exception.DataNotFoundException;
import org.irods.jargon.core.exception.JargonException;
import org.irods.jargon.core.pub.io.IRODSFile;
import org.irods.jargon.core.transfer.TransferStatus;
import org.irods.jargon.core.transfer.TransferStatusCallbackListener;
import org.irods.jargon.core.transfer.TransferStatusCallbackListener.CallbackResponse;

public class DataTransferOperations {
	private final File root;
	private String target;
	private long done, total;

	DataTransferOperations(File root) {
		this.root = root;
	}

	/**
	 * Copies the file, or the whole collection, to the local target. The listener hears
	 * overallStatusCallback before and after the transfer, even a skipped one, and
	 * statusCallback as the bytes go; an existing target is overwritten only on a yes.
	 * The transfer control block is not used.
	 */
	public void getOperation(IRODSFile source, File localTarget, TransferStatusCallbackListener listener,
			Object transferControlBlock) throws JargonException {
		File local = new File(root, source.getAbsolutePath());
		if (!local.exists())
			throw new DataNotFoundException(source.getAbsolutePath());
		target = localTarget.getAbsolutePath();
		done = 0;
		total = size(local);
		listener.overallStatusCallback(status());
		CallbackResponse answer = CallbackResponse.YES_THIS_FILE;
		if (localTarget.exists())
			answer = listener.transferAsksWhetherToForceOperation(source.getAbsolutePath(), local.isDirectory());
		if (answer == CallbackResponse.YES_THIS_FILE || answer == CallbackResponse.YES_FOR_ALL) {
			listener.statusCallback(status());
			try {
				copy(local, localTarget, listener);
			} catch (IOException e) {
				throw new JargonException("unable to get " + source.getAbsolutePath() + ": " + e.getMessage());
			}
		}
		listener.overallStatusCallback(status());
	}

	private TransferStatus status() {
		return new TransferStatus(target, done, total);
	}

	private static long size(File f) {
		long size = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				size += size(child);
		return size;
	}

	private void copy(File from, File to, TransferStatusCallbackListener listener) throws IOException, JargonException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles())
				copy(child, new File(to, child.getName()), listener);
			return;
		}
		byte[] buffer = new byte[65536];
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				listener.statusCallback(status());
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
