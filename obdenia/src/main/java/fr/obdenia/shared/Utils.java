package fr.obdenia.shared;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Small helpers shared by the plugins.
 */
public class Utils {

	/**
	 * Reads the page at the given URL.
	 * 
	 * @param url The URL of the page.
	 * 
	 * @return The body of the page, decoded as UTF-8.
	 * 
	 * @throws IOException If the page can't be read.
	 */
	public static String loadURL(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// A read may return fewer bytes than the buffer holds, so only the n bytes read are
			// written each time, until read returns -1 at the end.
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			// The stream is closed even when reading or decoding throws.
			in.close();
		}
	}
}
