/*
 * Tests the menu search window: typed text lists matching commands, and clicking an entry either
 * logs its menu path or, with the checkbox on, runs it on the current image.
 */
package fr.obdenia.fiji.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.obdenia.UI;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Checkbox;
import java.awt.ItemSelectable;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SearchPluginTest {

	/**
	 * Sets the state, then sends the event by hand, since AWT's select and setState fire no item
	 * events themselves.
	 */
	private static void click(final ItemSelectable item, final int index) throws Exception {
		UI.onEdt((Callable<Void>) () -> {
			if (item instanceof List)
				((List) item).select(index);
			else
				((Checkbox) item).setState(true);
			((java.awt.Component) item).dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, index, ItemEvent.SELECTED));
			return null;
		});
	}

	@Test
	public void listsTheBestMatchesThenLogsOrRunsTheClickedEntry() throws Exception {
		UI.imagej();
		ImagePlus image = IJ.createImage("image", "8-bit black", 2, 2, 1);
		image.getProcessor().set(10);
		image.show();
		UI.until("the image to be current", () -> WindowManager.getCurrentImage() == image);

		// The plugin thread ends once the window shows, so join returns while the window stays.
		UI.run(Search_Plugin.class.getName()).join(10000);
		Window search = UI.window("Search...");
		// The list stands between the text field and the checkbox
		assertTrue(search.getComponent(2) instanceof List);
		List list = (List) search.getComponent(2);
		Checkbox runOnClick = (Checkbox) search.getComponent(3);

		// Lower case and a missing last letter still rank the command first.
		UI.type(search, 0, "gaussian blu");
		assertEquals("Gaussian Blur...", list.getItem(0));
		assertTrue(list.getItemCount() <= 10);
		// This string clears ImageJ's log, so only the click's output is compared.
		IJ.log("\\Clear");
		click(list, 0);
		assertEquals("> Process\n    > Filters\n        > Gaussian Blur...\n", IJ.getLog());

		// A short text that no label contains and that shares no trigram with any
		UI.type(search, 0, "xyz");
		assertTrue(list.getItem(0).contains("** No Results **"));

		click(runOnClick, 0);
		UI.type(search, 0, "Invert");
		assertEquals("Invert", list.getItem(0));
		click(list, 0);
		// Invert turns an 8-bit pixel of 10 into 255 − 10 = 245.
		UI.until("the image to be inverted", () -> image.getProcessor().get(0, 0) == 245);
	}
}
