package fr.obdenia.shared;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * This class is used to format strings.
 * 
 */
public class StringFormator {

	private static Locale locale = Locale.ENGLISH;

	/**
	 * Formats a byte size in a string that is human readable, and choose the most appropriate unit.
	 * Also see {@link #formatByteSize(long, double)} to have a more
	 * precise output.
	 * 
	 * @param bytes Bytes size to be formated.
	 * 
	 * @return The byte size as a human readable string.
	 */
	public static String formatByteSize(long bytes) {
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
	public static String formatByteSize(long bytes, double round) {
		String[] byteUnits = getLocaleByteUnits();
		int n = 0;
		double size = bytes;
		// Divides by 1024 while above 1000 and units remain, keeping the fraction, so 1500000
		// becomes 1464.8, then 1.43 MB.
		while (size > 1000 && n < byteUnits.length - 1) {
			size = size / 1024;
			n++;
		}
		// Rounds to a multiple of round, e.g. 0.01; dividing by 1 / round rather than multiplying
		// by round keeps the printed decimals to those of round.
		return ((Math.round(size / round) / (1 / round))) + byteUnits[n];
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
		// 1.5 with three decimals gives 1.500. The text is written out without an exponent, so
		// 1.0E-4 reads 0.00010; NaN and the infinities are returned as they are.
		String f = "" + number, ret;
		if (Float.isNaN(number) || Float.isInfinite(number))
			return f;
		f = new BigDecimal(f).toPlainString();
		if (f.indexOf('.') < 0)
			f += '.';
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
		if (Double.isNaN(number) || Double.isInfinite(number))
			return f;
		f = new BigDecimal(f).toPlainString();
		if (f.indexOf('.') < 0)
			f += '.';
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
