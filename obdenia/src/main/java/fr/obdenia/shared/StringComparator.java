package fr.obdenia.shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This class can be used to compare the similarities between two {@link java.lang.String}. 
 */
public class StringComparator {

	/**
	 * Gets the "trigram value" between two string. This is a metric used to quantify the
	 * similarity between two strings, it goes from 0 to 1, 0 being completely different, and 1
	 * completely identical. 
	 * 
	 * @param s1 First string.
	 * @param s2 Second string.
	 * 
	 * @return The "trigram value" between the two string.
	 */
	public static double getTrigramValue(String s1, String s2) {
		// A case-insensitive substring match scores at least 0.95, rising to 1 for equal lengths;
		// e.g. "blur" in "Gaussian Blur" gives 0.95+0.05*4/13, about 0.965.
		if(s1.matches("(?i).*"+Pattern.quote(s2)+".*")) return 0.95+0.05*s2.length()/s1.length();
		ArrayList<String> t1=getTrigrams(s1);
		ArrayList<String> t2=getTrigrams(s2);
		
		ArrayList<String> tt=(ArrayList<String>)t1.clone();
		String t;boolean addit;
		for(Iterator<String> i=t2.iterator();i.hasNext();) {
			t=i.next();
			addit=true;
			for(Iterator<String> j=tt.iterator();j.hasNext();) {
				if(t.equalsIgnoreCase(j.next())) {
					addit=false;
					break;
				}
			}
			if(addit) tt.add(t);
		}
		
		// Otherwise the score is the shared trigrams over the union of both trigram sets, times
		// 0.95, so it stays below the substring score; two strings without trigrams share none.
		return tt.isEmpty() ? 0 : 0.95*(t1.size()+t2.size()-tt.size())/tt.size();
	}
	
	/**
	 * Distinct trigrams, compared case-insensitively; strings shorter than three characters give
	 * an empty list.
	 */
	private static ArrayList<String> getTrigrams(String s) {
		ArrayList<String> ret=new ArrayList<String>();
		int sl=s.length();
		for(int i=0; i<=sl-3; i++) {
			String t=s.substring(i, i+3);
			boolean addit=true;
			for(Iterator<String> it=ret.iterator(); it.hasNext();) {
				if(t.equalsIgnoreCase(it.next())) {
					addit=false;
					break;
				}
			}
			if(addit) ret.add(t);
		}
		return ret;
	}
}
