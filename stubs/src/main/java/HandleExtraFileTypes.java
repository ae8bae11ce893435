/*
 * Stand-in for the HandleExtraFileTypes hook that Fiji installs: ImageJ hands it the files
 * that it can't open itself. This one opens .vtk and .vtk.gz with the stand-in VTK reader and
 * leaves every other file to ImageJ (an empty image tells ImageJ it was not opened).
 */
import eu.bioemergences.vtkreader.VTKReader;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

public class HandleExtraFileTypes extends ImagePlus implements PlugIn {

	@Override
	public void run(String path) {
		if (!path.endsWith(".vtk") && !path.endsWith(".vtk.gz"))
			return;
		try {
			ImagePlus imp = new VTKReader(path).readImagePlus();
			setStack(imp.getTitle(), imp.getStack());
			setCalibration(imp.getCalibration());
		} catch (Exception e) {
			IJ.log("Unable to read " + path + ": " + e.getMessage());
		}
	}
}
