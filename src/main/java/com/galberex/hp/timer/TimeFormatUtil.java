/*
 * Formats a millisecond timestamp with a pattern in a named time zone, or in the device default
 * zone when the id is null. A missing or zero timestamp gives null instead of a string.
 */
package com.galberex.hp.timer;

import com.galberex.hp.util.DateUtils;

import java.util.TimeZone;

public class TimeFormatUtil {
  public static String formatTimestamp(String timezoneId, String timestampInMsString,
      String pattern) {
    if (timestampInMsString == null || timestampInMsString.equals("")
        || timestampInMsString.equals("0")) {
      return null;
    } else {
      TimeZone tz;
      if (timezoneId == null) {
        tz = TimeZone.getDefault();
      } else {
        // An id that TimeZone does not recognise yields GMT rather than an error.
        tz = TimeZone.getTimeZone(timezoneId);
      }

      // A non-numeric string makes parseLong throw NumberFormatException to the caller.
      return DateUtils.formatInZone(Long.parseLong(timestampInMsString), tz, pattern);

    }
  }

  /**
   * Same as formatTimestamp but takes milliseconds as a Long. Null or 0 gives null.
   */
  public static String formatTimestampLong(String timezoneId, Long timestampInMs, String pattern) {
    if (timestampInMs == null || timestampInMs.longValue() == 0) {
      return null;
    } else {
      TimeZone tz;
      if (timezoneId == null) {
        tz = TimeZone.getDefault();
      } else {
        tz = TimeZone.getTimeZone(timezoneId);
      }

      return DateUtils.formatInZone(timestampInMs, tz, pattern);

    }
  }

}
