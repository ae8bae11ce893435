package fr.obdenia.fiji.plugins.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.bioemergences.fiji.exporter.Save_BioEmergencesVTK;
import eu.bioemergences.vtkreader.VTKReader;

import fr.obdenia.UI;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.awt.Checkbox;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ConcatenateDatasetTest {

	/** Writes an 8 x 8 x 4 volume whose voxel (x, y) is x + 10 y (+ 100 for timestep 1). */
	private static File dataset(File parent, String name, double spacing, int... timesteps) {
		File dir = new File(parent, name);
		dir.mkdirs();
		// File names take "_t00" plus t, so t = 5 gives _t005; only 0 to 9 give three digits.
		for (int t : timesteps) {
			ImagePlus imp = IJ.createImage(name, "8-bit black", 8, 8, 4);
			ImageStack stack = imp.getStack();
			for (int z = 1; z <= 4; z++)
				for (int x = 0; x < 8; x++)
					for (int y = 0; y < 8; y++)
						stack.getProcessor(z).set(x, y, x + 10 * y + 100 * t);
			// Only x and y take the spacing.
			imp.getCalibration().pixelWidth = spacing;
			imp.getCalibration().pixelHeight = spacing;
			new Save_BioEmergencesVTK().saveImagePlusAs(imp, new File(dir, name + "_t00" + t + "_ch00.vtk.gz").getPath());
		}
		return dir;
	}

	private static Thread concatenate(File destination, boolean highest, boolean interpolate, File... datasets) throws Exception {
		Thread run = UI.run(Concatenate_Dataset.class.getName());
		Window settings = UI.window("Settings...");
		// The dialog opens with two dataset fields, and each press adds one; three datasets need
		// one press. The wait keeps the fields from being typed before the new one exists.
		for (int i = 2; i < datasets.length; i++) {
			UI.press(settings, "Add dataset");
			final int fields = i + 1;
			UI.until("a new dataset field", () -> UI.all(settings, java.awt.TextField.class).size() == fields);
		}
		for (int i = 0; i < datasets.length; i++)
			UI.type(settings, i, datasets[i].getPath());
		// With a third field, the dialog labels it "Third dataset".
		if (datasets.length > 2)
			assertTrue(UI.text(settings).contains("Third dataset"));
		UI.press(settings, "OK");
		Window more = UI.window("More settings...");
		UI.type(more, 0, "merged");
		UI.type(more, 1, destination.getPath());
		final List<Checkbox> boxes = UI.all(more, Checkbox.class);
		// Box 0 is highest quality, box 1 is interpolation, as the parameters are named.
		UI.onEdt((Callable<Void>) () -> {
			boxes.get(0).setState(highest);
			boxes.get(1).setState(interpolate);
			return null;
		});
		UI.press(more, "OK");
		// The caller checks isAlive to tell whether the plugin ended in time.
		run.join(60000);
		return run;
	}

	/**
	 * The header is also read with VTKReader, so the written header must agree with the image
	 * ImageJ opened.
	 */
	private static ImagePlus open(File f) throws Exception {
		VTKReader reader = new VTKReader(f.getPath());
		reader.readHeader();
		ImagePlus imp = IJ.openImage(f.getPath());
		assertEquals(imp.getWidth(), reader.getWidth());
		assertEquals(imp.getCalibration().pixelWidth, reader.getDX(), 0);
		return imp;
	}

	@Test
	public void copiesFilesOnTheCommonGridAndCentresTheResampledOnes() throws Exception {
		UI.imagej();
		File root = Files.createTempDirectory("concatenate").toFile();
		// embA t0 and t1 at spacing 1, embB t0 and t1 at 0.5, and embC t5: five timesteps,
		// numbered t0 to t4 in that order.
		File a = dataset(root, "embA", 1, 0, 1);
		File b = dataset(root, "embB", 0.5, 0, 1);
		File c = dataset(root, "embC", 1, 5);
		File out = new File(root, "out");
		out.mkdirs();
		concatenate(out, false, false, a, b, c);

		String[] names = out.list();
		java.util.Arrays.sort(names);
		assertArrayEquals(new String[] { "merged_t0_ch00.vtk.gz", "merged_t1_ch00.vtk.gz", "merged_t2_ch00.vtk.gz",
				"merged_t3_ch00.vtk.gz", "merged_t4_ch00.vtk.gz" }, names);
		// embA is already on the common grid, so its file is copied byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(a, "embA_t001_ch00.vtk.gz").toPath()),
				Files.readAllBytes(new File(out, "merged_t1_ch00.vtk.gz").toPath()));
		// embC's t5 becomes t4, the fifth output.
		assertArrayEquals(Files.readAllBytes(new File(c, "embC_t005_ch00.vtk.gz").toPath()),
				Files.readAllBytes(new File(out, "merged_t4_ch00.vtk.gz").toPath()));

		// embB (4 x 4 x 4 units at 0.5) shrinks to 4 x 4 voxels of 1, centred in the 8 x 8 canvas
		ImagePlus t3 = open(new File(out, "merged_t3_ch00.vtk.gz"));
		assertEquals(8, t3.getWidth());
		assertEquals(4, t3.getStackSize());
		assertEquals(1, t3.getCalibration().pixelWidth, 0);
		// The 4 x 4 block starts at (8 - 4) / 2 = 2, so (1, 1) lies outside it and stays black.
		assertEquals(0, t3.getStack().getProcessor(1).get(1, 1));
		// Output (2, 2) is block (0, 0), which comes from source (0, 0) at t 1: 100. Output (3, 3)
		// is block (1, 1), which comes from source (2, 2): 100 + 2 + 20.
		assertEquals(100 + 0, t3.getStack().getProcessor(1).get(2, 2));
		assertEquals(100 + 2 + 20, t3.getStack().getProcessor(1).get(3, 3));
		assertEquals(0, t3.getStack().getProcessor(1).get(6, 6));
	}

	@Test
	public void skipsMissingFoldersKeepsUncompressedCopiesPlainAndReportsNothingToDo() throws Exception {
		UI.imagej();
		File root = Files.createTempDirectory("concatenate").toFile();
		File plain = new File(root, "embP");
		plain.mkdirs();
		File source = new File(plain, "embP_t000_ch00.vtk");
		new Save_BioEmergencesVTK().saveImagePlusAs(IJ.createImage("embP", "8-bit ramp", 8, 8, 4), source.getPath());
		File out = new File(root, "out");
		out.mkdirs();
		// The missing folder is skipped, and the run must end within the join timeout.
		assertFalse(concatenate(out, false, false, plain, new File(root, "missing")).isAlive());
		// An uncompressed source keeps its .vtk name and is not gzipped.
		assertArrayEquals(new String[] { "merged_t0_ch00.vtk" }, out.list());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(out, "merged_t0_ch00.vtk").toPath()));

		File broken = new File(root, "broken");
		broken.mkdirs();
		// Text under a .vtk name, so the only dataset yields no volume.
		Files.write(new File(broken, "embX_t000_ch00.vtk").toPath(), "not a volume".getBytes("UTF-8"));
		Thread run = UI.run(Concatenate_Dataset.class.getName());
		Window settings = UI.window("Settings...");
		UI.type(settings, 0, broken.getPath());
		UI.press(settings, "OK");
		Window more = UI.window("More settings...");
		UI.type(more, 0, "none");
		UI.type(more, 1, out.getPath());
		UI.press(more, "OK");
		Window error = UI.window("Concatenate Dataset");
		assertTrue(UI.text(error), UI.text(error).contains("nothing to concatenate"));
		UI.press(error, "OK");
		run.join(30000);
		assertFalse(run.isAlive());
	}

	@Test
	public void highestQualityInterpolatesUpToTheLastColumn() throws Exception {
		UI.imagej();
		File root = Files.createTempDirectory("concatenate").toFile();
		File a = dataset(root, "embA", 1, 0);
		File b = dataset(root, "embB", 0.5, 0);
		File out = new File(root, "out");
		out.mkdirs();
		concatenate(out, true, true, a, b);

		// embA doubles to 16 x 16 voxels of 0.5; odd voxels fall between two source voxels
		ImagePlus t0 = open(new File(out, "merged_t0_ch00.vtk.gz"));
		// Both datasets move to the finer spacing of 0.5, so embA's 8 voxels of 1 become 16.
		assertEquals(16, t0.getWidth());
		assertEquals(0.5, t0.getCalibration().pixelWidth, 0);
		// Midway values round up: (0 + 1) / 2 = 0.5 gives 1, and the mean of 0, 1, 10 and 11 is
		// 5.5, which gives 6.
		assertEquals(1, t0.getStack().getProcessor(1).get(1, 0));
		assertEquals(6, t0.getStack().getProcessor(1).get(1, 1));
		// Output x 15 lies past source x 7 and keeps its value 7; output y 2 is source y 1, so 7 +
		// 10.
		assertEquals(7 + 10, t0.getStack().getProcessor(1).get(15, 2));
		// embB keeps its 8 x 8 voxels, centred in the 16 x 16 canvas
		ImagePlus t1 = open(new File(out, "merged_t1_ch00.vtk.gz"));
		// embB's 8 x 8 sits at offset (16 - 8) / 2 = 4. (3, 3) is outside it, and (5, 5) is source
		// (1, 1), which holds 11.
		assertEquals(0, t1.getStack().getProcessor(1).get(3, 3));
		assertEquals(1 + 10, t1.getStack().getProcessor(1).get(5, 5));
	}
}
