package com.zalderel.pl.rglog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Helpers for event ids and dates
 */
class MIUtils {

	/**
	 * @return new unique id
	 */
	public static String guid() {
		// A random UUID string is always 36 characters, which the tests check.
		return UUID.randomUUID().toString();
	}

	/**
	 * Format a moment in UTC
	 * 
	 * @param date
	 *            moment to format (or null for now)
	 * @return date as yyyy-MM-dd HH:mm:ss in UTC
	 */
	public static String stringFromDate(Calendar date) {
		if (date == null) {
			date = Calendar.getInstance();
		}
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. Example:
		// 09:30:00 in Tokyo (UTC+9) gives 00:30:00.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date.getTime());
	}
}
