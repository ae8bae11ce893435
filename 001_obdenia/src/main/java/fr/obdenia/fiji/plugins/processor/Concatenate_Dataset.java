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
import java.util.List;

/**
 * Merges several VTK datasets into one under a new name, resampling every file to a common voxel
 * size and a common, centred volume.
 */
public class Concatenate_Dataset implements PlugIn, ActionListener {
    
    private GenericDialogPlus gdp;
    private ImageProcessor render;
    private int timestep = 0;

    @Override
    public void run(String arg) {
        gdp = new GenericDialogPlus("Settings...");
        gdp.addDirectoryField("First dataset: ", "");
        gdp.addDirectoryField("Second dataset: ", "");
        gdp.addButton("Add dataset", this);
        gdp.showDialog();
        
        if (gdp.wasCanceled()) {
            return;
        }
        
        List<String> dataset = new ArrayList<String>();
        List<VTKReader> infos = new ArrayList<VTKReader>();
        
        // getNextString throws once the directory fields run out; that ends the loop, so all
        // fields are collected without knowing their count.
        try {
            while (true) {
                String file = gdp.getNextString();
                dataset.add(file);
            }
        } catch (Exception e) {
            // reached once every directory field has been read
        }
        
        GenericDialogPlus gdp2 = new GenericDialogPlus("More settings...");
        gdp2.addStringField("Name of the concatenated dataset: ", "");
        gdp2.addDirectoryField("Saving destination: ", "");
        gdp2.addCheckbox("Fit to the highest quality rather than the lowest quality", false);
        gdp2.addCheckbox("Enable interpolation (slower)", false);
        gdp2.showDialog();
        
        if (gdp2.wasCanceled()) {
            return;
        }
        
        String dataname = gdp2.getNextString();
        String destination = gdp2.getNextString();
        boolean highest = gdp2.getNextBoolean();
        boolean interpolate = gdp2.getNextBoolean();
        
        int totalProgress = 0;
        int currentProgress = 0;
        
        VTKReader finalVTK = new VTKReader("");
        // Highest quality keeps the smallest voxel size seen, so it starts at MAX_VALUE; lowest
        // keeps the largest, starting at MIN_VALUE, the smallest positive double.
        if (highest) {
            finalVTK.setDX(Double.MAX_VALUE);
            finalVTK.setDY(Double.MAX_VALUE);
            finalVTK.setDZ(Double.MAX_VALUE);
        } else {
            finalVTK.setDX(Double.MIN_VALUE);
            finalVTK.setDY(Double.MIN_VALUE);
            finalVTK.setDZ(Double.MIN_VALUE);
        }
        
        // Real sizes are maxed over all files, so the final volume holds the largest dataset.
        finalVTK.setWidth(Integer.MIN_VALUE);
        finalVTK.setHeight(Integer.MIN_VALUE);
        finalVTK.setDepth(Integer.MIN_VALUE);

        ImagePlus iprender = IJ.createImage("Progress", "RGB", 325, 70, 1);
        iprender.show();
        render = iprender.getProcessor();
        updateProgress(0, 0);
        
        for (String dir : dataset) {
            // list returns null for a missing or unreadable directory, which throws here. The
            // filter accepts any name ending in vtk, not only .vtk.
            totalProgress += new File(dir).list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("vtk") || name.endsWith("vtk.gz");
                }
            }).length;
        }
        
        for (String dir : dataset) {
        
            String[] files = new File(dir).list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("vtk") || name.endsWith("vtk.gz");
                }
            });
            
            // Files are ordered by timestep, then by channel, as parsed from their names.
            Arrays.sort(files, new Comparator<String>() {

                @Override
                public int compare(String t, String t1) {
                    VTKReader one = new VTKReader(t);
                    VTKReader two = new VTKReader(t1);
                    
                    if (one.getTimestep() == two.getTimestep()) {
                        return new Integer(one.getChannel()).compareTo(two.getChannel());
                    } else {
                        return new Integer(one.getTimestep()).compareTo(two.getTimestep());
                    }
                }
            });
            
            for (String file : files) {
                file = dir + File.separator + file;
                iprender.setProcessor(updateProgress(1.*(currentProgress++)/totalProgress, 0));
                VTKReader inf = new VTKReader(file);
                
                try {
                    // Files with unreadable headers are skipped and take no part in the final
                    // calibration.
                    inf.readHeader();
                } catch (IOException ex) { IJ.log("Unable to read " + file + ". Skipping..."); continue;
                } catch (VTKReaderException ex) { IJ.log("Unable to read header of " + file + ". Skipping..."); continue; }

                if (highest) {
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

                infos.add(inf);
            }
        }

        currentProgress = 0;

        fileLoop:
        for (VTKReader local : infos) {
            iprender.setProcessor(updateProgress(1, 1.*(currentProgress++)/totalProgress));
            String filename = new File(local.getPath()).getName();
            
            timestep = 0;
            
            // Keeps everything from the first underscore on and swaps the prefix for the new name.
            // A name without an underscore makes indexOf return -1 and substring throw.
            filename = dataname + filename.substring(filename.indexOf("_"));
            
            // On a name clash the _tNNN_ field is renumbered from 000 upward until the name is
            // free, so files from later datasets follow earlier timesteps.
            while (new File(destination, filename).exists() || new File(destination, filename + ".gz").exists()) {
                String strt = timestep++ + "";
                while (strt.length() < 3) {
                    strt = "0" + strt;
                }
                filename = filename.replaceFirst("_t[0-9]+_", "_t" + strt  + "_");
            }

            // Matching calibration lets the file be copied byte for byte without resampling.
            if (finalVTK.hasSameCalibrationAs(local)) {
                // Copy the file as such
                if (!copy(new File(local.getPath()), new File(destination, filename))) {
                    String message = "Warning: unable to copy " + new File(local.getPath()).getName();
                    message += "\nI will create an empty file instead (" + filename + "). No need to";
                    message += "\nchange the header of this file, you can keep the original.";
                    IJ.showMessage(message);
                    
                    try {
                        while (true) {
                            // An empty placeholder keeps the timestep sequence complete; the user
                            // may retry or abort the whole run.
                            if (new File(destination, filename).createNewFile()) {
                                continue fileLoop;
                            }
                            message = "Ouch... cannot create an empty file (" + filename + ").";
                            message += "\nThat's a bit weird, I'm not sure what to do... retry ?";
                            if (!IJ.showMessageWithCancel("Alert!", message)) {
                                return;
                            }
                        }
                    } catch (IOException ex) {
                        message = "Ouch... cannot create an empty file.";
                        message += "\nError: " + ex.getMessage();
                        return;
                    }
                }
            } else {
                // We have to resize this image and adjust the positioning!
                ImagePlus img = IJ.openImage(local.getPath());

                IJ.showStatus("Converting...");
                
                // These ratios are not used below.
                double xratio = finalVTK.getDX()/local.getDX();
                double yratio = finalVTK.getDY()/local.getDY();
                double zratio = finalVTK.getDZ()/local.getDZ();
    
                // New size in voxels is real extent over the target voxel size, e.g. 100 units at
                // dx 0.5 gives 200 voxels.
                int resizedw = (int) Math.round(local.getRealWidth()/finalVTK.getDX());
                int resizedh = (int) Math.round(local.getRealHeight()/finalVTK.getDY());
                int resizedd = (int) Math.round(local.getRealDepth()/finalVTK.getDZ());
                
                ImagePlus fimg = IJ.createImage("final", "8-bit black", finalVTK.getWidth(), finalVTK.getHeight(), finalVTK.getDepth());
                
                // Offsets centre the resampled volume inside the final one, e.g. width 300 with
                // resized 200 gives shift 50.
                int shiftx = (int) Math.round(.5*finalVTK.getWidth() - .5*resizedw);
                int shifty = (int) Math.round(.5*finalVTK.getHeight() - .5*resizedh);
                int shiftz = (int) Math.round(.5*finalVTK.getDepth() - .5*resizedd);
                
                for (int z = 0; z < resizedd; z++) {
                    
                    boolean local_interpolate = interpolate; // the edge checks below may turn it off, so reset it for each slice
                    // Maps an output slice to a fractional source slice, e.g. depth 10 with 20
                    // resized slices gives z=3 at 1.5.
                    double zz = local.getDepth()*z*1./resizedd;
                    int zzbot = (int) Math.floor(zz);
                    int zztop = (int) Math.ceil(zz);
                    // The upper neighbour would fall outside the stack, so this slice falls back
                    // to nearest-lower sampling.
                    if (zztop >= local.getDepth()) {
                        local_interpolate = false;
                    }
                    
                    
                    ImageProcessor ipb = img.getImageStack().getProcessor(1+zzbot);
                    ImageProcessor ipt = null;
                    if (local_interpolate) {
                        ipt = img.getImageStack().getProcessor(1+zztop);
                    }
                    
                    ImageProcessor fip = fimg.getImageStack().getProcessor(1+shiftz+z);
                    
                    for (int y = 0; y < resizedh; y++) {
                        
                        double yy = local.getHeight()*y*1./resizedh;
                        int yybot = (int) Math.floor(yy);
                        int yytop = (int) Math.ceil(yy);
                        // Once set false here it stays false for the rest of the slice, not just
                        // for this row.
                        if (yytop >= local.getHeight()) {
                            local_interpolate = false;
                        }
                        
                        for (int x = 0; x < resizedw; x++) {
                            
                            double xx = local.getWidth()*x*1./resizedw;
                            int xxbot = (int) Math.floor(xx);
                            int xxtop = (int) Math.ceil(xx);
                            if (xxtop >= local.getWidth()) {
                                local_interpolate = false;
                            }
                            
                            int px;
                            if (local_interpolate) {
                                px = getInterpolatedPixelValue(ipb.get(xxbot, yybot), ipb.get(xxtop, yybot), ipb.get(xxbot, yytop), ipb.get(xxtop, yytop),
                                                    ipt.get(xxbot, yybot), ipt.get(xxtop, yybot), ipt.get(xxbot, yytop), ipt.get(xxtop, yytop),
                                                    xx-xxbot, yy-yybot, zz-zzbot);
                            } else {
                                px = ipb.get(xxbot, yybot);
                            }
                            
                            fip.set(shiftx+x, shifty+y, px);
                        }
                    }
                    
                    // The processor is written back to the same stack slice it came from.
                    fimg.getImageStack().setProcessor(fip, 1+shiftz+z);
                }
                
                Calibration cal = new Calibration(fimg);
                cal.pixelWidth = finalVTK.getDX();
                cal.pixelHeight = finalVTK.getDY();
                cal.pixelDepth = finalVTK.getDZ();
                fimg.setCalibration(cal);
                img.close();
                
                Save_BioEmergencesVTK saver = new Save_BioEmergencesVTK();
                saver.saveImagePlusAs(fimg, destination + File.separator + filename);
                
                fimg.close();

            }
        }
        
        iprender.setProcessor(updateProgress(1, 1));
        iprender.close();
        
        IJ.showStatus("");
    }
    
    /**
     * Copies src to des, replacing des if it already exists.
     * 
     * @param src the file to copy
     * @param des the destination file
     * @return true if the copy succeeded
     */
    public boolean copy(File src, File des) {
        
        // The destination is deleted first, so a failed copy still loses any existing file.
        if (des.exists() && !des.delete()) {
            return false;
        }
        
        if (!src.exists()) {
            return false;
        }

        try {
            if (!des.exists()) {
                des.createNewFile();
            }
            
            FileChannel source = null;
            FileChannel destination = null;

            try {
                source = new FileInputStream(src).getChannel();
                destination = new FileOutputStream(des).getChannel();
                // Copies the whole source starting at offset 0 of the destination.
                destination.transferFrom(source, 0, source.size());
            } catch (IOException e) {
                return false;
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }

            return true;

        } catch (IOException e) {
            return false;
        }
        
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        addNewDataset();
    }    
    
    /**
     * Drops the button and its panel, adds the next directory field, then re-adds the button. Each
     * field takes two components, so n counts the fields already present.
     */
    private void addNewDataset() {
        gdp.remove(gdp.getComponentCount()-1);
        gdp.remove(gdp.getComponentCount()-1);
        
        // With two fields n is 2, giving the "Third" label; otherwise the label is numeric, e.g.
        // 4th.
        int n = gdp.getComponentCount()/2;
        if (n == 2) {
            gdp.addDirectoryField("Third dataset", "");
        } else {
            gdp.addDirectoryField(n + 1 + "th dataset", "");
        }
        
        gdp.addButton("Add dataset", this);
        gdp.showDialog();
    }
    
    /**
     * Top bar tracks analysis and bottom bar tracks editing; a bar turns green at exactly 1.
     */
    private ImageProcessor updateProgress(double progress1, double progress2) {
        render.setColor(Color.BLACK);
        render.drawString("Analyzing: ", 10, 30);
        render.drawString("Editing: ", 10, 60);
        
        int cc1 = 0x99FF, cc2 = 0x66AA, cc3 = 0xAEDFFF;
        int cf1 = 0x3EED4B, cf2 = 0x2BA034, cf3 = 0xB9FFAE;
        
        drawProgressRectangle(progress1==1?cf1:cc1, progress1==1?cf2:cc2, progress1==1?cf3:cc3, new Rectangle(75, 10, 240, 20), progress1);
        drawProgressRectangle(progress2==1?cf1:cc1, progress2==1?cf2:cc2, progress2==1?cf3:cc3, new Rectangle(75, 40, 240, 20), progress2);
        
        return render;
    }
    
    /**
     * Fills the background, then draws the filled part as a vertical gradient from c1 to c2 over
     * width*p pixels, then outlines the bar in c2.
     */
    public void drawProgressRectangle(int c1, int c2, int bg, Rectangle coord, double p) {
        
        if (coord.height == 0) {
            return;
        }
        
        render.setColor(bg);
        render.fill(new Roi(coord));

        int width = (int) Math.floor(coord.width*p);
        
        // The loop is inclusive, so height+1 lines are drawn, covering the outline's bottom edge.
        for (int y = 0; y <= coord.height; y++) {
            double pg = y*1./coord.height;
            int c = meltColor(c1, c2, pg);
            render.setColor(c);
            render.drawLine(coord.x, coord.y+y, coord.x+width, coord.y+y);
        }
        
        render.setColor(c2);
        render.draw(new Roi(coord));
    }
    
    /**
     * Linear blend of two RGB ints per channel; p=0 gives c1 and p=1 gives c2, e.g. halfway
     * between 0x000000 and 0x0000FF gives 0x00007F.
     */
    private int meltColor(int c1, int c2, double p) {
        int r1 = c1 >> 16 & 0xFF;
        int g1 = c1 >> 8 & 0xFF;
        int b1 = c1 & 0xFF;
        
        int r2 = c2 >> 16 & 0xFF;
        int g2 = c2 >> 8 & 0xFF;
        int b2 = c2 & 0xFF;
        
        r1 = (int) (r1+(r2-r1)*p);
        g1 = (int) (g1+(g2-g1)*p);
        b1 = (int) (b1+(b2-b1)*p);
        
        return (r1<<16) + (g1<<8) + b1;
    }
    
    /**
     * Trilinear interpolation. Capital letters mark the upper neighbour on that axis, and x, y, z
     * are fractions in [0,1]. The result is rounded.
     */
    private int getInterpolatedPixelValue(int xyz, int Xyz, int xYz, int XYz, int xyZ, int XyZ, int xYZ, int XYZ, double x, double y, double z) {
        
        double c00 = xyz*(1-x) + Xyz*x;
        double c10 = xYz*(1-x) + XYz*x;
        double c01 = xyZ*(1-x) + XyZ*x;
        double c11 = xYZ*(1-x) + XYZ*x;
        
        double c0 = c00*(1-y) + c10*y;
        double c1 = c01*(1-y) + c11*y;
        
        return (int) Math.round(c0*(1-z) + c1*z);
    }
    
}
