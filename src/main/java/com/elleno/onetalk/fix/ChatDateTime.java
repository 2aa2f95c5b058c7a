/*
 * Builds the label by comparing the time with today's midnight and stepping back in whole 24-hour
 * days.
 */
package com.elleno.onetalk.fix;

import java.util.Calendar;
import java.util.Locale;

/**
 * Words a message time as chat lists do: the clock time today, "昨天" and the weekday within the
 * last week, the date without the year within this year, the full date before.
 */
public class ChatDateTime {
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String getNiceTime(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // %tR gives the 24-hour clock, such as 09:05, and every label ends with it.
        String clock = String.format(Locale.US, "%tR", then);

        Calendar today = (Calendar) now.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long dayStart = today.getTimeInMillis();
        long day = 24L * 60 * 60 * 1000;

        // Any time from today's midnight on, a future one included, shows the clock only.
        if (time >= dayStart) {
            return clock;
        } else if (time >= dayStart - day) {
            return "昨天 " + clock;
        } else if (time >= dayStart - 6 * day) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the -1 into an array
            // that starts with Sunday.
            return WEEK_DAYS[then.get(Calendar.DAY_OF_WEEK) - 1] + " " + clock;
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return String.format(Locale.US, "%d月%d日 %s",
                    then.get(Calendar.MONTH) + 1, then.get(Calendar.DAY_OF_MONTH), clock);
        }
        return String.format(Locale.US, "%d年%d月%d日 %s", then.get(Calendar.YEAR),
                then.get(Calendar.MONTH) + 1, then.get(Calendar.DAY_OF_MONTH), clock);
    }
}
