/*
 * Opens a sequence of images from one folder as a single stack, optionally running a macro on each
 * first. run() opens a user-chosen reference image, lists every entry of its folder and shows a
 * dialog for the macro, count, start, step, a substring filter, a regular expression and natural
 * sorting. dialogItemChanged keeps a preview of the resulting dimensions and memory size current
 * while the user types. After OK the selected files are opened in turn and their slices appended
 * into one ImageStack; this plugin, itself an ImagePlus, takes the reference's file info,
 * calibration and title and shows that stack.
 */
package fr.obdenia.fiji.plugins.importer;

import fiji.util.gui.GenericDialogPlus;

import fr.obdenia.shared.NaturalOrderFileComparator;
import fr.obdenia.shared.StringFormator;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Label;
import java.awt.TextField;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class  Open_Processed_Image_Sequence extends ImagePlus implements PlugIn, DialogListener {

	/**
	 * Supplies the dimensions and bit depth for the size preview and the metadata given to the
	 * final stack.
	 */
	ImagePlus reference;
	FileInfo referenceFileInfo;
	/**
	 * Every entry of the reference's folder, subfolders included; entries IJ.openImage cannot open
	 * are skipped while loading.
	 */
	File[] images;
	
	/**
	 * Captured from the dialog on the first preview and read by position afterwards.
	 */
	ArrayList stringFields;
	ArrayList numericFields;
	
	public Open_Processed_Image_Sequence() {
		
	}
	
	public void run(String arg) {
        OpenDialog od = new OpenDialog("Open Processed Image Sequence...", arg); //$NON-NLS-1$
        String fileName = od.getFileName();
        if (fileName==null) {
        	IJ.showStatus(""); //$NON-NLS-1$
        	return;
        }
        
        String directory = od.getDirectory();
        reference = IJ.openImage(directory + fileName);
        if (reference == null) {
        	IJ.error("Open Processed Image Sequence", "Unable to open " + fileName);
        	return;
        }
        
        referenceFileInfo = reference.getOriginalFileInfo();
        
        images = (new File(directory)).listFiles();
        
        GenericDialogPlus gdp = new GenericDialogPlus("Sequence Options");
        gdp.addFileField("Macro to run: ", "", 5);
        // Defaults to the whole listing.
        gdp.addNumericField("Number of images:", images.length, 0);
        gdp.addNumericField("Starting image:", 1, 0);
        gdp.addNumericField("Increment:", 1, 0);
        gdp.addStringField("File name contains:", "");
        gdp.addStringField("or enter pattern:", "");
        gdp.addCheckbox("Sort names by natural order", true);
        gdp.addMessage(getSequenceInformations(images.length, 1, 1, "", ""));
        
        gdp.addDialogListener(this);
        gdp.showDialog();

        if (gdp.wasCanceled())
        	return;

        File macro = new File(gdp.getNextString());
        
        int ni = (int) gdp.getNextNumber();
        // Start and step are raised to at least 1; the count is a span of positions, not a number
        // of images: count 5, start 2, step 2 visits indexes 1, 3 and 5, the 2nd, 4th and 6th
        // files.
        int si = Math.max(1, (int) gdp.getNextNumber());
        int ii = Math.max(1, (int) gdp.getNextNumber());
        
        String contain = gdp.getNextString();
        String pattern = gdp.getNextString();
        try {
        	// Compiled once here so a bad expression gives one error instead of failing inside
        	// matches() for the first file.
        	Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
        	IJ.error("Open Processed Image Sequence", e.getMessage());
        	return;
        }

        // Filtering indexes this list, which is sorted only when the box is ticked, as the
        // dialog preview does.
        ArrayList<File> files = new ArrayList<File>(Arrays.asList(images));
        if (gdp.getNextBoolean())
        	Collections.sort(files, new NaturalOrderFileComparator());

        ArrayList<File> imgs = new ArrayList<File>();
        int m = images.length;
        // String.matches requires the whole name to match the pattern, not just part of it.
        for (int i=si-1; i<si-1+ni && i < m; i+=ii)
        	if ((contain.isEmpty() || files.get(i).getName().contains(contain)) && 
        		(pattern.isEmpty() || files.get(i).getName().matches(pattern)))
        		imgs.add(files.get(i));
        
        files = null; // Unset to gain some space

		images = null; // Unset to gain some space
		
        ImageStack stack = null;

        // Clears an earlier Escape so it does not stop this run; pressing Escape now stops before
        // the next file.
        IJ.resetEscape();
        Iterator<File> i = imgs.iterator();
        while (i.hasNext() && !IJ.escapePressed()) {
        	
			ImagePlus local = IJ.openImage(i.next().getAbsolutePath());
			
			if (local == null)
				continue;
			
			// The image is put in batch mode and shown so the macro acts on it, and the loop polls
			// every 100 ms until the macro ends; whatever image is active then, possibly one the
			// macro created, is what gets stacked.
			if (macro.exists()) {
				Interpreter.addBatchModeImage(local);
				local.show();
				IJ.runMacroFile(macro.getAbsolutePath());
				while (IJ.macroRunning())
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				local = IJ.getImage();
			}

			int s = local.getStackSize();
			ImageStack localStack = local.getImageStack();
			
			// The first loaded image fixes the stack's width and height; later images must match
			// them.
			if (stack == null)
				stack = new ImageStack(local.getWidth(), local.getHeight());
			
			// ImageStack slices are numbered from 1.
			for (int j=1; j<=s; j++) 
				stack.addSlice(localStack.getProcessor(j));
			
			// Each image is closed once its slices are added to the shared stack.
			local.close();
			local = null;
			localStack = null;
			
        }
        
        // If every file failed or Escape was pressed before the first one, the stack is still null
        // here, and there is nothing to show.
        if (stack == null)
        	return;
        // Metadata come from the reference, not from the loaded files.
        this.setFileInfo(referenceFileInfo);
        this.setCalibration(reference.getCalibration());
        this.setTitle(reference.getTitle());
        this.setStack(stack);
        
        show();
        IJ.showProgress(1);
        
	}
	
	
	public String getSequenceInformations(GenericDialog gd) {
		// Index 0 of the text fields is the macro path, so the two filters sit at 1 and 2.
		if (stringFields == null)
			stringFields = new ArrayList(gd.getStringFields());
		
		if (numericFields == null)
			numericFields = new ArrayList(gd.getNumericFields());
		
		// Unlike run(), the preview also caps the start at the count, and an unparsable count or
		// step becomes 1.
		int numImage = Math.max(1, getNumericValue(0));
		int startImage = Math.max(1, Math.min(numImage, getNumericValue(1)));
		int increImage = Math.max(1, getNumericValue(2));
		
		String contain = ((TextField) stringFields.get(1)).getText();
		String pattern = ((TextField) stringFields.get(2)).getText();
		
		// The count follows the order that run() loads in, natural when the box is ticked.
		File[] listed = images;
		if (((Checkbox) gd.getCheckboxes().get(0)).getState()) {
			images = listed.clone();
			Arrays.sort(images, new NaturalOrderFileComparator());
		}
		try {
			return getSequenceInformations(numImage, startImage, increImage, contain, pattern);
		} finally {
			images = listed;
		}
		
	}
	
	/**
	 * Repeats run()'s selection loop over images but only counts the matches.
	 */
	public String getSequenceInformations(int ni, int si, int ii, String co, String pa) {
		int l = 0;
		int m = images.length;
        for (int i=si-1; i<si-1+ni && i < m; i+=ii)
        	if ((co.isEmpty() || images[i].getName().contains(co)) && 
        		(pa.isEmpty() || images[i].getName().matches(pa)))
        		l++;
        
        // The 1.0 factor makes the product a double so it can't overflow int: 2048 x 2048 x 100
        // slices x 10 files is over 4 billion pixels.
        double total = 1.0 * reference.getWidth() * reference.getHeight() * reference.getStackSize() * l;
        // RGB (24 bit) is stored as 4 bytes per pixel, other depths as depth / 8.
        double size = total * (reference.getBitDepth() == 24 ? 4 : (reference.getBitDepth() / 8));
        return reference.getWidth() + " x " + reference.getHeight() + " x " + reference.getStackSize() + " x " + l + " (" + StringFormator.formatByteSize((long) size) + ")";
		
	}
	
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		// A pattern that doesn't compile yet, as while it is typed, disables OK until it does.
		try {
			((Label) gd.getMessage()).setText(getSequenceInformations(gd));
		} catch (PatternSyntaxException ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Any text that isn't a plain integer, such as 2.5 or an empty field, yields 0.
	 */
	public int getNumericValue(int n) {
		int res = 0;
		try {
			res = Integer.parseInt(((TextField) numericFields.get(n)).getText());
		} catch (Exception e) {
			res = 0;
		}
		return res;
	}
	
}
