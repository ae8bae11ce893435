package fr.obdenia.fiji.plugins.utils;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Continuously captures a user-selected screen region and shows it as a grayscale
 * image whose contrast is stretched to the full 8-bit range.
 */
public class Screen_Contrast_Enhancer implements PlugIn {

	/**
	 * Loops until the image window is closed, capturing the region every iteration; the capture is
	 * grayscale averaged, then stretched with the previous frame's min and max.
	 */
	@Override
	public void run(String arg) {
		int iInterval=20;
		
		boolean topleft=IJ.showMessageWithCancel("Settings...","D\u00e9placez la souris dans le coin sup\u00e9rieur gauche, et appuyez sur la touche ENTRER\n"+
				"Move the mouse cursor to the top left corner and press ENTER key");
		if (!topleft) return;
		Point topleftLocation=MouseInfo.getPointerInfo().getLocation();
		
		boolean bottomright=IJ.showMessageWithCancel("Settings...","D\u00e9placez la souris dans le coin inf\u00e9rieur droit, et appuyez sur la touche ENTRER\n"+
				"Move the mouse cursor to the bottom right corner and press ENTER key");
		if (!bottomright) return;
		Point bottomrightLocation=MouseInfo.getPointerInfo().getLocation();
		
		int xos=topleftLocation.x;
		int yos=topleftLocation.y;
		int wid=bottomrightLocation.x-topleftLocation.x;
		int hei=bottomrightLocation.y-topleftLocation.y;
		
		Rectangle screenRect = new Rectangle(xos, yos , wid, hei);
		
		// Width and height come straight from the two pointer positions, so the bottom right click
		// must lie right of and below the top left one.
		ImagePlus imp=IJ.createImage("Screen", "8-bit Black", wid, hei, 1);
		ImageProcessor processor=imp.getProcessor();
		
		imp.show();
		
		// Holds the last value written per pixel so unchanged pixels skip processor.set; -1 never
		// equals a stretched value on the first frame.
		int[][] pscreen=new int[wid][hei];
		for(int i=0;i<wid;i++) Arrays.fill(pscreen[i], -1);
		
		// Starting at 0 and 255 makes the first frame an identity stretch, since no range has been
		// measured yet.
		int pmax=0xFF,pmin=0x00;
		
		while(imp.isVisible()) {
	        try {
	            Robot robot = new Robot();
	            
	            int max=0x00,min=0xFF;
	            BufferedImage image=robot.createScreenCapture(screenRect);
	            for(int x=0;x<wid;x++) for(int y=0;y<hei;y++) {
	            	int px=image.getRGB(x, y)&0x00FFFFFF;
	            	// Plain average of R, G and B, e.g. (90+120+150)/3 = 120.
	            	int gr=((px>>16&0xFF)+(px>>8&0xFF)+(px&0xFF))/3;
	            	
	            	max=Math.max(max, gr);
	            	min=Math.min(min, gr);
	            	
	            	// stretch using the gray range measured on the previous capture, kept within 0..255
	            	// for grays outside that range or a uniform previous capture
	            	px= Math.max(0x00, Math.min(0xFF, (int)(0xFF*(1.f*gr-pmin)/(pmax-pmin))));
	            	
	            	if(pscreen[x][y]!=px) {
		            	pscreen[x][y]=px;
		            	processor.set(x, y, px);
	            	}
	            }
	            // The range measured now is only applied to the next capture, so a sudden
	            // brightness change shows one frame late. If every pixel had the same gray, pmax
	            // equals pmin and the next division is by zero in float, which the clamp bounds.
	            pmin= min;
	            pmax= max;
	            
	            imp.setProcessor(processor);
	            Thread.sleep(iInterval);
	        } catch(Exception ex) {
	            // Any failure, including the interrupt from sleep, is only logged and the loop
	            // keeps running while the window is visible.
	            IJ.log(ex.getMessage());
	        }
	    }
	}

}
