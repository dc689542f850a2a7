package tq.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Dates in the time zone OurTimeZone (the default zone when null). */
public class DateUtility
{
  /** Time zone ID from the configuration file's Timezone key; null for the default zone. */
  public static String OurTimeZone;

  private static final String STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /** The current date as display text (long date of the default locale). */
  public String Now()
  {
    // The display date uses the OurTimeZone zone, like the stamps.
    DateFormat dfLong = DateFormat.getDateInstance(DateFormat.LONG);
    dfLong.setTimeZone(getZone());
    return dfLong.format(new Date());
  }

  /** The current moment. */
  public Date Today()
  {
    return new Date();
  }

  /** A time stamp "yyyy-MM-dd HH:mm:ss", which sorts as text in time order. */
  public static String Format(Date dDate)
  {
    return getFormat(STAMP_FORMAT).format(dDate);
  }

  /** True when sStamp (as written by Format) falls on today; false when unparsable. */
  public boolean isToday(String sStamp)
  {
    try
    {
      // A null sStamp throws here and also gives false.
      Date dStamp = getFormat(STAMP_FORMAT).parse(sStamp.trim());
      SimpleDateFormat sdfDay = getFormat("yyyy-MM-dd");
      // Both sides are formatted in the same zone, so "today" ends at midnight in OurTimeZone.
      return sdfDay.format(dStamp).equals(sdfDay.format(new Date()));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static SimpleDateFormat getFormat(String sPattern)
  {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe and the methods
    // include statics.
    SimpleDateFormat sdfFormat = new SimpleDateFormat(sPattern);
    // Strict parsing, so a stamp with month 13 fails instead of rolling into the next year.
    sdfFormat.setLenient(false);
    sdfFormat.setTimeZone(getZone());
    return sdfFormat;
  }

  private static TimeZone getZone()
  {
    // An unknown zone ID makes getTimeZone fall back to GMT silently.
    return (OurTimeZone == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(OurTimeZone);
  }
}
