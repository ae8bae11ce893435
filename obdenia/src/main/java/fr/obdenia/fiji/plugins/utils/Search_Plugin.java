/*
 * Flattens the ImageJ menu bar into a list, then shows a non-modal dialog with a query field, a
 * ten-row list and a "Run on click" checkbox. Each query edit scores every item label by trigram
 * similarity, keeps scores of at least 0.80, sorts them best first and lists the top ten. Choosing
 * a row runs that command or logs its menu path, found by row index in currentTrigramInfo, which
 * shares the list's order.
 */
package fr.obdenia.fiji.plugins.utils;

import fiji.util.gui.GenericDialogPlus;

import fr.obdenia.shared.StringComparator;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Search_Plugin implements PlugIn,DialogListener {

	ArrayList<MenuItem> menuInfo=new ArrayList<MenuItem>();
	/**
	 * Results of the last search, best first; row i of the list shows element i.
	 */
	ArrayList<SearchPluginTrigramInfo> currentTrigramInfo=new ArrayList<SearchPluginTrigramInfo>();
	
	Frame imj=IJ.getInstance();
	
	boolean runOnClick=false;
	int ellipsisWidth=238;
	
	TextField textfieldComponent;
	List listComponent;
	Checkbox checkboxComponent;
	
	FontMetrics listFontMetrics;
	
	String noResults="** No Results **";
	
	@Override
	public void run(String arg) {
		MenuBar mb=imj.getMenuBar();
		int mbl=mb.getMenuCount();
		
		for(int i=0;i<mbl;i++) {
			Menu m=mb.getMenu(i);
			menuInfo.add(m);
			addSubMenu(menuInfo,m);
		}
		
		GenericDialogPlus gdp=new GenericDialogPlus("Search...");
		gdp.setAlwaysOnTop(true);
		gdp.setModal(false);
		gdp.setResizable(false);
		gdp.hideCancelButton();
		gdp.addStringField("Search for: ", "", 21);
		
		List theList=new List(10);
		theList.addActionListener(gdp);
		theList.addFocusListener(gdp);
		theList.addKeyListener(gdp);
		theList.addItemListener(gdp);
		gdp.addComponent(theList,GridBagConstraints.HORIZONTAL, 0);
		
		gdp.addCheckbox("Run on click", runOnClick);
		
		// Fetched by position, so these indices follow the order of the add calls above.
		textfieldComponent=(TextField)gdp.getComponent(1);
		listComponent=(List)gdp.getComponent(2);
		checkboxComponent=(Checkbox)gdp.getComponent(3);
		
		// Used to pad noResults with spaces until about ellipsisWidth pixels wide, and to shorten
		// long labels.
		listFontMetrics=listComponent.getFontMetrics(listComponent.getFont());
		
		while(listFontMetrics.stringWidth(" "+noResults+" ")<ellipsisWidth) noResults=" "+noResults+" ";
		
		gdp.showDialog();
		gdp.remove(gdp.getComponent(gdp.getComponentCount()-1));
		gdp.pack();
		gdp.addDialogListener(this);
	}

	@Override
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent awte) {
		if(awte.getSource().equals(textfieldComponent)) {
			TextField tf=(TextField)awte.getSource();
			updateList(tf.getText());
		} else
		if (awte.getSource().equals(listComponent)) {
			// No selection, or the placeholder row over an empty result list, makes get throw, and
			// the event is ignored.
			MenuItem mi=null;
			try {
				mi=currentTrigramInfo.get(listComponent.getSelectedIndex()).getMenuInfo();
			} catch(Exception e) {
				return false;
			}
			
			if(runOnClick) {
				try {
					IJ.run(mi.getLabel());
				} catch(Exception e) {}
			} else {
				// Walks up the parents, inserting each label at the front; the cast fails at the
				// menu bar, so the path runs from top menu to item, one indent deeper per level.
				ArrayList<String> path=new ArrayList<String>();
				path.add(mi.getLabel());
				boolean doit=false;
				try {
					mi=(MenuItem)mi.getParent();
					doit=true;
				} catch(Exception e) {}
				while(doit) {
					path.add(0,mi.getLabel());
					doit=false;
					
					try {
						mi=(MenuItem)mi.getParent();
						doit=true;
					} catch(Exception e) {}
				}
				String tab="    ",pre="";
				for(Iterator<String> i=path.iterator();i.hasNext();) {
					IJ.log(pre+"> "+i.next());
					pre+=tab;
				}
			}
		} else
		if(awte.getSource().equals(checkboxComponent)) {
			runOnClick=checkboxComponent.getState();
			updateList(textfieldComponent.getText());
		}
		
		return false;
	}
	
	private void updateList(String tfLabel) {
		currentTrigramInfo=new ArrayList<SearchPluginTrigramInfo>();
		
		for(Iterator<MenuItem> i=menuInfo.iterator();i.hasNext();) {
			MenuItem mi=i.next();
			
			// When running on click, menus themselves and entries under Open Recent are skipped; a
			// failed cast marks a plain item.
			if(runOnClick) {
				boolean menu=false;
				try {
					((Menu)mi).getItemCount();
					menu=true;
				} catch(Exception e) {}
				if(menu) continue;
				
				boolean openRecentFiles=false;
				try {
					openRecentFiles=((MenuItem)mi.getParent()).getLabel().equals("Open Recent");
				} catch(Exception e) {}
				if(openRecentFiles) continue;
			}
			
			String mLabel=mi.getLabel();
			// A query found inside the label, ignoring case, scores at least 0.95 × 0.95 = 0.9025
			// and always passes; an empty query matches each nonempty label.
			double homo=0.95*StringComparator.getTrigramValue(mLabel, tfLabel);
			if(homo>=0.80) {
				currentTrigramInfo.add(new SearchPluginTrigramInfo(homo,mi));
			}
		}
		
		Collections.sort(currentTrigramInfo, new Comparator<SearchPluginTrigramInfo>() {
			@Override
			public int compare(SearchPluginTrigramInfo o1,SearchPluginTrigramInfo o2) {
				// Larger scores sort first; the sort is stable, so ties keep menu order.
				double d=(o2.getClassement()-o1.getClassement());
				if(d<0) return -1;
				if(d==0) return 0;
				return 1;
			}
		});
		
		listComponent.removeAll();
		int n=0;
		for(Iterator<SearchPluginTrigramInfo> i=currentTrigramInfo.iterator();i.hasNext()&&n<10;n++) {
			SearchPluginTrigramInfo stri=i.next();
			MenuItem mi=stri.getMenuInfo();
			String lab=mi.getLabel();
			while(listFontMetrics.stringWidth(lab)>ellipsisWidth) lab=lab.substring(0,lab.length()-4)+"...";
			listComponent.add(lab);
		}
		if(n==0) listComponent.add(noResults);
	}
	
	/**
	 * Depth-first: adds each item, then its own items; "-" separators are skipped, and a failed
	 * cast gives no children.
	 */
	private void addSubMenu(ArrayList<MenuItem> mi,MenuItem m) {
		int l=0;
		try {
			l=((Menu)m).getItemCount();
		} catch(Exception e) {}
		for(int i=0;i<l;i++) {
			MenuItem me=((Menu)m).getItem(i);
			if(!me.getLabel().equals("-")) {
				mi.add(me);
				addSubMenu(mi,me);
			}
		}
	}

}
