package fr.obdenia.shared;

/**
 * Compares strings in natural order: runs of digits compare by their number, so "t2" comes
 * before "t10"; the rest compares character by character. It implements no Comparator, so
 * that its subclasses may compare other types through it.
 */
public class NaturalOrderComparator {

	public int compare(String s1, String s2) {
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i), c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(s1, i), end2 = digitsEnd(s2, j);
				// Leading zeros aside, the longer run is the larger number; runs of one length
				// compare digit by digit.
				String n1 = stripZeros(s1.substring(i, end1)), n2 = stripZeros(s2.substring(j, end2));
				// Numbers are compared as text, so digit runs of any length work without parsing
				// or overflow.
				int diff = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (diff != 0)
					return diff;
				i = end1;
				j = end2;
			} else {
				if (c1 != c2)
					return c1 - c2;
				i++;
				j++;
			}
		}
		// When one string runs out, the one with more left is greater, so "ab" comes before "abc";
		// equal leftovers give 0.
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int digitsEnd(String s, int start) {
		while (start < s.length() && Character.isDigit(s.charAt(start)))
			start++;
		return start;
	}

	private static String stripZeros(String digits) {
		int k = 0;
		// Stops before the last digit, so "000" becomes "0" rather than empty.
		while (k < digits.length() - 1 && digits.charAt(k) == '0')
			k++;
		return digits.substring(k);
	}
}
