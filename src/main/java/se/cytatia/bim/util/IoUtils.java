/*
 * Drains a stream in 4 KB chunks into memory and decodes it once at the end. A multi-byte
 * character split across two chunks therefore still decodes correctly.
 */
package se.cytatia.bim.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

	/**
	 * Reads the whole stream as UTF-8 text; null if reading fails.
	 */
	public static String convertStreamToString(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			AnalyticsTracker.getInstance().reportException(e);
			return null;
		}
	}
}
