/*
 * Formats a Date as an HTTP date in the US locale and the GMT zone; the pattern has no zone field,
 * so format appends the literal GMT suffix.
 */
package com.daltevo.upnp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateFormatter {
  public static final String PATTERN_RFC7231 = "EEE, dd MMM yyyy HH:mm:ss";
  public final static TimeZone GMT = TimeZone.getTimeZone("GMT");
  private static final DateFormat dateformat = makeDateFormat();

  private static DateFormat makeDateFormat() {
    DateFormat dateFormat = new SimpleDateFormat(PATTERN_RFC7231, Locale.US);
    dateFormat.setTimeZone(GMT);
    return dateFormat;
  }

  public static String format(Date date) {
    return (dateformat.format(date)) + " GMT";
  }
}
