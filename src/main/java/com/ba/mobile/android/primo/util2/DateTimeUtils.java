/*
 * Formats durations and dates for display and compares dates with the current time, using the
 * device's default time zone and locale. formatRelativeDate picks one of three formats by calling
 * isSameWeek and isSameYear. isWithinWindow compares a server-supplied time against the clock
 * reading from utcTimeMillis.
 */
package com.ba.mobile.android.primo.util2;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    public static String formatDuration(long millis) {
        // Only the parts below a day are kept. For example, 90061000 ms (1 day, 1 h, 1 min, 1 s)
        // gives "01:01:01", and 61000 ms gives "01:01" because its hours value is zero.
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = (millis / (1000 * 60 * 60)) % 24;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    public static long utcTimeMillis() {
        // Calendar millis count from the epoch, so the UTC zone does not change the value; the
        // result is the current wall-clock instant.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTimeInMillis();
    }


    public static String formatRelativeDate(Date date) {
        String relativeDate = "";
        if (date != null) {
            // A date in the current week becomes a short weekday name such as "Mon". A date
            // elsewhere in the current year becomes a short month and day such as "Mar 5". A date
            // in another year uses the long date format. A null date returns the empty string.
            if (isSameWeek(date)) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                relativeDate += c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            } else if (!isSameWeek(date) && isSameYear(date)) {
                // get the day month
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                relativeDate += c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + c.get(Calendar.DAY_OF_MONTH);
            } else if (!isSameYear(date)) {
                // include the year bit
                relativeDate += DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
            }
        }

        return relativeDate;
    }

    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return   DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " "  + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static boolean isSameWeek(Date otherDate) {
        Calendar today = Calendar.getInstance();
        // Both the week number and the calendar year must match today's. Week numbers follow the
        // default locale's rules for the first day of the week.
        int todayWeek = today.get(Calendar.WEEK_OF_YEAR);
        int todayYear = today.get(Calendar.YEAR);

        Calendar compareDate = Calendar.getInstance();
        compareDate.setTime(otherDate);

        int compareWeek = compareDate.get(Calendar.WEEK_OF_YEAR);
        int compareYear = compareDate.get(Calendar.YEAR);

        return (todayWeek == compareWeek && todayYear == compareYear);
    }

    public static boolean isSameYear(Date otherDate) {
        int todayYear = Calendar.getInstance().get(Calendar.YEAR);

        Calendar compareDate = Calendar.getInstance();
        compareDate.setTime(otherDate);

        int compareYear = compareDate.get(Calendar.YEAR);
        return (todayYear == compareYear);
    }

    public static boolean isWithinWindow(long actualInstantMillis, long serverMillis) {
        long nowMillis = utcTimeMillis();
        if (serverMillis > nowMillis) { // must be after now time
            // The result is true only if serverMillis is later than now and serverMillis minus
            // actualInstantMillis is at most now. For example, with now=1000, server=1500 and
            // actual=600, the width is 900, which is at most 1000, so the result is true.
            long windowWidthMillis = serverMillis - actualInstantMillis;
            return (windowWidthMillis <= nowMillis);
        }
        return false; // invalid if server time is not after nowMillis
    }
}
