/*
 * Static date helpers. Formatting and parsing take their pattern on each call, and the same-day
 * test uses the device's default time zone.
 */
package android.liqucn.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public final class DateUtil {

    private DateUtil() {
        //no instance
    }

    /**
     * A null date gives "", so a record whose date could not be read shows an empty time.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on every call, so callers on different threads never
        // share one instance.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Throws when the text does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * 是否为同一天。任一日期为null时返回false。
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Compares year and day of year in the default time zone. So 23:59 and 00:01 of the next
        // day are different days, even though they are two minutes apart.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

}
