/*
 * Adds two projection modes to the ImageJ Z projector: a depth-coloured maximum and a running
 * weighted average. setMethod and setImage store the mode and image here as well as in the parent.
 * doProjection must run before getProjection: modes below 6 go to the parent, while 6 and 7 build
 * finalip, which getProjection wraps in a new image titled with the source title.
 */
package fr.obdenia.fiji.plugins.processor;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ZProjector;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * An extended {@link ZProjector} with new methods.
 */
class SuperZProjector extends ZProjector {
	public static final int ZCOLOR_METHOD = 6;

	public static final int STACKING_AVG_METHOD = 7;
	
	/**
	 * Local copies of the image and method, kept in step by the constructor and the overridden
	 * setters, because the added modes read them here.
	 */
	private ImagePlus imp = null;
	private int method = 0;
	private ImageProcessor finalip;
	
	public static final String[] METHODS = { ZProjector.METHODS[0],
		ZProjector.METHODS[1], ZProjector.METHODS[2], ZProjector.METHODS[3],
		ZProjector.METHODS[4], ZProjector.METHODS[5], "Z-color", "Stacking average"
	};

	public SuperZProjector() {
		super();
	}
	
	public SuperZProjector(ImagePlus imp) {
		super(imp);
		this.imp = imp;
	}

	@Override
	public void doProjection() {
		// A method above 7 matches no case, so nothing is computed.
		if (method < ZCOLOR_METHOD)
			super.doProjection();
		else switch (method) {
			case ZCOLOR_METHOD:
				doZColorProjection();
				break;
			case STACKING_AVG_METHOD:
				doStackingAverageProjection();
				break;
		}
	}
	
	@Override
	public ImagePlus getProjection() {
		if (method >= ZCOLOR_METHOD) switch (method) {
			case ZCOLOR_METHOD:
				return new ImagePlus("ZCOLOR_" + imp.getTitle(), finalip);
			case STACKING_AVG_METHOD:
				return new ImagePlus("STACKING_AVG_" + imp.getTitle(), finalip);
		}
		return super.getProjection();
	}

	@Override
	public void setImage(ImagePlus imp) {
		super.setImage(imp);
		this.imp = imp;
	}
	
	@Override
	public void setMethod(int method) {
		super.setMethod(method);
		this.method = method;
	}

	private void doZColorProjection() {
        ImageStack is = imp.getImageStack();
       	int d = is.getSize();
      	int w = is.getWidth();
       	int h = is.getHeight();
		int[][] finalpi = new int[w][h];

        // Each slice gets the hue (z-1)/d, which always stays below 1; with d = 6, slice 1 gets 0
        // (red) and slice 4 gets 0.5.
        for (int z = 1; z <= d; z++) {
        	final ImageProcessor ip = is.getProcessor(z);
        	int[][] pixels = ip.getIntArray();
        	for (int x = 0; x < w; x++) {
        		// Clearing on the first slice resets the array before any maximum is taken.
        		if (z == 1)
        			Arrays.fill(finalpi[x], 0);
        		for(int y = 0; y < h; y++) {
        			// Set color
        			int[] pixel = colorPicker((z - 1) * 1.0 / d, pixels[x][y]);
        			// Unpacks the stored 0xRRGGBB value so each channel keeps its maximum over all
        			// slices.
        			int curre = finalpi[x][y];
                	int r = (curre & 0xff0000) >> 16;
                	int g = (curre & 0xff00) >> 8;
                	int b = curre & 0xff;
        			pixel[0] = Math.max(pixel[0], r);
        			pixel[1] = Math.max(pixel[1], g);
        			pixel[2] = Math.max(pixel[2], b);
        			finalpi[x][y] = (pixel[0]<<16) + (pixel[1]<<8) + pixel[2];
        		}       			
        	}     	
        }
        
		finalip = IJ.createImage("ZCOLOR_" + imp.getTitle(), "RGB Black",
			w, h, 1).getProcessor();
		finalip.setIntArray(finalpi);
	}

	private void doStackingAverageProjection() {
        ImageStack is = imp.getImageStack();
       	int d = is.getSize();
      	int w = is.getWidth();
       	int h = is.getHeight();
		// Starts from the last slice, then blends each earlier slice in at weight one tenth. For
		// example, a stored 100 and a new 0 give round(900 / 10) = 90.
		int[][] finalpi = is.getProcessor(d).getIntArray();

        for (int z = d - 1; z > 0; z--) {
        	final ImageProcessor ip = is.getProcessor(z);
        	int[][] pixels = ip.getIntArray();
        	for (int x = 0; x < w; x++) {
        		for(int y = 0; y < h; y++) {
        			finalpi[x][y] = (int) Math.round((9.0 * finalpi[x][y] + pixels[x][y]) / 10);
        		}       			
        	}     	
        }
        
		// Cloning the current processor keeps the input's pixel type and size for the result.
		finalip = (ImageProcessor) imp.getProcessor().clone();
		finalip.setIntArray(finalpi);
	}

	/**
	 * Maps h in [0, 1) onto six hue sectors, then scales each channel by value/255. For h = 0.25
	 * and value 200, the second sector gives rmax = 127.5 and gmax = 255, so the result is {100,
	 * 200, 0}.
	 */
	private int[] colorPicker(double h, int value) {
		// (0;1/6) ; (1/6;2/6) ; (2/6;3/6) ; (3/6;4/6) ; (4/6;5/6) ; (5/6;1)
		double rmax = 0;
		double gmax = 0;
		double bmax = 0;

		double r = 1.0/6.0;
		double f = 255.0/r;

		if (h < r) {
			// r = 255 fixe
			// g = 255 * (h/r)
			rmax = 255.0;
			gmax = h * f;
		}
		else if (h < 2.0*r) {
			// g = 255 fixe
			// r = 255 - (h - r)*f
			rmax = 255 - (h - r)*f;
			gmax = 255.0;
		}
		else if (h < 3.0*r) {
			// g = 255 fixe
			// b = 255 * ((h - 2r) / r)
			gmax = 255.0;
			bmax = (h - 2.0*r)*f;
		}
		else if (h < 4.0*r) {
			// b = 255 fixe
			// g = 255 - (h - 3r)*f
			gmax = 255 - (h - 3.0*r)*f;
			bmax = 255.0;
		}
		else if (h < 5.0*r) {
			// b = 255 fixe
			// r = (h-4r)*f
			rmax = (h - 4.0*r)*f;
			bmax = 255.0;
		}
		else if (h < 6.0*r) {
			// r = 255 fixe
			// b = 255 - (h - 5*r)*f
			rmax = 255.0;
			bmax = 255 - (h - 5.0*r)*f;
		}
		
		return new int[] { (int) Math.round(rmax*value/255),
						   (int) Math.round(gmax*value/255),
						   (int) Math.round(bmax*value/255) };
	}
}
