/*
 * Fiji plugin that merges several folders of VTK volumes into one numbered series on a common
 * voxel grid. A first dialog collects the folders, growing by one field per "Add dataset" click,
 * and a second collects the output name, folder, quality choice and interpolation. A first pass
 * reads every file header, keeping the finest or coarsest spacing and the largest extents; a
 * second pass renumbers timesteps across folders, copies files already on that grid and resamples
 * the others, centred, into a black 8-bit volume saved with the BioEmergences exporter. Both
 * passes draw their progress into a small image through updateProgress.
 */
package fr.obdenia.fiji.plugins.processor;

import eu.bioemergences.fiji.exporter.Save_BioEmergencesVTK;
import eu.bioemergences.vtkreader.VTKReader;
import eu.bioemergences.vtkreader.VTKReaderException;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Concatenate_Dataset implements PlugIn, ActionListener {
	
	private GenericDialogPlus gdp;
	private ImageProcessor render;
	
	/**
	 * Running output time index across all datasets, reset at the start of the second pass.
	 */
	private int timestep = 0;
	/**
	 * Zero-pad width of the time index in output names, computed before the second pass.
	 */
	private int digit = 3;
	
	@Override
	public void run(String args) {
		gdp = new GenericDialogPlus("Settings...");
		
		gdp.addDirectoryField("First dataset: ", "");
		gdp.addDirectoryField("Second dataset: ", "");
		gdp.addButton("Add dataset", this);
		gdp.showDialog();
		
		if(gdp.wasCanceled()) return;
		
		
		List<String> dataset = new ArrayList<String>();
		List<VTKReader> infos = new ArrayList<VTKReader>();
		
		try { // Tricky way to keep the number of dataset dynamic and not tight to addNewDataset. Cause an exception, use under controlled conditions
			while(true) {
				String file = gdp.getNextString();
				// A field left empty or naming no folder is left out, as unreadable files are
				if(new File(file).isDirectory())
					dataset.add(file);
				else if(!file.isEmpty())
					IJ.log("Unable to read "+file+". Skipping...");
			}
		} catch (Exception e) {
			// Reaching end of dataset
		}
		
		// More settings
		GenericDialogPlus gdp2 = new GenericDialogPlus("More settings...");
		
		gdp2.addStringField("Name of the concatenated dataset: ", "");
		gdp2.addDirectoryField("Saving destination: ", "");
		gdp2.addCheckbox("Fit to the highest quality rather than the lowest quality", false);
		gdp2.addCheckbox("Enable interpolation (slower)", false);
		
		gdp2.showDialog();
		
		if(gdp2.wasCanceled()) return;
		
		String dataname = gdp2.getNextString();
		String destination = gdp2.getNextString();
		boolean highest = gdp2.getNextBoolean();
		boolean interpolate = gdp2.getNextBoolean();
		
		
		// Progressing
		
		int totalProgress = 0;
		int currentProgress = 0;
		
		VTKReader finalVTK   = new VTKReader("");
		
		// Seeds for the min or max below: MAX_VALUE loses to any real spacing under min, and
		// MIN_VALUE, the smallest positive double, loses to any positive spacing under max.
		if(highest) {
			finalVTK.setDX(Double.MAX_VALUE);
			finalVTK.setDY(Double.MAX_VALUE);
			finalVTK.setDZ(Double.MAX_VALUE);
		} else {
			finalVTK.setDX(Double.MIN_VALUE);
			finalVTK.setDY(Double.MIN_VALUE);
			finalVTK.setDZ(Double.MIN_VALUE);
		}
		// Extents start at the lowest int so the first readable header always wins the max.
		finalVTK.setWidth(Integer.MIN_VALUE);
		finalVTK.setHeight(Integer.MIN_VALUE);
		finalVTK.setDepth(Integer.MIN_VALUE);
		
		ImagePlus iprender = IJ.createImage("Progress", "RGB", 325, 100, 1);
		iprender.show();
		render = iprender.getProcessor();
		
		updateProgress(0.0,0.0,"Initializing...");
		
		// Counts matching files in every folder, names ending in "vtk" or "vtk.gz", to size both
		// progress bars.
		for(Iterator<String> i = dataset.iterator(); i.hasNext();) { // First pass: compile global informations
			totalProgress += new File(i.next()).list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("vtk") || name.endsWith("vtk.gz");
				}
			}).length; // May be a very dirty hack to get the total number of file to calculate. Erk
		}
		
		for(String dir : dataset) {
			String[] files = new File(dir).list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("vtk") || name.endsWith("vtk.gz");
				}
			});
			
			// Orders files by timestep, then by channel within a timestep, so renumbering in the
			// second pass follows time.
			Arrays.sort(files, new Comparator<String>() { // Ensure file are properly sorted so they fit the timestamp order
				@Override
				public int compare(String t, String t1) {
					VTKReader one = new VTKReader(t);
					VTKReader two = new VTKReader(t1);
					if(one.getTimestep() == two.getTimestep()) 
						return new Integer(one.getChannel()).compareTo(two.getChannel());
					else
						return new Integer(one.getTimestep()).compareTo(two.getTimestep());
				}
			});
			
			for(String file : files) {
				// Bar fraction is files seen over total files, e.g. the 3rd of 12 files gives
				// 2/12; the post-increment advances the count.
				iprender.setProcessor(updateProgress(1.0*currentProgress++ / totalProgress, 0.0, "Working with " + file));
				file = dir + File.separator + file;
				VTKReader inf = new VTKReader(file);
				try {
					inf.readHeader();
				} catch (IOException ex) {
					IJ.log("Unable to read "+file+". Skipping...");
					continue;
				} catch (VTKReaderException ex) {
					IJ.log("Unable to read header of "+file+". Skipping...");
					continue;
				}
				
				// Finest grid takes the smallest spacing, e.g. 0.5 and 0.8 give 0.5; coarsest
				// takes 0.8.
				if(highest) {
					finalVTK.setDX(Math.min(finalVTK.getDX(), inf.getDX()));
					finalVTK.setDY(Math.min(finalVTK.getDY(), inf.getDY()));
					finalVTK.setDZ(Math.min(finalVTK.getDZ(), inf.getDZ()));
				} else {
					finalVTK.setDX(Math.max(finalVTK.getDX(), inf.getDX()));
					finalVTK.setDY(Math.max(finalVTK.getDY(), inf.getDY()));
					finalVTK.setDZ(Math.max(finalVTK.getDZ(), inf.getDZ()));
				}
				finalVTK.setWidth(Math.max(finalVTK.getRealWidth(), inf.getRealWidth()));
				finalVTK.setHeight(Math.max(finalVTK.getRealHeight(), inf.getRealHeight()));
				finalVTK.setDepth(Math.max(finalVTK.getRealDepth(), inf.getRealDepth()));
				
				// Only files whose header was read are kept, in folder order and then sorted
				// order.
				infos.add(inf);
			}
		}
		
		// Second pass: concatenate stack
		
		currentProgress = 0;
		
		timestep = 0;
		// The first header seeds the comparison, so the first file keeps index 0; with no readable
		// file there is nothing to write.
		if(infos.isEmpty()) {
			iprender.close();
			IJ.error("Concatenate Dataset", "No readable dataset file: nothing to concatenate.");
			return;
		}
		int previousTimestep = infos.get(0).getTimestep();
		String previousDataset = infos.get(0).getName();
		// Pad width is the digit count of the file count, capped at 3: 7 files give 1, 250 give 3,
		// 5000 give 3.
		digit = Math.min(3, (""+infos.size()).length());
		
		for(VTKReader local : infos) {
			
			// A new index starts when the timestep or the dataset name changes, so channels of one
			// timestep share an index; e.g. A t0 ch0, A t0 ch1, A t1 ch0, B t0 ch0 become 0, 0, 1,
			// 2.
			if(local.getTimestep() != previousTimestep || (local.getName() == null ? previousDataset != null : !local.getName().equals(previousDataset))) {
				timestep++;
			}
			previousTimestep = local.getTimestep();
			previousDataset = local.getName();
			
			// The analysis bar is held full while the editing bar follows files written over total
			// files.
			iprender.setProcessor(updateProgress(1.0, 1.0*currentProgress++ / totalProgress, "Working with " + new File(local.getPath()).getName()));
			
			// E.g. name "emb", index 4, pad 3, angle below 0 and channel 1 give
			// "emb_t004_ch01.vtk.gz"; a negative angle leaves out the angle part.
			String filename = dataname+"_t"+IJ.pad(timestep, digit)
							+(local.getAngle() < 0 ? "" : "_a"+IJ.pad(local.getAngle(), 2) )
							+"_ch"+IJ.pad(local.getChannel(), 2)+".vtk.gz";
			
			// Files already on the common grid are copied byte for byte, an uncompressed one under
			// a .vtk name; the rest are resampled.
			if(finalVTK.hasSameCalibrationAs(local)) {
				// Cutting 3 characters drops ".gz"; a failed copy only warns, and the time index
				// is still used up.
				if(!copy(new File(local.getPath()), new File(destination, local.getPath().endsWith(".gz") ? filename : filename.substring(0, filename.length() - 3)))) {
					String message = "Warning: unable to copy "+new File(local.getPath()).getName();
					message += "\nTimestep skipped";
					IJ.showMessage(message);
				}
			} else {
				ImagePlus img = IJ.openImage(local.getPath());
				
				IJ.showStatus("Converting...");
				
				// Voxel counts on the target grid are real extent over target spacing, e.g. width
				// 300 at spacing 0.5 gives 600.
				int resizedw = (int)Math.round(local.getRealWidth() / finalVTK.getDX());
				int resizedh = (int)Math.round(local.getRealHeight() / finalVTK.getDY());
				int resizedd = (int)Math.round(local.getRealDepth() / finalVTK.getDZ());
				
				ImagePlus fimg = IJ.createImage("final", "8-bit black", finalVTK.getWidth(), finalVTK.getHeight(), finalVTK.getDepth());
				
				// Offsets centre the resampled data in the output volume, e.g. output width 640
				// and resampled 600 give a shift of 20.
				int shiftx = (int)Math.round(0.5*finalVTK.getWidth() - 0.5*resizedw);
				int shifty = (int)Math.round(0.5*finalVTK.getHeight() - 0.5*resizedh);
				int shiftz = (int)Math.round(0.5*finalVTK.getDepth() - 0.5*resizedd);
				
				for(int z = 0; z < resizedd; z++) {
					boolean local_interpolate = interpolate;
					
					// Maps an output slice back to a source position, e.g. source depth 100,
					// resampled 200, z = 3 gives zz = 1.5, between slices 1 and 2.
					double zz = local.getDepth() * z *1.0 / resizedd;
					int zzbot = (int)Math.floor(zz);
					int zztop = (int)Math.ceil(zz);
					
					// Without a slice above, the whole output slice falls back to the lower
					// neighbour.
					if(zztop >= local.getDepth()) local_interpolate = false;
					
					// Stack slices are numbered from 1, hence the offset.
					ImageProcessor ipb = img.getImageStack().getProcessor(1 + zzbot);
					ImageProcessor ipt = null;
					if(local_interpolate) ipt = img.getImageStack().getProcessor(1 + zztop);
					
					ImageProcessor fip = fimg.getImageStack().getProcessor(1 + shiftz + z);
					
					for(int y = 0; y < resizedh; y++) {
						double yy = local.getHeight() * y *1.0 / resizedh;
						int yybot = (int)Math.floor(yy);
						int yytop = (int)Math.ceil(yy);
						
						// Because yy grows with y, once the last source row is reached every later
						// row of this slice lacks a neighbour too, so the flag can stay cleared.
						if(yytop >= local.getHeight()) local_interpolate = false;
						
						for(int x = 0; x < resizedw; x++) {
							double xx = local.getWidth() * x *1.0 / resizedw;
							int xxbot = (int)Math.floor(xx);
							int xxtop = (int)Math.ceil(xx);
							
							// Only the last columns lack a right neighbour; keep interpolating on the next rows
							boolean pixel_interpolate = local_interpolate;
							if(xxtop >= local.getWidth()) pixel_interpolate = false;
							
							int px;
							if(pixel_interpolate) {
								px = getInterpolatedPixelValue(
										ipb.get(xxbot, yybot), ipb.get(xxtop, yybot),
										ipb.get(xxbot, yytop), ipb.get(xxtop, yytop),
										ipt.get(xxbot, yybot), ipt.get(xxtop, yybot),
										ipt.get(xxbot, yytop), ipt.get(xxtop, yytop), 
										xx-xxbot, yy-yybot, zz-zzbot
										); // 3D weighted mean
							} else {
								// Without interpolation the lower (floor) neighbour is taken.
								px = ipb.get(xxbot, yybot);
							}
							
							fip.set(shiftx + x, shifty + y, px);
						}
					}
					
					fimg.getImageStack().setProcessor(fip, 1 + shiftz + z);
				}
				
				// The output carries the target spacing so the saved file records the common grid.
				Calibration cal = new Calibration(fimg);
				cal.pixelWidth = finalVTK.getDX();
				cal.pixelHeight = finalVTK.getDY();
				cal.pixelDepth = finalVTK.getDZ();
				fimg.setCalibration(cal);
				
				// The source image is released before saving to free its memory.
				img.close();
				img.flush();
				
				Save_BioEmergencesVTK saver = new Save_BioEmergencesVTK();
				saver.saveImagePlusAs(fimg, destination + File.separator + filename);
				
				fimg.close();
				fimg.flush();
			}
		}
		
		iprender.setProcessor(updateProgress(1.0,1.0,"Done"));
		iprender.close();
		
		IJ.showStatus("");
	}
	
	/**
	 * Copies src to des, replacing des if it already exists.
	 * Returns false rather than throwing, so a failed copy only warns and the run continues with
	 * the next file.
	 * 
	 * @param src the file to copy
	 * @param des the destination file
	 * @return true if the copy succeeded
	 */
	public boolean copy(File src, File des){
		// Replace any existing destination file
		if(des.exists()) {
			// A destination that cannot be deleted fails the copy instead of being appended to.
			if(!des.delete()) return false;
		}
		if(!src.exists()) return false;
		try {
			if(!des.exists()) des.createNewFile();
	        FileChannel source = null;
	        FileChannel destination = null;

	        try {
	            source = new FileInputStream(src).getChannel();
	            destination = new FileOutputStream(des).getChannel();
	            // Copies the whole source, from position 0 for its full size, into the new
	            // destination.
	            destination.transferFrom(source, 0, source.size());
	        }
	        catch(IOException e){
	        	return false;
	        }
	        finally {
	            // Both channels are closed even when the transfer throws; a failure while closing
	            // reaches the outer catch and also returns false.
	            if(source != null) {
	                source.close();
	            }
	            if(destination != null) {
	                destination.close();
	            }
	        }
	        return true;
		} catch(IOException e) {
			return false;
		}
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each "Add dataset" click rebuilds the dialog with one more folder field.
		addNewDataset();
	}
	
	
	
	private void addNewDataset() {
		gdp.remove(gdp.getComponentCount() - 1); // Remove button
		gdp.remove(gdp.getComponentCount() - 1); // Theorically remove last fdialog
		// Each directory field adds two components to the dialog, so half the count is the number
		// of folder fields.
		int n = gdp.getComponentCount() / 2; // See GenericDialogPlus source
		
		// With two fields the new one is labelled "Third dataset"; with n = 3 it becomes "4th
		// dataset".
		if(n == 2) {
			gdp.addDirectoryField("Third dataset", "");
		} else {
			gdp.addDirectoryField((n+1)+"th dataset", "");
		}
		
		gdp.addButton("Add dataset", this);
		gdp.showDialog();
	}
	
	/**
	 * Redraws the whole 325×100 progress image on each call: labels, the status text and two bars,
	 * analysis on top and editing below. It returns the same processor so callers can set it back
	 * on the progress image.
	 */
	private ImageProcessor updateProgress(double analyzeProgress, double editProgress, String infos) {
		render.setColor(Color.WHITE);
		render.fill();
		render.setColor(Color.BLACK);
		render.drawString("Analyzing: ", 10, 30);
		render.drawString("Editing: ", 10, 60);
		render.drawString(infos, 10, 90);
		
		// The first colour triple (fill top, fill bottom, background) is used while a bar is
		// filling; the second replaces it once the fraction is exactly 1.0.
		int cc1 = 0x99ff;
		int cc2 = 0x66aa;
		int cc3 = 0xaedfff;
		
		int cf1 = 0x3EED4B;
		int cf2 = 0x2BA034;
		int cf3 = 0xb9ffae;
		
		drawProgressRectangle(analyzeProgress == 1.0 ? cf1 : cc1, analyzeProgress == 1.0 ? cf2 : cc2, analyzeProgress == 1.0 ? cf3 : cc3, new Rectangle(75,10,240,20), analyzeProgress);
		drawProgressRectangle(   editProgress == 1.0 ? cf1 : cc1,    editProgress == 1.0 ? cf2 : cc2,    editProgress == 1.0 ? cf3 : cc3, new Rectangle(75,40,240,20), editProgress);
		
		
		return render;
	}
	
	/**
	 * Fills the bar background, then draws horizontal lines across width × p whose colour blends
	 * from c1 at the top to c2 at the bottom, then outlines the bar in c2. E.g. width 240 and p =
	 * 0.5 fill 120 pixels; the loop is inclusive, so height + 1 lines are drawn.
	 */
	public void drawProgressRectangle(int c1, int c2, int bg, Rectangle coord, double p) {
		// Zero height is skipped, since the blend fraction divides by it.
		if(coord.height == 0) return;
		
		render.setColor(bg);
		render.fill(new Roi(coord));
		
		int width = (int)Math.floor(coord.width * p);
		
		for(int y = 0; y <= coord.height; y++) {
			double pg = (y * 1.0) / coord.height;
			int c = meltColor(c1, c2, pg);
			
			render.setColor(c);
			render.drawLine(coord.x, coord.y + y, coord.x + width, coord.y + y);
		}
		
		render.setColor(c2);
		render.draw(new Roi(coord));
	}
	
	/**
	 * Blends two packed RGB colours channel by channel: p = 0 gives c1, p = 1 gives c2, and e.g.
	 * red 0 to 100 at p = 0.5 gives 50; each sum is truncated back to an int.
	 */
	private int meltColor(int c1, int c2, double p) {
		int r1 = (c1 >> 16) & 0xFF;
		int g1 = (c1 >> 8 ) & 0xFF;
		int b1 = c1 & 0xFF;
		int r2 = (c2 >> 16) & 0xFF;
		int g2 = (c2 >> 8 ) & 0xFF;
		int b2 = c2 & 0xFF;
		r1 += (r2-r1) * p;
		g1 += (g2-g1) * p;
		b1 += (b2-b1) * p;
		return (r1 << 16) + (g1 << 8) + b1;
	}
	
	/**
	 * Trilinear interpolation: mix along x, then y, then z, with weights being the fractional
	 * offsets in the range 0 to 1.
	 * Capital letters mark the upper neighbour on that axis, and x, y, z
	 * are fractions in [0,1]. The result is rounded.
	 */
	private int getInterpolatedPixelValue(int xyz, int Xyz, int xYz, int XYz, int xyZ, int XyZ, int xYZ, int XYZ, double x, double y, double z) {
		// E.g. with x = 0.5, neighbours 10 and 20 mix to 15; if all eight corners are equal, that
		// value comes back unchanged.
		double c00 = xyz * (1-x) + Xyz * x;
		double c10 = xYz * (1-x) + XYz * x;
		double c01 = xyZ * (1-x) + XyZ * x;
		double c11 = xYZ * (1-x) + XYZ * x;
		double c0 = c00 * (1-y) + c10 * y;
		double c1 = c01 * (1-y) + c11 * y;
		return (int)Math.round(c0 * (1-z) + c1 * z);
	}

}
