/*
 * Checks that the screen contrast plugin captures the screen region between two corners marked
 * with the mouse, stretches it to the full range, and ends once its view closes.
 */
package fr.obdenia.fiji.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fr.obdenia.UI;

import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.Window;

import org.junit.Test;

public class ScreenContrastEnhancerTest {

	@Test
	public void showsTheMarkedRegionStretchedUntilItsWindowCloses() throws Exception {
		UI.imagej();
		// Two grays side by side, 100 and 150, at a known place of the screen
		Frame target = new Frame();
		target.setUndecorated(true);
		target.add(new Canvas() {
			@Override
			public void paint(Graphics g) {
				g.setColor(new Color(100, 100, 100));
				g.fillRect(0, 0, 20, 20);
				g.setColor(new Color(150, 150, 150));
				g.fillRect(20, 0, 20, 20);
			}
		});
		// Undecorated and placed at 100,100, so the canvas's pixels have known screen coordinates.
		target.setBounds(100, 100, 40, 20);
		target.setVisible(true);
		Robot robot = new Robot();

		Thread run = UI.run(Screen_Contrast_Enhancer.class.getName());
		Window topLeft = UI.window("Settings...");
		// The mouse position when OK is pressed marks the corner: 110,105 lies on the gray 100
		// half.
		robot.mouseMove(110, 105);
		UI.press(topLeft, "OK");
		// Both dialogs share a title, so the first must be gone before waiting for the second.
		UI.gone(topLeft);
		Window bottomRight = UI.window("Settings...");
		robot.mouseMove(130, 115);
		UI.press(bottomRight, "OK");

		UI.until("the screen view", () -> WindowManager.getImage("Screen") != null);
		final ImagePlus view = WindowManager.getImage("Screen");
		assertEquals(20, view.getWidth());
		// From 110,105 to 130,115 gives 20 by 10: the left 10 columns on gray 100, the rest on
		// gray 150.
		assertEquals(10, view.getHeight());
		// From the second capture on, 100 stretches to 0 and 150 to 255
		UI.until("the stretched view", () -> view.getProcessor().get(0, 0) == 0 && view.getProcessor().get(19, 9) == 255);

		view.close();
		run.join(10000);
		assertFalse(run.isAlive());
		target.dispose();
	}
}
