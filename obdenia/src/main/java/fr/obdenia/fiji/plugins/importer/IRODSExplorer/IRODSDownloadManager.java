/*
 * Downloads IRODS files through Jargon's DataTransferOperations while a non-modal dialog shows
 * per-file and overall progress. download() settles the destination, builds the dialog and runs
 * next(), which hands each queued file to download(IRODSFile). Jargon then calls back into
 * statusCallback and overallStatusCallback, and into transferAsksWhetherToForceOperation when a
 * local file already exists. The Cancel button and a cancelled overwrite dialog set one shared
 * flag that next() checks between files. Finally terminate() closes the dialog and tells the
 * single registered listener how the run ended.
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.io.DirectoryChooser;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.irods.jargon.core.exception.DataNotFoundException;
import org.irods.jargon.core.exception.JargonException;
import org.irods.jargon.core.exception.OverwriteException;
import org.irods.jargon.core.pub.DataTransferOperations;
import org.irods.jargon.core.pub.io.IRODSFile;
import org.irods.jargon.core.transfer.TransferStatus;
import org.irods.jargon.core.transfer.TransferStatusCallbackListener;

/**
 * Downloads a queue of IRODS files one at a time: next() starts each transfer once the one before
 * has returned, overallStatusCallback counts each finished one, and the listener is told once the
 * queue is empty or cancelled.
 */
public class IRODSDownloadManager implements TransferStatusCallbackListener, ActionListener {
	/**
	 * When true, overallStatusCallback opens each finished file in ImageJ from its local target
	 * path.
	 */
	private boolean openEveryFiles = false;
	/**
	 * Temp mode writes into a relative temp folder, deletes the files at JVM exit, never asks for
	 * a destination and never asks before overwriting.
	 */
	private boolean tempFiles = false;

	/**
	 * Set by setDestination or, if still null and not in temp mode, picked by the user in
	 * download().
	 */
	private File destination = null;

	private DataTransferOperations dto;
	private ArrayList<IRODSFile> files = new ArrayList<IRODSFile>();
	
	private JProgressBar currentProgress;
	private Button cancelComponent;
	
	private JProgressBar overallProgress;
	private GenericDialogPlus gdp;
	
	Label status;
	
	/**
	 * Set back to true for each file by download(IRODSFile); they make the two callbacks ignore
	 * the first report Jargon sends for that file.
	 */
	private boolean firstrun = true;
	private boolean progressingFirstRun = true;
	private boolean downloadHasBeenCancelled = false;
	/**
	 * Holds the last overwrite answer: YES_ALL stops further questions and NO_ALL skips every
	 * later file; CANCEL at the start means no answer yet.
	 */
	private int previousOverwrite = OverwriteDialog.CANCEL;
	
	/**
	 * Files finished so far against files ever queued; skipped or failed files count in totalFiles
	 * but never in downloadedFiles.
	 */
	int downloadedFiles = 0;
	int totalFiles = 0;
	/**
	 * The file being transferred; the overwrite question names it.
	 */
	IRODSFile workingFile;
	
	/**
	 * Only one listener is kept and a later add replaces it; terminate() calls it directly, so one
	 * must be set before download() runs.
	 */
	DownloadCompleteListener downloadCompleteListener;
	
	/**
	 * Each constructor and add method raises totalFiles by exactly the number of files appended,
	 * keeping it equal to the queue length before the run starts.
	 */
	public IRODSDownloadManager(DataTransferOperations dataTransferOperations, IRODSFile irodsFile) {
		files.add(irodsFile);
		totalFiles++;
		dto = dataTransferOperations;
	}
	
	public IRODSDownloadManager(DataTransferOperations dataTransferOperations, IRODSFile[] irodsFiles) {
		files.addAll(Arrays.asList(irodsFiles));
		totalFiles += irodsFiles.length;
		dto = dataTransferOperations;
	}

	public void addFileToDownload(IRODSFile f) {
		files.add(f);
		totalFiles++;
	}
	
	public void addFilesToDownload(IRODSFile[] fs) {
		files.addAll(Arrays.asList(fs));
		totalFiles += fs.length;
	}
	
	public void setTempStatus(boolean temp) {
		tempFiles = temp;
	}
	
	public boolean isTemp() {
		return tempFiles;
	}
	
	public void setOpenAtTheEnd(boolean open) {
		openEveryFiles = open;
	}
	
	public boolean willOpenAtTheEnd() {
		return openEveryFiles;
	}
	
	public void setDestination(File f) {
		destination = f;
	}
	
	public File getDestinationFile() {
		return destination;
	}
	
	/**
	 * Returns without any dialog or listener call if the user closes the folder chooser.
	 */
	public void download() throws IOException {
		if (destination == null && !isTemp()) {
			DirectoryChooser dc = new DirectoryChooser("Destination Folder");
			String directory = dc.getDirectory();
			if (directory == null)
				return;
			destination = new File(directory);
		}

		gdp = new GenericDialogPlus("Downloading...");
		// Non-modal, so showDialog returns and the transfers below proceed while the dialog stays
		// up.
		gdp.setModal(false);

		// Both bars start indeterminate until next() switches them to percentage mode for the
		// first file.
		currentProgress = new JProgressBar(0, 100);
		currentProgress.setIndeterminate(true);
		gdp.addComponent(currentProgress, GridBagConstraints.HORIZONTAL, 0);
		
		overallProgress = new JProgressBar(0, 100);
		overallProgress.setIndeterminate(true);
		gdp.addComponent(overallProgress, GridBagConstraints.HORIZONTAL, 0);
		
		status = new Label("Initializing...");
		gdp.addComponent(status, GridBagConstraints.HORIZONTAL, 0);

		cancelComponent = new Button("Cancel");
		cancelComponent.addActionListener(this);
		gdp.addComponent(cancelComponent);
		
		// The dialog's own Cancel is hidden; cancelling goes through cancelComponent and
		// actionPerformed instead.
		gdp.hideCancelButton();
		
		gdp.showDialog();
		
		gdp.remove(gdp.getComponent(gdp.getComponentCount()-1));
		
		next();
	}

	private void download(IRODSFile f) throws IOException {
		firstrun = true;
		progressingFirstRun = true;
		
		File localDestination = null;
		if (isTemp()) {
			// A relative path, so the file lands in a temp folder under the current working
			// directory.
			localDestination = new File("temp" + File.separator + f.getName());
			localDestination.deleteOnExit();
		} else
			localDestination = new File(destination, f.getName());

		try {
			status.setText("Downloading " + f.getName() + "...");
			gdp.pack();
			// A failed file is reported and skipped; the loop in next() moves the queue on.
			dto.getOperation(f, localDestination, this, null);
		} catch (DataNotFoundException ex) {
			status.setText("Unable to find " + f.getName() + ". Skipping.");
			gdp.pack();
		} catch (OverwriteException ex) {
			status.setText("Unable to overwrite " + f.getName() + ". Skipping.");
			gdp.pack();
		} catch (JargonException ex) {
			status.setText("An unexpected error occured with " + f.getName() + ". Skipping.");
			gdp.pack();
		}
	}
	
	/**
	 * Takes the files one after another, then ends with status CANCEL if cancelled and OK otherwise;
	 * cancelling only takes effect between files.
	 */
	private void next() throws IOException {
		while (!files.isEmpty() && !downloadHasBeenCancelled) {
			workingFile = files.remove(0);
			// The bars change mode on Swing's thread, where they are painted, not under its paint
			SwingUtilities.invokeLater(() -> {
				currentProgress.setIndeterminate(false);
				overallProgress.setIndeterminate(false);
			});
			download(workingFile);
		}
		terminate(downloadHasBeenCancelled ? DownloadEvent.CANCEL : DownloadEvent.OK);
	}

	public double getOverallProgress(TransferStatus t) {
		// Completed files plus the current fraction, over all queued files: with 1 of 4 done and
		// the current one half through, (1 + 0.5) / 4 = 0.375, shown as 37.
		return (downloadedFiles + getCurrentProgress(t)) / totalFiles;
	}

	public double getCurrentProgress(TransferStatus t) {
		// cb is a double, so the division is floating point: 512 of 2048 bytes gives 0.25.
		double cb = t.getBytesTransfered();
		long tb = t.getTotalSize();
		
		return cb / tb;
	}

	public void statusCallback(TransferStatus transferStatus) throws JargonException {
		// The first report for a file is skipped; each later one sets both bars and pauses the
		// calling thread for 50 ms.
		if (progressingFirstRun) {
			progressingFirstRun = false;
		} else {
			overallProgress.setValue((int) Math.floor(100 * getOverallProgress(transferStatus)));
			currentProgress.setValue((int) Math.floor(100 * getCurrentProgress(transferStatus)));
			try {
				Thread.sleep(50);
			} catch (Exception e) { }
		}
	}

	public void overallStatusCallback(TransferStatus transferStatus) throws JargonException {
		// The first overall callback of each file is ignored; the second counts the file done.
		if (!firstrun) {
			// IJ.open runs only on the counted report, so each finished file is opened once.
			if (openEveryFiles)
				IJ.open(transferStatus.getTargetFileAbsolutePath());
			downloadedFiles++;
		} else
			firstrun = !firstrun;
	}

	public CallbackResponse transferAsksWhetherToForceOperation(String irodsAbsolutePath, boolean isCollection) {
		// Temp downloads and an earlier yes-to-all answer overwrite without asking.
		if (!isTemp() && previousOverwrite != OverwriteDialog.YES_ALL) {
			if (previousOverwrite == OverwriteDialog.NO_ALL)
				return CallbackResponse.NO_THIS_FILE;
			
			OverwriteDialog gd = new OverwriteDialog("Overwrite?");
			gd.addMessage("The file "+ workingFile.getName() +" already exists. Do you want to overwrite it?");
			gd.showCompleteYesNoDialog();
			// Stored before the switch so a later call sees YES_ALL or NO_ALL and skips the
			// dialog.
			previousOverwrite = gd.getAnswer();
			switch (gd.getAnswer()) {
				case OverwriteDialog.YES_THIS_FILE:
					return CallbackResponse.YES_THIS_FILE;
					
				case OverwriteDialog.YES_ALL:
					return CallbackResponse.YES_FOR_ALL;
					
				case OverwriteDialog.NO_THIS_FILE:
					return CallbackResponse.NO_THIS_FILE;
					
				case OverwriteDialog.NO_ALL:
					return CallbackResponse.NO_FOR_ALL;
					
				case OverwriteDialog.CANCEL:
					// The flag makes next() stop after this file, and CANCEL is returned to Jargon
					// for this one.
					downloadHasBeenCancelled = true;
					return CallbackResponse.CANCEL;
					
				// Any other answer is treated as a cancel.
				default:
					downloadHasBeenCancelled = true;
					return CallbackResponse.CANCEL;
			}
		}
		
		return CallbackResponse.YES_THIS_FILE;
	}

	private void terminate(int exit) {
		gdp.dispose();
		DownloadEvent dl = new DownloadEvent(this, DownloadEvent.ID);
		dl.setExitStatus(exit);
		downloadCompleteListener.downloadComplete(dl);
	}

	public void addDownloadCompleteListener(DownloadCompleteListener dcl) {
		this.downloadCompleteListener = dcl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only raises the flag: the file in progress carries on, and next() stops before taking
		// another.
		if (e.getSource().equals(cancelComponent)) {
			downloadHasBeenCancelled = true;
			status.setText("Terminating...");
		}
	}

}
