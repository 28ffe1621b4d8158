package com.zennetix.regradar.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * A millisecond time as date and time text, for example "2015-06-01 09:30".
	 */
	public static String longTimeFormatString(long time) {
		// A new formatter on each call keeps this usable from any thread, since SimpleDateFormat
		// is not thread-safe. The time zone is the device default.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}
}
