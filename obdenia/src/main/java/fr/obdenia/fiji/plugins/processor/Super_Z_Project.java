package fr.obdenia.fiji.plugins.processor;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Starts {@link SuperZProjector} on the current image with one of its methods, ImageJ's six and
 * the two added ones.
 */
public class Super_Z_Project implements PlugIn {

	@Override
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		GenericDialog gd = new GenericDialog("Z Projection");
		// Z-color is preselected; the choice index equals the method number because METHODS lists
		// the methods in that order.
		gd.addChoice("Projection type", SuperZProjector.METHODS, SuperZProjector.METHODS[SuperZProjector.ZCOLOR_METHOD]);
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		SuperZProjector projector = new SuperZProjector(imp);
		projector.setMethod(gd.getNextChoiceIndex());
		projector.doProjection();
		projector.getProjection().show();
	}
}
