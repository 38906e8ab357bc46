package im.xinda.youdu.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import im.xinda.youdu.ResourceIds;

/**
 * Date and time text for lists and chats, and calendar arithmetic in the device's time zone.
 * Times are in milliseconds.
 */
public class TimeFormatter {

    public static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Short form for lists: the time of day for today, "yesterday" for yesterday, the month and
     * day within this year, the full date otherwise.
     */
    public static String format(long time) {
        return format(time, false);
    }

    /**
     * As {@link #format(long)}, with the time of day added to every date when withTime is true.
     */
    public static String format(long time, boolean withTime) {
        String hm = format("HH:mm", time);
        if (isSameDay(time, System.currentTimeMillis())) {
            return hm;
        }
        String day;
        if (isSameDay(time, System.currentTimeMillis() - 24L * 3600 * 1000)) {
            day = ResourceUtils.getString(ResourceIds.StringRes.yesterday);
        } else if (isSameYear(time, System.currentTimeMillis())) {
            day = format("M-d", time);
        } else {
            day = format("yyyy-M-d", time);
        }
        return withTime ? day + " " + hm : day;
    }

    /**
     * Time of a message: always with the time of day.
     */
    public static String formatTime(long time) {
        return format(time, true);
    }

    /**
     * Time of a message; with fullDate the full date is always shown.
     */
    public static String formatTime(long time, boolean fullDate) {
        return fullDate ? format("yyyy-M-d HH:mm", time) : formatTime(time);
    }

    public static String formatChatTime(long time) {
        return formatTime(time);
    }

    public static String formatTipTime(long time) {
        return formatTime(time);
    }

    public static String formatDateTime(long time, boolean withSeconds) {
        return format(withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", time);
    }

    /**
     * A duration as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    private static boolean isSameDay(long a, long b) {
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameYear(long a, long b) {
        return calendar(a).get(Calendar.YEAR) == calendar(b).get(Calendar.YEAR);
    }

    /**
     * Local days since the epoch.
     */
    private static long localDay(long time) {
        Calendar c = calendar(time);
        long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return Math.floorDiv(time + offset, 24L * 3600 * 1000);
    }

    /**
     * Number of calendar days between the two times, whichever comes first.
     */
    public static long daysBetween(long a, long b) {
        return Math.abs(localDay(a) - localDay(b));
    }

    /**
     * Calendar days from start to end.
     */
    public static long diffDays(long start, long end) {
        return localDay(end) - localDay(start);
    }

    /**
     * Calendar weeks (starting on the locale's first day of week) from start to end.
     */
    public static long diffWeeks(long start, long end) {
        Calendar cs = calendar(start);
        Calendar ce = calendar(end);
        int first = cs.getFirstDayOfWeek();
        long startWeek = Math.floorDiv(localDay(start) - ((cs.get(Calendar.DAY_OF_WEEK) - first + 7) % 7), 7);
        long endWeek = Math.floorDiv(localDay(end) - ((ce.get(Calendar.DAY_OF_WEEK) - first + 7) % 7), 7);
        return endWeek - startWeek;
    }

    public static int getHourOfDay() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentHour() {
        return getHourOfDay();
    }

    /**
     * Local days since the epoch, today.
     */
    public static long getCurrentDay() {
        return localDay(System.currentTimeMillis());
    }

    /**
     * Local days since the epoch at the given time.
     */
    public static long getDayOf(long time) {
        return localDay(time);
    }
}
