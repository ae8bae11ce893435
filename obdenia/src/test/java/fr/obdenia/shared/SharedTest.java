/*
 * Checks shared helpers: natural ordering of strings and files, the trigram similarity score,
 * byte-size and number formatting, MD5 digests, and that loadURL throws when no server answers.
 */
package fr.obdenia.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class SharedTest {

	@Test
	public void naturalOrderComparesDigitRunsByTheirNumber() {
		File[] files = { new File("d/img10"), new File("e/img2"), new File("img1"), new File("img02b"), new File("img") };
		Arrays.sort(files, new NaturalOrderFileComparator());
		// Names, not folders, decide: e/img2 precedes d/img10 though d sorts before e, and img2
		// precedes img02b since equal numbers leave the shorter rest first.
		assertArrayEquals(new File[] { new File("img"), new File("img1"), new File("e/img2"), new File("img02b"), new File("d/img10") }, files);
		NaturalOrderComparator c = new NaturalOrderComparator();
		// Numbers too large for a long compare by digit count, 20 against 21.
		assertTrue(c.compare("t99999999999999999999", "t100000000000000000000") < 0);
		assertTrue(c.compare("a2", "b1") < 0);
	}

	@Test
	public void trigramValueRanksSubstringsAboveSharedTrigrams() {
		// The substring score: 0.95 plus 0.05 times the 4 letters of "blur" over the 13 of
		// "Gaussian Blur".
		assertEquals(0.95 + 0.05 * 4 / 13, StringComparator.getTrigramValue("Gaussian Blur", "blur"), 1e-9);
		// "Blurred" shares "Blu" and "lur" with "Gaussian Blur": 2 shared trigrams over the 14 of both
		assertEquals(0.95 * 2 / 14, StringComparator.getTrigramValue("Gaussian Blur", "Blurred"), 1e-9);
		assertEquals(0, StringComparator.getTrigramValue("ab", "xyz"), 0);
		assertEquals(0, StringComparator.getTrigramValue("ab", "xy"), 0);
	}

	@Test
	public void byteSizesTakeTheLargestUnitUnder1000() {
		assertEquals("512.0B", StringFormator.formatByteSize(512));
		// 1010 / 1024 ≈ 0.986, so units step by 1024 and values round to two places.
		assertEquals("0.99kB", StringFormator.formatByteSize(1010));
		assertEquals("1.43MB", StringFormator.formatByteSize(1500000));
		StringFormator.setLocalization(Locale.FRENCH);
		try {
			// The French locale only adds a space before the unit; the decimal point stays.
			assertEquals("1.43 MB", StringFormator.formatByteSize(1500000));
		} finally {
			// Restored in finally so a failure does not leave the locale to later tests.
			StringFormator.setLocalization(Locale.ENGLISH);
		}
	}

	@Test
	public void floatingNumbersAreTruncatedWithoutExponent() {
		assertEquals("1.500", StringFormator.formatFloatingNumber(1.5f, 3));
		assertEquals("0.00010", StringFormator.formatFloatingNumber(0.0001f, 5));
		assertEquals("100000000000000000000.00", StringFormator.formatFloatingNumber(1e20, 2));
		assertEquals("NaN", StringFormator.formatFloatingNumber(Double.NaN, 2));
	}

	@Test
	public void md5GivesTheHexDigest() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5sumSilent("abc"));
	}

	@Test(expected = IOException.class)
	public void loadURLThrowsWhereNothingAnswers() throws IOException {
		// A port bound then closed, so nothing listens there when loadURL connects.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Utils.loadURL("http://127.0.0.1:" + port + "/services/list_user_experiments.php");
	}
}
