package fr.obdenia.shared;

import java.util.Locale;

/**
 * This class is used to format strings.
 * 
 */
public class StringFormator {

	private static Locale locale = Locale.ENGLISH;

	/**
	 * Formats a byte size in a string that is human readable, and choose the most appropriate unit.
	 * Also see {@link #formatByteSize(int, double)} to have a more
	 * precise output.
	 * 
	 * @param bytes Bytes size to be formated.
	 * 
	 * @return The byte size as a human readable string.
	 */
	public static String formatByteSize(int bytes) {
		return formatByteSize(bytes, 0.01);
	}

	/**
	 * Formats a byte size in a string that is human readable, and choose the most appropriate unit.
	 * The precision can be specified thanks to <code>round</code>.
	 * 
	 * @param bytes Bytes size to be formated.
	 * @param round Precision to be used in the output.
	 * 
	 * @return The byte size as a human readable string.
	 */
	public static String formatByteSize(int bytes, double round) {
		String[] byteUnits = getLocaleByteUnits();
		int n = 0;
		// Divides by 1024 while above 1000 and units remain, in integer steps, so 1500000 becomes
		// 1464, then 1 MB.
		while (bytes > 1000 && n < byteUnits.length - 1) {
			bytes = bytes / 1024;
			n++;
		}
		// Rounds to a multiple of round, e.g. 0.01; the double product may print with extra
		// decimals.
		return ((Math.round(bytes / round) * round)) + byteUnits[n];
	}

	/**
	 * Formats a {@link java.lang.Float} to have an exact number of decimal.
	 * 
	 * @param number Float to be formated.
	 * @param decimal The number of decimal.
	 * 
	 * @return The formated floating number.
	 */
	public static String formatFloatingNumber(float number, int decimal) {
		// Truncates the decimal text of the number rather than rounding, padding with zeros, e.g.
		// 1.5 with three decimals gives 1.500.
		String f = "" + number, ret;
		int i = f.indexOf('.');
		ret = f.substring(0, i) + '.';
		int l = decimal + i + 1;
		for (int j = i + 1; j < l; j++) {
			try {
				ret += f.charAt(j);
			} catch (Exception e) {
				ret += '0';
			}
		}
		return ret;
	}

	/**
	 * Formats a {@link java.lang.Double} to have an exact number of decimal.
	 * 
	 * @param number Double to be formated.
	 * @param decimal The number of decimal.
	 * 
	 * @return The formated floating number.
	 */
	public static String formatFloatingNumber(double number, int decimal) {
		String f = "" + number, ret;
		int i = f.indexOf('.');
		ret = f.substring(0, i) + '.';
		int l = decimal + i + 1;
		for (int j = i + 1; j < l; j++) {
			try {
				ret += f.charAt(j);
			} catch (Exception e) {
				ret += '0';
			}
		}
		return ret;
	}

	/**
	 * Sets the localization to be used for number formatation in <code>StringFormator</code> methods.
	 * 
	 * @param loc Localization to be used.
	 */
	public static void setLocalization(Locale loc) {
		locale = loc;
	}

	/**
	 * French units get a space before the unit.
	 */
	private static String[] getLocaleByteUnits() {
		String lang = locale.getLanguage();
		if (lang.equals(Locale.FRENCH.getLanguage())) {
			String[] ret = { " B", " kB", " MB", " GB", " TB" };
			return ret;
		} else {
			String[] ret = { "B", "kB", "MB", "GB", "TB" };
			return ret;
		}
	}
}
