/*
 * Stand-in for the VTK reader and writer, which no registry serves here: legacy VTK files,
 * STRUCTURED_POINTS of binary unsigned_char, gzip-compressed when the name ends in .gz.
 */
package eu.bioemergences.fiji.exporter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class Save_BioEmergencesVTK {

	/** Writes the stack as 8-bit voxels, with its calibration as the spacing. */
	public void saveImagePlusAs(ImagePlus imp, String path) {
		ImageStack stack = imp.getStack();
		Calibration cal = imp.getCalibration();
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
			if (path.endsWith(".gz"))
				out = new GZIPOutputStream(out);
			try {
				String header = "# vtk DataFile Version 3.0\n" + imp.getTitle() + "\nBINARY\nDATASET STRUCTURED_POINTS\n"
						+ "DIMENSIONS " + stack.getWidth() + " " + stack.getHeight() + " " + stack.getSize() + "\n"
						+ "SPACING " + cal.pixelWidth + " " + cal.pixelHeight + " " + cal.pixelDepth + "\n"
						+ "ORIGIN 0 0 0\nPOINT_DATA " + stack.getWidth() * stack.getHeight() * stack.getSize() + "\n"
						+ "SCALARS scalars unsigned_char\nLOOKUP_TABLE default\n";
				out.write(header.getBytes("US-ASCII"));
				for (int z = 1; z <= stack.getSize(); z++)
					out.write((byte[]) stack.getProcessor(z).convertToByte(false).getPixels());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			IJ.error("Save VTK", "Unable to write " + path + ": " + e.getMessage());
		}
	}
}
