/*
 * Converts between clock times, dates and compact byte forms, and builds text labels from dates.
 * The delay methods work out how long it is until a given hour and minute, and they roll forward
 * one day when that time has already passed. timeToBytes and bytesToTime share a seven-byte
 * layout: year low byte, year high byte, month, day, hour, minute and second, read in the default
 * time zone. dateIsPassed reuses that layout by putting the current year in front of a five-byte
 * month-to-second value. The label getters format through the shared static formatters, and the
 * static block fixes the two ISO-style ones to GMT.
 */
package com.melmelio.core.util;

import android.content.Context;

import com.melmelio.core.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Millisecond lengths of time units. DAY_MS rolls a negative delay forward by one day, and
     * MINUTE_MS turns a millisecond difference into minutes.
     */
    private static final long SECOND_MS = 1000;
    private static final long MINUTE_MS = 60000;
    private static final long HOUR_MS = 3600000;
    private static final long DAY_MS = 86400000;

    /**
     * Shared public formatters built with the default locale and time zone; several label methods
     * below format through them.
     */
    public static SimpleDateFormat dayAndMonthHourFormat = new SimpleDateFormat("EEE HH:mm");
    /**
     * The digits 00 are not pattern letters, so they print as literal text: a time of 14:37 comes
     * out as the day name followed by 14:00.
     */
    public static SimpleDateFormat dayAndMonthHourOnlyFormat = new SimpleDateFormat("EEE HH:00");
    public static SimpleDateFormat dayAndMonthFormat = new SimpleDateFormat("dd-MM");
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
    /**
     * Both ISO-style patterns end in a quoted literal Z, so that letter is plain text and not a
     * zone field; the static block sets these formatters to GMT so the text agrees with the values
     * they print.
     */
    public static SimpleDateFormat dayTimeTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static SimpleDateFormat dayTimeTimeZoneFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    public static SimpleDateFormat dayNameAndMonthHourFormat = new SimpleDateFormat("EEE dd MMM HH:mm:ss");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");


    static {
        dayTimeTimeZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dayTimeTimeZoneFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns the milliseconds from now until the next hour:minute, today or tomorrow. It returns
     * 0 when the current hour and minute already match, so a target inside the current minute
     * fires at once and not a full day later.
     */
    public static long delay(int hour, int minute) {
        Calendar currentCal = Calendar.getInstance();

        if (hour == currentCal.get(Calendar.HOUR_OF_DAY) && minute == currentCal.get(Calendar.MINUTE)) {
            return 0;
        }

        Calendar newCal = Calendar.getInstance();
        newCal.set(Calendar.HOUR_OF_DAY, hour);
        newCal.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared, so the target is the exact start of that minute.
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);

        long newTimeInMs = newCal.getTimeInMillis();
        long nowTimeInMs = System.currentTimeMillis();

        long delay =newTimeInMs - nowTimeInMs;
        // A target earlier than now moves one day ahead: at 22:00, asking for 21:00 gives -3600000
        // + 86400000 = 82800000 ms, which is 23 hours.
        return delay < 0 ? delay + DAY_MS : delay;
    }

    /**
     * Returns the minutes from currentHour forward to newHour, wrapping past midnight when needed.
     */
    public static int delay(Hour currentHour, Hour newHour) {
        if (currentHour.hourOfDay == newHour.hourOfDay && currentHour.minute == newHour.minute) {
            // Identical times count as a whole day, 1440 minutes, and not as zero.
            return 24 * 60;
        }

        // Both calendars sit on today's date, so the difference below comes from the hour and
        // minute fields set on them.
        Calendar currentCal = Calendar.getInstance();
        Calendar newCal = Calendar.getInstance();
        currentCal.set(Calendar.HOUR_OF_DAY, currentHour.hourOfDay);
        currentCal.set(Calendar.MINUTE, currentHour.minute);
        newCal.set(Calendar.HOUR_OF_DAY, newHour.hourOfDay);
        newCal.set(Calendar.MINUTE, newHour.minute);

        long deltaMillis = newCal.getTimeInMillis() - currentCal.getTimeInMillis();
        int deltaTime = (int) (deltaMillis / MINUTE_MS);
        // When newHour is not later in the day, one day of minutes is added: from 23:30 to 01:15
        // the difference is -1335, and -1335 + 1440 = 105.
        if (currentCal.before(newCal)) {
            return deltaTime;
        } else {
            return deltaTime + 24 * 60;
        }
    }

    /**
     * Adds deltaMin minutes to startHour on today's calendar and reads back the hour and minute,
     * so the result wraps past midnight: 23:50 plus 20 gives 00:10. A negative deltaMin moves
     * backwards.
     */
    public static Hour delayToHour(Hour startHour, int deltaMin) {
        Calendar currentCal = Calendar.getInstance();
        currentCal.set(Calendar.HOUR_OF_DAY, startHour.hourOfDay);
        currentCal.set(Calendar.MINUTE, startHour.minute);
        currentCal.add(Calendar.MINUTE, deltaMin);
        Hour hour = new Hour(currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE));
        return hour;
    }

    /**
     * Formats an epoch-millisecond value with a new US-locale formatter in the default time zone,
     * so no formatter state is shared between calls.
     */
    public static String format(String format, long v) {
        Date date = new Date(v);
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * Packs a timestamp into the seven-byte layout. The year is split as year % 256 then year /
     * 256, so a year field of 1000 becomes 232 and 3; month is stored 1-12.
     */
    public static byte[] timeToBytes(long v) {
        byte[] bytes = new byte[7];

        String year = format("yyyy", v);
        String month = format("MM", v);
        String day = format("dd", v);
        String hour = format("HH", v);
        String min = format("mm", v);
        String sec = format("ss", v);

        // Each (byte) cast keeps the low 8 bits, and bytesToTime masks with 0xff to read those
        // bits back as 0-255.
        bytes[0] = (byte) (Integer.parseInt(year) % 256);
        bytes[1] = (byte) (Integer.parseInt(year) / 256);
        bytes[2] = (byte) (Integer.parseInt(month));
        bytes[3] = (byte) (Integer.parseInt(day));
        bytes[4] = (byte) (Integer.parseInt(hour));
        bytes[5] = (byte) (Integer.parseInt(min));
        bytes[6] = (byte) (Integer.parseInt(sec));
        return bytes;
    }


    /**
     * Reverses timeToBytes by rebuilding the fields as text and parsing it in the default time
     * zone. Arrays.copyOf pads shorter input with zero bytes and drops any bytes past the seventh.
     */
    public static long bytesToTime(byte[] bytes) {
        bytes = Arrays.copyOf(bytes, 7);

        // Masking reads each byte as unsigned, so a stored low byte of 232 is not taken as -24.
        int year = (bytes[0] & 0xff) + (bytes[1] & 0xff) * 256;
        int month = bytes[2] & 0xff;
        int day = bytes[3] & 0xff;
        int hour = bytes[4] & 0xFF;
        int min = bytes[5] & 0xFF;
        int sec = bytes[6] & 0xFF;

        String date = String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(year)
                + " " + String.valueOf(hour) + ":" + String.valueOf(min) + ":" + String.valueOf(sec);

        // SimpleDateFormat is lenient by default, so out-of-range fields roll over (month 13
        // becomes January of the next year) and do not fail.
        SimpleDateFormat formatter = new SimpleDateFormat("MM dd yyyy HH:mm:ss", Locale.US);
        // If parsing fails, the stack trace is printed and this current time is returned.
        Date d = new Date();

        try {
            d = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d.getTime();
    }

    /**
     * Reads month, day, hour, minute and second from the first five bytes, puts the current year
     * in front and reports whether that moment is earlier than now. Shorter input is padded with
     * zeros.
     */
    public static boolean dateIsPassed(byte[] timeBytes) {
        byte[] bytes = Arrays.copyOf(timeBytes, 5);
        byte[] newBytes = new byte[7];

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        newBytes[0] = (byte) (year % 256);
        newBytes[1] = (byte) (year / 256);

        System.arraycopy(bytes, 0, newBytes, 2, bytes.length);

        return (bytesToTime(newBytes) < System.currentTimeMillis());
    }

    /**
     * Treats bytes[0] as an hour and bytes[1] as a minute. It returns true when the hour is
     * earlier than now, or when the hour is the same and the minute is not later, so the current
     * minute counts as passed.
     */
    public static boolean hourIsPassed(byte[] bytes) {
        bytes = Arrays.copyOf(bytes, 3);

        Calendar calendar = Calendar.getInstance();

        return (bytes[0] < calendar.get(Calendar.HOUR_OF_DAY) || (bytes[0] <= calendar.get(Calendar.HOUR_OF_DAY) && bytes[1] <= calendar.get(Calendar.MINUTE)));
    }

    /**
     * Treats bytes[0] as a 1-based month and bytes[1] as a day in the current year, and returns
     * the next day in the same form: month 12, day 31 gives month 1, day 1. The copy leaves the
     * caller's array unchanged.
     */
    public static byte[] incrementDay(byte[] bytes) {
        bytes = Arrays.copyOf(bytes, 2);
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so the month is shifted down here and shifted back up when
        // read.
        cal.set(Calendar.MONTH, bytes[0] - 1);
        cal.set(Calendar.DAY_OF_MONTH, bytes[1]);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        bytes[0] = (byte) (cal.get(Calendar.MONTH) + 1);
        bytes[1] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        return bytes;
    }

    /**
     * Steps back one calendar day and keeps the time of day; Calendar handles month and year
     * boundaries.
     */
    public static Date getDayBefore(Date d) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    /**
     * Moves d by dayNumber calendar days; negative values move backwards.
     */
    public static Date getDateFrom(Date d, int dayNumber) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, dayNumber);
        return c.getTime();
    }

    public static String getDayMonthHourLabel(Date date) {
        return dayAndMonthHourFormat.format(date);
    }

    public static String getDayMonthHourOnlyLabel(Date date) {
        return dayAndMonthHourOnlyFormat.format(date);
    }

    public static String getDayMonthLabel(Date date) {
        return dayAndMonthFormat.format(date);
    }

    public static String getDayLabel(Date date) {
        return dayFormat.format(date);
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK constant (SUNDAY = 1 through SATURDAY = 7) to a fixed English
     * abbreviation. Any other value returns a text that contains the number.
     */
    public static String getDayLabel(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return "MON";
            case Calendar.TUESDAY:
                return "TUE";
            case Calendar.WEDNESDAY:
                return "WED";
            case Calendar.THURSDAY:
                return "THU";
            case Calendar.FRIDAY:
                return "FRI";
            case Calendar.SATURDAY:
                return "SAT";
            case Calendar.SUNDAY:
                return "SUN";
            default:
                return "UNKOWN DAY : " + day;
        }
    }

    /**
     * Returns the locale's short name for day, counting 1 as Monday. It moves to the coming
     * Monday, or stays on today if that is Monday, and then adds day - 1 days.
     */
    public static String weekDay(int day) {
        Locale locale = Locale.getDefault();
        Calendar c = Calendar.getInstance(locale);

        int iDay = c.get(Calendar.DAY_OF_WEEK);

        if (iDay != Calendar.MONDAY) {
            // Days forward to Monday: with SATURDAY = 7 this is (9 - iDay) % 7, so Wednesday (4)
            // gives 5 and Sunday (1) gives 1.
            int daysMondayFromDay = (Calendar.SATURDAY + 2 - iDay) % 7;
            c.add(Calendar.DAY_OF_YEAR, daysMondayFromDay);
        }
        c.add(Calendar.DAY_OF_YEAR, day - 1);

        String name = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        // Names of four or more characters are cut to three before being uppercased.
        if (name.length() >= 4) {
            name = name.substring(0, 3);
        }
        return name.toUpperCase();
    }

    // day is 1-based starting on Monday; anything else falls back to Sunday
    public static String weekDay(Context context, int day) {
        int id;
        switch (day) {
            case 1:
                id = R.string.monday_short;
                break;
            case 2:
                id = R.string.tuesday_short;
                break;
            case 3:
                id = R.string.wednesday_short;
                break;
            case 4:
                id = R.string.thursday_short;
                break;
            case 5:
                id = R.string.friday_short;
                break;
            case 6:
                id = R.string.saturday_short;
                break;
            default:
                id = R.string.sunday_short;
                break;
        }
        // Unlike the Calendar-based overload, this label comes from the app's localized string
        // resources through the context.
        return context.getString(id);
    }

    /**
     * Absolute difference in whole days. TimeUnit.convert truncates, so 47 hours gives 1, and the
     * order of the arguments does not matter.
     */
    public static long getDaysBetween(final Date date1, final Date date2) {
        long difference = Math.abs(date2.getTime() - date1.getTime());
        long daysBetween = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

        return daysBetween;
    }
}
