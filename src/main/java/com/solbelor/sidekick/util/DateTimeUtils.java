package com.solbelor.sidekick.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

	public static String dateToString(Date date, String pattern) {
		if (date == null)
			return "";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** Date and time, e.g. "Mar 05, 2016 02:30 PM". */
	public static String convertDateTimeToString(Date date) {
		return dateToString(date, "MMM dd, yyyy hh:mm aa");
	}
}
