package se.cytatia.bim.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;

/**
 * Formats epoch milliseconds as date and time texts. "Unspecified time zone" epochs already hold
 * server local time and are formatted without conversion.
 */
public class DateTimeUtil {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	private static final String FULL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String TIME_FORMAT = "HH:mm";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static String format(String pattern, TimeZone timeZone, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(timeZone);
		return format.format(new Date(millis));
	}

	/**
	 * The epoch that shows, read as UTC, the wall clock of the time zone at the given UTC time.
	 */
	public static long convertToTimeZoneMillis(long utcMillis, TimeZone timeZone) {
		return utcMillis + timeZone.getOffset(utcMillis);
	}

	public static String getDateTimeInUtc(long utcMillis) {
		return format(FULL_DATE_TIME_FORMAT, UTC, utcMillis) + " UTC";
	}

	public static String getUnspecifiedTimeZoneDateTime(long millis) {
		return format(DATE_TIME_FORMAT, UTC, millis);
	}

	public static String getUnspecifiedTimeZoneFullDateTime(long millis) {
		return format(FULL_DATE_TIME_FORMAT, UTC, millis);
	}

	public static String getServerLocalDateTimeFromUtc(long utcMillis) {
		return format(DATE_TIME_FORMAT, BimConstants.getInstance().getServerTimeZone(), utcMillis);
	}

	public static String getServerLocalTimeFromUtc(long utcMillis) {
		return format(TIME_FORMAT, BimConstants.getInstance().getServerTimeZone(), utcMillis);
	}

	/**
	 * The seconds of the minute, 0 to 59.
	 */
	public static int getSeconds(long millis) {
		return (int) ((millis / 1000) % 60);
	}
}
