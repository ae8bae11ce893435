/*
 * AWT event that carries a download run's exit status, OK or CANCEL, from IRODSDownloadManager to
 * its DownloadCompleteListener.
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

import java.awt.AWTEvent;
import java.awt.Event;

public class DownloadEvent extends AWTEvent {
	/**
	 * First id past AWT's reserved range, so it clashes with no built-in event id.
	 */
	public static final int ID = AWTEvent.RESERVED_ID_MAX + 1;
	public static final int CANCEL = 1;
	public static final int OK = 0;

	private int exitStatus = OK;

	public DownloadEvent(Event e) {
		super(e);
	}

	public DownloadEvent(Object source, int id) {
		super(source, id);
	}

	protected void setExitStatus(int e) {
		this.exitStatus = e;
	}

	public int getExitStatus() {
		return exitStatus;
	}

}
