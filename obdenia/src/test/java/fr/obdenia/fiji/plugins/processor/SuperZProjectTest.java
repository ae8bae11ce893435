/*
 * Runs the Z projection plugin on a three-slice stack with the two added methods and one of
 * ImageJ's, choosing each in the dialog.
 */
package fr.obdenia.fiji.plugins.processor;

import static org.junit.Assert.assertEquals;

import fr.obdenia.UI;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Choice;
import java.awt.Window;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SuperZProjectTest {

	private static ImagePlus project(final ImagePlus stack, final String method) throws Exception {
		// The plugin projects the current image, so each run first waits for the stack to be
		// current again.
		UI.until("the stack to be current", () -> WindowManager.getCurrentImage() == stack);
		Thread run = UI.run(Super_Z_Project.class.getName());
		Window dialog = UI.window("Z Projection");
		final Choice choice = UI.all(dialog, Choice.class).get(0);
		UI.onEdt((Callable<Void>) () -> {
			choice.select(method);
			return null;
		});
		UI.press(dialog, "OK");
		run.join(30000);
		ImagePlus projection = WindowManager.getCurrentImage();
		// A copy is kept, with the title that duplicate would change, so the projection window can
		// close.
		ImagePlus copy = projection.duplicate();
		copy.setTitle(projection.getTitle());
		projection.close();
		return copy;
	}

	@Test
	public void projectsWithTheAddedMethodsAndImageJsOwn() throws Exception {
		UI.imagej();
		ImagePlus stack = IJ.createImage("stack", "8-bit black", 2, 2, 3);
		for (int z = 1; z <= 3; z++)
			stack.getStack().getProcessor(z).set(60 * (1 << (z - 1)));
		stack.show();

		// Slices take red, green, then blue as they go down; each channel keeps its maximum
		ImagePlus zcolor = project(stack, "Z-color");
		assertEquals("ZCOLOR_stack", zcolor.getTitle());
		assertEquals(24, zcolor.getBitDepth());
		assertEquals((60 << 16) + (120 << 8) + 240, zcolor.getProcessor().get(0, 0) & 0xffffff);

		// From the last slice up, each earlier slice is blended in with weight 1/10: 228, then 211
		ImagePlus average = project(stack, "Stacking average");
		assertEquals("STACKING_AVG_stack", average.getTitle());
		// 240 × 0.9 + 120 × 0.1 = 228, then 228 × 0.9 + 60 × 0.1 = 211.2, held as 211 in 8 bits.
		assertEquals(211, average.getProcessor().get(1, 1));

		ImagePlus max = project(stack, "Max Intensity");
		assertEquals("MAX_stack", max.getTitle());
		assertEquals(240, max.getProcessor().get(0, 0));
	}
}
