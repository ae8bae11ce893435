/*
 * Drives the iRODS explorer plugin end to end against a temporary folder set as the iRODS root and
 * a dataset service started on a free local port. The setup lays out raw and processed trees, two
 * account files and a saved image; each UI test then answers the plugin's dialogs through UI,
 * watches its list and checks the files it leaves behind. The download manager is also run on its
 * own over a queue of files. Exceptions thrown on any thread are gathered and must be none when a
 * test ends.
 */
package fr.obdenia.fiji.plugins.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.bioemergences.fiji.exporter.Save_BioEmergencesVTK;

import fr.obdenia.UI;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.IRODSDownloadManager;

import ij.IJ;
import ij.Prefs;
import ij.WindowManager;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;

import org.irods.jargon.core.connection.IRODSAccount;
import org.irods.jargon.core.pub.IRODSFileSystem;
import org.irods.jargon.core.pub.io.IRODSFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import workflow.DatasetService;

public class IRODSExplorerTest {
	/**
	 * Raw-data folder of one year, relative to the zone root; the processed data of 120101aS sits
	 * in a parallel tree under processdata.
	 */
	private static final String RAW = "bioemerg/groups/rawdata/Im2012/";
	private File zone;
	private HttpServer service;
	/**
	 * Synchronized because the handler adds from whatever thread fails, while the test thread
	 * reads the list afterwards.
	 */
	private final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

	/**
	 * Writes the text as UTF-8, creating missing folders, and returns the file so it can be passed
	 * on, as the dataset accounts file is.
	 */
	private File put(String path, String text) throws IOException {
		File f = new File(zone, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Before
	public void zoneAndService() throws IOException {
		UI.imagej();
		zone = Files.createTempDirectory("zone").toFile();
		put("irods-accounts.txt", "alice secret\n");
		put(RAW + "Trim1/120101aS/notes.txt", "notes");
		// This dataset is not in the dataset account's list at 415, so the explorer must leave it
		// out.
		put(RAW + "Trim1/120202bS/other.txt", "not allowed");
		put(RAW + "Trim2/120505cF/a.txt", "a");
		// Only 120101aS has processed data, which the explorer marks with the __irods__ suffix.
		put("bioemerg/groups/processdata/WKF/Im2012/Trim1/120101aS/Center_Detection/CenterDetect/centers.txt", "c");
		new Save_BioEmergencesVTK().saveImagePlusAs(IJ.createImage("v", "8-bit ramp", 8, 8, 2),
				new File(zone, RAW + "Trim1/120101aS/120101aS_t000_ch00.vtk.gz").getPath());
		System.setProperty("irods.root", zone.getPath());
		// Port 0 lets the system pick a free port, read back below for the preferences; the
		// dataset account may see only 120101aS and 120505cF.
		service = DatasetService.start(0, put("dataset-accounts.txt", "bob pw 120101aS/120505cF\n"));
		Prefs.set("irods.explorer.datasetservice", "http://127.0.0.1:" + service.getAddress().getPort() + "/workflow");
		Prefs.set("irods.explorer.irodsusername", "NA");
		// Reset so that the check after login sees only what the plugin itself stores.
		Prefs.set("irods.explorer.irodspassword", "NA");
		// The handler is process-wide and stays installed after the test; stopService checks what
		// it gathered.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
	}

	@After
	public void stopService() {
		// Stopped before the check, so a failing check still frees the port.
		service.stop(0);
		assertEquals("exceptions on the plugin's threads", Collections.emptyList(), uncaught);
	}

	private static List<String> items(JList list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			items.add("" + list.getModel().getElementAt(i));
		return items;
	}

	/**
	 * Both sides are sorted, so entries may show in any order; the check is retried until it holds
	 * or UI's timeout fails the test.
	 */
	private static void listIs(final JList list, String... expected) throws Exception {
		final List<String> sorted = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(sorted);
		UI.until("the list " + sorted, () -> {
			List<String> now = items(list);
			Collections.sort(now);
			return now.equals(sorted);
		});
	}

	private static void select(final JList list, final String item) throws Exception {
		UI.onEdt(() -> {
			list.setSelectedIndex(items(list).indexOf(item));
			return null;
		});
	}

	/** Does not wait: a double-click may open a modal message. */
	private static void doubleClick(final JList list, final String item) throws Exception {
		select(list, item);
		EventQueue.invokeLater(() -> {
			// Selecting first lets the click aim at the item's own cell; a click count of 2 one
			// pixel inside its corner is what the list takes as a double-click.
			Rectangle r = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 2, false));
		});
	}

	private static void message(String title, String text) throws Exception {
		Window w = UI.window(title);
		// The dialog's text is the failure message, so a miss shows what the dialog said.
		assertTrue(UI.text(w), UI.text(w).contains(text));
		UI.press(w, "OK");
		UI.gone(w);
	}

	/** Waits for the end of a download that has been seen to start. */
	private static void downloaded() throws Exception {
		// Returns at once if the progress dialog has not shown yet, which is why callers first
		// wait for a file or image from the download.
		UI.until("the download to end", () -> UI.find("Downloading...") == null);
	}

	@Test
	public void browsesDownloadsFiltersSearchesAndDeletes() throws Exception {
		UI.run(IRODS_Explorer.class.getName());
		// iRODS login first, then the dataset service login, each taking user and password in its
		// first two fields.
		UI.answer("Connection to iRODS...", "alice", "secret");
		UI.answer("Login...", "bob", "pw");
		Window explorer = UI.window("IRODS Explorer 2.0");
		JList list = UI.all(explorer, JList.class).get(0);
		// The year list starts at 2004 although the zone holds only 2012.
		assertEquals("2004", items(list).get(0));
		// The iRODS password is not kept in the preferences
		assertFalse(Prefs.get("irods.explorer.irodspassword", "NA").contains("secret"));

		// The switch works on the year list too; the year then opens in the processed tree
		UI.press(explorer, "See processed data");
		// In the processed tree 2012 holds only Trim1, the one trimester with processed data.
		doubleClick(list, "2012");
		listIs(list, "..", "Trim1");
		UI.press(explorer, "See raw data");
		listIs(list, "..", "Trim1", "Trim2");
		// Only the allowed datasets, marked where processed data exists
		doubleClick(list, "Trim1");
		listIs(list, "..", "120101aS__irods__");
		doubleClick(list, "120101aS__irods__");
		listIs(list, "..", "120101aS_t000_ch00.vtk.gz", "notes.txt");

		// A double-clicked file is downloaded to temp/ and opened
		doubleClick(list, "120101aS_t000_ch00.vtk.gz");
		// The opened image takes the file's name; its appearance shows the download has started,
		// so downloaded() can then wait for its end.
		UI.until("the opened file", () -> WindowManager.getImage("120101aS_t000_ch00.vtk.gz") != null);
		downloaded();
		WindowManager.getImage("120101aS_t000_ch00.vtk.gz").close();

		// The filter, plain and /regexp/, then its help
		UI.type(explorer, 0, "notes");
		UI.press(explorer, "Update");
		listIs(list, "..", "notes.txt");
		// Slashes mark a regular expression: t0{2}[0-9] matches t000 but not notes.txt.
		UI.type(explorer, 0, "/.*_t0{2}[0-9]_.*/");
		UI.press(explorer, "Update");
		listIs(list, "..", "120101aS_t000_ch00.vtk.gz");
		UI.type(explorer, 0, "");
		UI.press(explorer, "Update");
		listIs(list, "..", "120101aS_t000_ch00.vtk.gz", "notes.txt");
		UI.press(explorer, "?");
		UI.onEdt(() -> {
			UI.window("IRODS Explorer Help").dispose();
			return null;
		});

		// A folder with processed data downloads whole; a second download asks before overwriting
		doubleClick(list, "..");
		listIs(list, "..", "120101aS__irods__");
		select(list, "120101aS__irods__");
		// A fresh folder, so the first download finds nothing to overwrite.
		File destination = Files.createTempDirectory("download").toFile();
		UI.press(explorer, "Download selected elements");
		UI.choose(destination);
		File notes = new File(destination, "120101aS/notes.txt");
		// "notes" is 5 bytes, so a length of 5 means the file is fully written, not just created.
		UI.until("the downloaded folder", () -> notes.length() == 5);
		downloaded();
		assertEquals("notes", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
		assertTrue(new File(destination, "120101aS/120101aS_t000_ch00.vtk.gz").exists());
		// The local change shows which answer was obeyed: No keeps "changed", Yes brings back
		// "notes".
		Files.write(notes.toPath(), "changed".getBytes("UTF-8"));
		UI.press(explorer, "Download selected elements");
		UI.choose(destination);
		UI.press(UI.window("Overwrite?"), "No");
		downloaded();
		assertEquals("changed", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
		UI.press(explorer, "Download selected elements");
		UI.choose(destination);
		UI.press(UI.window("Overwrite?"), "Yes");
		downloaded();
		assertEquals("notes", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));

		// The processed tree, where a search lands too, and back
		UI.press(explorer, "See processed data");
		doubleClick(list, "120101aS__irods__");
		listIs(list, "..", "Center_Detection");
		// The second text field is the search; its hit opens in the current, processed tree.
		UI.type(explorer, 1, "120101");
		UI.press(explorer, "Search");
		listIs(list, "..", "120101aS__irods__");
		UI.press(explorer, "See raw data");
		listIs(list, "..", "120101aS__irods__");

		// Search needs the year's two digits, then finds the closest dataset
		UI.type(explorer, 1, "120505");
		UI.press(explorer, "Search");
		listIs(list, "..", "120505cF");
		// The found dataset is also selected in the list.
		UI.until("the found dataset", () -> "120505cF".equals(list.getSelectedValue()));
		UI.type(explorer, 1, "cF");
		UI.press(explorer, "Search");
		// "cF" lacks the two leading digits that give the dataset's year.
		message("Message", "Your search must start with two digits (dataset year)");

		// Deletion asks, removes from the zone and refreshes
		doubleClick(list, "120505cF");
		listIs(list, "..", "a.txt");
		select(list, "a.txt");
		UI.press(explorer, "Delete selected elements");
		// OK answers the confirm dialog, so the deletion goes ahead.
		message("Confirm", "1 file will be removed from IRODS. Continue?");
		listIs(list, "..");
		assertFalse(new File(zone, RAW + "Trim2/120505cF/a.txt").exists());

		// A file gone from the zone since the listing
		doubleClick(list, "..");
		listIs(list, "..", "120505cF");
		// File.delete removes a folder only when it is empty, which holds since a.txt was deleted
		// above; the list still shows the dataset.
		new File(zone, RAW + "Trim2/120505cF").delete();
		doubleClick(list, "120505cF");
		message("ImageJ", "Unable to find /bioemerg/groups/rawdata/Im2012/Trim2/120505cF");
		UI.onEdt(() -> {
			explorer.dispose();
			return null;
		});
	}

	@Test
	public void queuedDownloadsRunOneAfterAnother() throws Exception {
		IRODSAccount account = new IRODSAccount("", 0, "alice", "secret", "", "", "");
		IRODSFileSystem fs = new IRODSFileSystem();
		List<IRODSFile> queue = new ArrayList<IRODSFile>();
		for (int i = 0; i < 5; i++) {
			put(RAW + "Trim3/queue/f" + i, "" + i);
			queue.add(fs.getIRODSFileFactory(account).instanceIRODSFile("/" + RAW + "Trim3/queue/f" + i));
		}
		// The stack depth when the queue ends is the same for one file as for five
		final List<Integer> depths = new ArrayList<Integer>();
		for (int n : new int[] { 1, 5 }) {
			// One manager per run, over the first n queued files, so the two runs share only the
			// files.
			IRODSDownloadManager manager = new IRODSDownloadManager(fs.getIRODSAccessObjectFactory().getDataTransferOperations(account),
					queue.subList(0, n).toArray(new IRODSFile[0]));
			manager.setDestination(Files.createTempDirectory("queue").toFile());
			// Records the stack depth of the thread that reports completion.
			manager.addDownloadCompleteListener(e -> depths.add(Thread.currentThread().getStackTrace().length));
			manager.download();
		}
		// The depths are read right after the loop, so download() must have reported completion
		// before returning; equal depths mean each queued file adds no frames.
		assertEquals(depths.get(0), depths.get(1));
	}

	@Test
	public void loginErrorsAskAgain() throws Exception {
		UI.run(IRODS_Explorer.class.getName());
		// Empty fields are rejected and the same dialog comes back.
		UI.answer("Connection to iRODS...", "", "");
		message("Message", "You have to specify username and password to explore IRODS");
		UI.answer("Connection to iRODS...", "alice", "wrong");
		message("Login error", "Invalid username and/or password. Try again?");
		UI.answer("Connection to iRODS...", "mallory", "secret");
		message("Login error", "iRODS does not know mallory. Try again?");
		UI.answer("Connection to iRODS...", "alice", "secret");
		UI.answer("Login...", "bob", "wrong");
		message("Message", "Error: wrong username or password");
		// Binding port 0 and closing it leaves a port where nothing listens, so the dataset
		// service cannot be reached.
		ServerSocket closed = new ServerSocket(0);
		// Changed while the Login dialog waits, so the retry goes to the closed port.
		Prefs.set("irods.explorer.datasetservice", "http://127.0.0.1:" + closed.getLocalPort() + "/workflow");
		closed.close();
		UI.answer("Login...", "bob", "pw");
		message("Message", "Unable to reach workflow data.");
	}
}
