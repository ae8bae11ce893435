/*
 * Runs the image sequence opener through its file chooser and options dialog. One test saves three
 * small images whose pixel value and pixel width equal their number, then checks the size line,
 * the filter and pattern fields, the slice order and the stack's calibration; the other checks an
 * unreadable pick and a filter that matches nothing.
 */
package fr.obdenia.fiji.plugins.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.obdenia.UI;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OpenProcessedImageSequenceTest {

	@Test
	public void buildsOneStackInNaturalOrderWithThePickedImagesCalibration() throws Exception {
		UI.imagej();
		// UI.choose finds only a Swing file chooser, so ImageJ must use one.
		Prefs.useJFileChooser = true;
		File dir = Files.createTempDirectory("sequence").toFile();
		// Written out of order, with 10 so that text order (img1, img10, img2) differs from
		// natural order.
		for (int n : new int[] { 10, 2, 1 }) {
			ImagePlus imp = IJ.createImage("img" + n, "8-bit black", 4, 3, 1);
			imp.getProcessor().set(n);
			imp.getCalibration().pixelWidth = n;
			IJ.saveAsTiff(imp, new File(dir, "img" + n + ".tif").getPath());
		}

		Thread run = UI.run(Open_Processed_Image_Sequence.class.getName());
		UI.choose(new File(dir, "img2.tif"));
		Window options = UI.window("Sequence Options");
		// Width 4, height 3, 1 channel, 3 images at 1 byte per 8-bit pixel: 36 bytes.
		assertTrue(UI.text(options), UI.text(options).contains("4 x 3 x 1 x 3 (36.0B)"));
		// Field 4 is "File name contains": the live size line follows the typing
		UI.type(options, 4, "1");
		// "1" matches img1 and img10, leaving 2 images of 12 bytes.
		assertTrue(UI.text(options), UI.text(options).contains("4 x 3 x 1 x 2 (24.0B)"));
		UI.type(options, 4, "");
		// Field 5 is the pattern: one that doesn't compile yet disables OK
		UI.type(options, 5, "img[");
		assertFalse(UI.button(options, "OK").isEnabled());
		UI.type(options, 5, "");
		assertTrue(UI.button(options, "OK").isEnabled());
		UI.press(options, "OK");
		// Waits for the plugin thread so the stack is the current image when read.
		run.join(30000);

		ImagePlus stack = WindowManager.getCurrentImage();
		assertEquals("img2.tif", stack.getTitle());
		assertEquals(3, stack.getStackSize());
		assertEquals(1, stack.getStack().getProcessor(1).get(0, 0));
		assertEquals(2, stack.getStack().getProcessor(2).get(0, 0));
		assertEquals(10, stack.getStack().getProcessor(3).get(0, 0));
		// Pixel width 2 comes from img2, the picked file, not from the first slice.
		assertEquals(2, stack.getCalibration().pixelWidth, 0);
	}

	@Test
	public void reportsAnUnreadablePickAndShowsNothingWhenNoFileMatches() throws Exception {
		UI.imagej();
		Prefs.useJFileChooser = true;
		File dir = Files.createTempDirectory("sequence").toFile();
		IJ.saveAsTiff(IJ.createImage("img", "8-bit black", 4, 3, 1), new File(dir, "img.tif").getPath());
		Files.write(new File(dir, "notes.bin").toPath(), "not an image".getBytes("UTF-8"));
		final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
		// Gathers exceptions from the plugin thread, which would otherwise not reach the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		int images = WindowManager.getImageCount();

		Thread run = UI.run(Open_Processed_Image_Sequence.class.getName());
		UI.choose(new File(dir, "notes.bin"));
		Window error = UI.window("Open Processed Image Sequence");
		assertTrue(UI.text(error), UI.text(error).contains("Unable to open notes.bin"));
		UI.press(error, "OK");
		run.join(30000);

		run = UI.run(Open_Processed_Image_Sequence.class.getName());
		UI.choose(new File(dir, "img.tif"));
		Window options = UI.window("Sequence Options");
		UI.type(options, 4, "zzz");
		UI.press(options, "OK");
		run.join(30000);
		assertFalse(run.isAlive());
		// No file name contains "zzz", so no image window is added.
		assertEquals(images, WindowManager.getImageCount());
		assertEquals(Collections.emptyList(), uncaught);
	}
}
