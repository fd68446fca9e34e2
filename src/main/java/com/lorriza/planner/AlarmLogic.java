/*
 * Pure helpers for alarm scheduling that touch no Android state. They derive PendingIntent request
 * codes and notification ids from a task id, build epoch millis from a date string plus hour and
 * minute, map an id to a route string, and clamp snooze settings. AlarmStore.restoreAll relies on
 * isPast and on the SNOOZE_DEFAULT and COUNT_DEFAULT fallbacks when it re-arms stored task alarms.
 */
package com.lorriza.planner;

import java.util.Calendar;
import java.util.TimeZone;

public final class AlarmLogic {
    public static final int SNOOZE_DEFAULT = 10;
    public static final int SNOOZE_MAX = 60;
    public static final int COUNT_DEFAULT = 3;
    public static final int COUNT_MAX = 10;

    private AlarmLogic() {
    }

    public static int requestOf(String id) {
        // String.valueOf turns a null id into the text "null", so null still gets a fixed code.
        // The remainder of hashCode lies in -99999..99999, abs brings it to 0..99999, and adding
        // 1000 gives codes in 1000..100999.
        return Math.abs(String.valueOf(id).hashCode() % 100000) + 1000;
    }

    /**
     * A date that is not three numeric parts keeps today's date in tz, and the month in the text
     * is 1-based.
     */
    public static long timeOf(String date, int hh, int mm, TimeZone tz) {
        // A null date becomes "null", which splits into one part, so today's date is kept.
        String[] parts = String.valueOf(date).split("-");
        Calendar cal = Calendar.getInstance(tz);
        if (parts.length == 3) {
            try {
                // All three parses finish before set runs, so one non-numeric part leaves the
                // whole date as today. A default Calendar is lenient, so a month part of 13 rolls
                // into the next year instead of failing.
                cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (NumberFormatException ignored) {
            }
        }
        // Hour and minute are not range-checked here. Seconds and millis are zeroed so the result
        // falls exactly on the minute.
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, mm);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static String routeOf(String id) {
        String cut = id == null ? "" : id;
        // Only one leading "t:" is stripped. For example, "t:42" becomes "42" and routes to
        // "task:42", while "t:ch:7" routes to "challenge".
        if (cut.startsWith("t:")) {
            cut = cut.substring(2);
        }
        if (cut.startsWith("ch:")) {
            return "challenge";
        }
        // An empty id or "focus" goes to the task list rather than to a single task.
        if (cut.isEmpty() || "focus".equals(cut)) {
            return "tasks";
        }
        return "task:" + cut;
    }

    public static String two(int value) {
        // Only values below 10 get a leading zero, so 7 becomes "07" and 12 stays "12".
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    public static int cleanSnooze(int minutes) {
        // Zero or a negative value turns snoozing off. Larger values are capped at SNOOZE_MAX, so
        // 90 becomes 60.
        if (minutes <= 0) {
            return 0;
        }
        return Math.min(minutes, SNOOZE_MAX);
    }

    public static int cleanCount(int count) {
        if (count <= 0) {
            return 0;
        }
        // The count is capped at COUNT_MAX, so 25 becomes 10.
        return Math.min(count, COUNT_MAX);
    }

    public static int noteIdOf(String id) {
        // Adding 200000 puts notification ids in 201000..300999, which is clear of the
        // 1000..100999 range of request codes.
        return requestOf(id) + 200000;
    }

    public static String noteTagOf(String id) {
        return "alarm:" + (id == null ? "" : id);
    }

    public static boolean canSnooze(int minutes, int count) {
        // Snoozing needs both a positive interval and a positive remaining count.
        return minutes > 0 && count > 0;
    }

    public static boolean isPast(long at, long now) {
        // An alarm due exactly now counts as past.
        return at <= now;
    }

    public static long snoozeAt(long now, int minutes) {
        // The cast to long before multiplying avoids int overflow. For example, 10 minutes adds
        // 600000 ms.
        return now + ((long) minutes) * 60000;
    }
}
