/*
 * Static parser; callers must treat a 0 result as no time, since it cannot be told apart from the
 * epoch itself.
 */
package com.example.mirelia.network.ddpush;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {
	// "y-M-d H:m:s" in the local time zone -> milliseconds; 0 if it can't be read
	public static long parseTime(String time) {
		try {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe; parse
			// needs only a leading part of the text to match.
			return new SimpleDateFormat("yyyy-M-d H:m:s", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
