package se.cytatia.bim.util.datastructure;

import android.text.TextUtils;

public class VersionStringUtils {
	/**
	 * Compares two versions of A.B.C format
	 * 
	 * @param version1
	 * @param version2
	 * @return -1 - version1 is first to appear <br>
	 *         0 - versions are equal <br>
	 *         1 - version2 is first to appear <br>
	 *         -2 - Unable to parse version1 <br>
	 *         -3 - Unable to parse version2
	 */
	public static int compareVersions(String version1, String version2) {

		// Null or empty sorts before any non-empty version, even one that cannot be parsed.
		if (TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
			return -1;
		}
		if (!TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
			return 1;
		}
		if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
			return 0;
		}

		long vn1 = getVersionNumber(version1);
		long vn2 = getVersionNumber(version2);

		// If both fail to parse, the version1 error wins.
		if (vn1 < 0) {
			return -2;
		} else if (vn2 < 0) {
			return -3;
		} else {
			if (vn1 < vn2) {
				return -1;
			} else {
				return (vn1 == vn2) ? 0 : 1;
			}
		}
	}

	public static long getVersionNumber(String version) {			
		try {
			int startIndex = version.indexOf('.');
			int mayor = Integer.parseInt(version.substring(0, startIndex));
			startIndex++;
			int endIndex = version.indexOf('.', startIndex);
			int minor = Integer.parseInt(version.substring(startIndex, endIndex));
			startIndex = endIndex + 1;
			int revision = Integer.parseInt(version.substring(startIndex));
			// A part over 255 would spill into the next field, so it counts as unparseable.
			if (mayor > 255 || minor > 255 || revision > 255) {
				return -1;
			} else {
				// Each part gets its own byte, e.g. 1.2.3 gives 65536 + 512 + 3 = 66051, so
				// numeric order matches version order.
				return 65536 * mayor + 256 * minor + revision;
			}

		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			// Missing dots or non-numeric parts mean the version can't be parsed
			return -1;
		}
	}
}
