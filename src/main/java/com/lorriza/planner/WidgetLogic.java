package com.lorriza.planner;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure decision/format logic shared by the widgets and their worker.
 *
 * <p>This class has no Android dependencies. Callers do all their
 * Android-specific work and hand only primitives in here.
 */
public final class WidgetLogic {

    public static final int NOTE_COLOR = 0xFF283C7A;
    public static final long PIN_ASK_GAP_MS = 20_000L;
    public static final int TILE_ARC_ALPHA = 255;
    public static final int TILE_TRACK_ALPHA = 82;

    private WidgetLogic() {
    }

    // --- Seed/tree stage math ---------------------------------------------

    /**
     * Wither level (0 = full bloom, rising by one per {@code gapHours}
     * elapsed since {@code startHour}).
     *
     * <p>The hour is clamped to 0..23 and capped at {@code endHour}. The
     * level is clamped to {@code [0, maxLevel - 1]}, and each completed step
     * takes one level back off. Once every task for the day is done, the
     * wither level is 0 regardless of the hour.
     */
    public static int wither(int nowHour, int totalSteps, int completedSteps,
                             int maxLevel, int startHour, int endHour,
                             int gapHours) {
        // A maxLevel of 0 or less collapses the range to [0, 0] instead of giving clamp an
        // inverted range.
        final int topLevel = Math.max(0, maxLevel - 1);
        // This check needs totalSteps > 0, so a day with no tasks still withers by the hour.
        if (totalSteps > 0 && completedSteps >= totalSteps) {
            return 0;
        }
        // A gap of at least 1 keeps the division below defined.
        final int gap = Math.max(1, gapHours);
        final int effectiveHour = Math.min(clamp(nowHour, 0, 23), endHour);
        // With start 8, end 22, gap 3 and now 14, this is (14 - 8) / 3 = 2. Hours at or before the
        // start count as 0.
        final int elapsed = effectiveHour <= startHour ? 0
                : (effectiveHour - startHour) / gap;
        final int byHour = clamp(elapsed, 0, topLevel);
        // Each completed step lowers the level by one, with a floor of 0. In the example above,
        // one step gives 1.
        return clamp(byHour - completedSteps, 0, topLevel);
    }

    /** Bloom stage: starts at 1 (a freshly planted seed) and grows +1 every
     * {@code stepDays} completed days, capped at {@code maxLevel}. */
    public static int growth(int completedDays, int maxLevel, int stepDays) {
        // With stepDays 7 and 15 completed days, this is 15 / 7 + 1 = 3.
        return clamp(completedDays / Math.max(1, stepDays) + 1, 1, maxLevel);
    }

    /** The last threshold that {@code idleDays} has reached, or 0 for none. */
    public static int idleStep(int idleDays, int[] thresholds) {
        int s = 0;
        // This keeps the last match in array order. It is the highest reached only when thresholds
        // are ascending: with {3, 7, 14} and 10 idle days, it gives 7.
        for (int t : thresholds) if (idleDays >= t) s = t;
        return s;
    }

    /** Classifies the day: all done, partially done, zero (with or without
     * tasks) when there is no streak, or the streak idle/at risk depending on
     * whether the late hour has come. */
    public static String dayState(int nowHour, int totalSteps, int completedSteps,
                                  int streak, int lateHour) {
        if (totalSteps > 0 && completedSteps >= totalSteps) return "all_done";
        if (completedSteps > 0) return "partial";
        if (streak <= 0) return totalSteps > 0 ? "zero_has_tasks" : "zero_no_tasks";
        // Being exactly at the late hour already counts as a risk.
        return nowHour >= lateHour ? "streak_risk" : "streak_idle";
    }

    // --- Tree notice and quiet hours ----------------------------------------

    private static final int MINUTES_A_DAY = 1440;

    /**
     * Whether the tree notice is due: only for variants "b" and "c", only
     * outside quiet hours and with a positive {@code everyMinutes}. A known
     * {@code idleMinutes} still below that suppresses it; otherwise it is due
     * when {@code sinceSaidMinutes} is unknown (negative) or has reached it.
     */
    public static boolean treeNoticeDue(String variant, long idleMinutes,
            long sinceSaidMinutes, int everyMinutes, boolean quiet) {
        if (quiet || everyMinutes <= 0) return false;
        if (!"b".equals(variant) && !"c".equals(variant)) return false;
        // A negative idleMinutes means unknown and does not suppress the notice.
        if (idleMinutes >= 0 && idleMinutes < everyMinutes) return false;
        return sinceSaidMinutes < 0 || sinceSaidMinutes >= everyMinutes;
    }

    /**
     * When to check {@link #treeNoticeDue} again: the later of the two
     * timestamps plus {@code everyMinutes}, if that still lies
     * after {@code now}.
     *
     * <p>Returns 0 to mean "no specific moment to wake for".
     */
    public static long treeNoticeWake(long now, long lastActivityMs,
            long saidMs, int everyMinutes) {
        final long latest = Math.max(lastActivityMs, saidMs);
        // A value of 0 or less in both timestamps means neither was ever set.
        if (latest <= 0 || everyMinutes <= 0) return 0L;
        // The long literal makes the multiplication run in long, so 30 minutes becomes 1,800,000
        // ms without int overflow.
        final long wake = latest + everyMinutes * 60_000L;
        return wake > now ? wake : 0L;
    }

    /** Pure decision for the reminder: never inside quiet hours, never once
     * the day is all done (see {@link #dayState}); otherwise remind. */
    public static boolean shouldRemind(int nowHour, int total, int completed,
            int streak, int lateHour, int quietFrom, int quietTo) {
        if (isQuiet(nowHour, quietFrom, quietTo)) return false;
        // Only "all_done" suppresses the reminder. Partial and zero days still remind.
        return !"all_done".equals(
                dayState(nowHour, total, completed, streak, lateHour));
    }

    /** Whether {@code nowHour} falls in {@code [quietFrom, quietTo)}; a range
     * with {@code quietFrom > quietTo} wraps around midnight. */
    public static boolean isQuiet(int nowHour, int quietFrom, int quietTo) {
        // With from 22 and to 7, 23 and 3 are quiet and 12 is not. Equal bounds give an empty
        // range, so it is never quiet.
        return quietFrom <= quietTo
                ? nowHour >= quietFrom && nowHour < quietTo
                : nowHour >= quietFrom || nowHour < quietTo;
    }

    // --- The shipped stage texture name -----------

    /**
     * The shipped stage texture, {@code stage-NN-v.webp}.
     *
     * @param level the stage, zero-padded to two digits below 10
     * @param letter the variant letter; null or empty falls back to "a"
     */
    public static String imageName(int level, String letter) {
        // Level 3 with "b" gives "stage-03-b.webp". Level 12 gives "stage-12-b.webp".
        final String nn = level < 10 ? "0" + level : String.valueOf(level);
        return "stage-" + nn + "-" + (letter == null || letter.isEmpty() ? "a" : letter) + ".webp";
    }

    // --- The idle variant ------------------------

    /** Like {@link #variant(int, int, int, int)}, but always "a" during the
     * new-user grace period. */
    public static String variant(int nowMin, int override, int wakeMin, int maxLen,
                                 int minutesIn, int graceMinutes) {
        if (inNewUserGrace(minutesIn, graceMinutes)) return "a";
        return variant(nowMin, override, wakeMin, maxLen);
    }

    /** Like {@link #nextVariantChange(int, int, int, int)}; during the
     * new-user grace period it is pushed back by the remaining grace. */
    public static int nextVariantChange(int nowMin, int override, int wakeMin, int maxLen,
                                        int minutesIn, int graceMinutes) {
        if (inNewUserGrace(minutesIn, graceMinutes)) return nowMin + (graceMinutes - minutesIn);
        return nextVariantChange(nowMin, override, wakeMin, maxLen);
    }

    /** The variant for the time since wake: "a" for the first {@code maxLen}
     * minutes, "b" for the next {@code maxLen}, "c" after that.
     * {@code override}, when non-negative and smaller, replaces the elapsed
     * time since wake.
     */
    public static String variant(int nowMin, int override,
                                 int wakeMin, int maxLen) {
        final int len = Math.max(1, maxLen);
        final int t = sinceWake(nowMin, wakeMin);
        // The override is used only when it is smaller than the time since wake. With len 240,
        // override 100 and 500 minutes since wake, the result is "a".
        if (override < 0 || override >= t) override = t;
        if (override < len) return "a";
        if (override < 2 * len) return "b";
        return "c";
    }

    public static int nextVariantChange(int nowMin, int override,
                                        int wakeMin, int maxLen) {
        final int len = Math.max(1, maxLen);
        // The value starts as the minutes until the wake time comes round again, which is the
        // daily roll.
        int toNext = MINUTES_A_DAY - sinceWake(nowMin, wakeMin);
        final int elapsed = MINUTES_A_DAY - toNext;
        if (override < 0 || override >= elapsed) override = elapsed;
        // With wake 420, now 600 and len 240, 180 minutes have elapsed, so a -> b is 60 away and
        // the result is 660.
        if (override < len) {
            toNext = Math.min(toNext, len - override);          // a -> b
        } else if (override < 2 * len) {
            toNext = Math.min(toNext, 2 * len - override);      // b -> c
        } // else: c is terminal within the day; only the daily roll matters.
        // At least one minute ahead, so the next change always advances.
        return nowMin + Math.max(1, toNext);
    }

    /** Minutes elapsed since {@code wakeMin}, wrapped into {@code [0, 1440)}. */
    public static int sinceWake(int minuteOfDay, int wakeMin) {
        // Java's % keeps the sign of the dividend, so the offset is added and reduced again. With
        // wake 420 and now 60, (60 - 420) % 1440 is -360, and adding 1440 gives 1080.
        return ((minuteOfDay - wakeMin) % MINUTES_A_DAY + MINUTES_A_DAY) % MINUTES_A_DAY;
    }

    /**
     * Turns a wake hour and minute into a minute-of-day: a bad
     * {@code wakeHour} falls back to {@code defaultHour}, and a bad
     * {@code wakeMin} falls back to {@code 0} rather than throwing. The
     * result always lies in {@code [0, 1440)}, even for a negative
     * defaulted hour.
     */
    public static int wakeMinute(int wakeHour, int wakeMin, int defaultHour) {
        final int h = (wakeHour < 0 || wakeHour >= 24) ? defaultHour : wakeHour;
        final int m = (wakeMin < 0 || wakeMin >= 60) ? 0 : wakeMin;
        // The double modulo keeps a negative or oversized fallback hour in range. A defaultHour of
        // -1 gives -60, which becomes 1380.
        return ((h * 60 + m) % MINUTES_A_DAY + MINUTES_A_DAY) % MINUTES_A_DAY;
    }

    // --- Persian string formatting --

    /** Without at least ten {@code numerals}, returns {@code s} unchanged;
     * otherwise replaces each '0'-'9' with the matching numeral and keeps
     * every other char as-is. A null {@code s} gives "".
     */
    public static String persian(String s, String[] numerals) {
        if (s == null) return "";
        // With fewer than ten numerals, digits are left alone and the numerals array is never
        // indexed.
        if (numerals == null || numerals.length < 10) return s;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            sb.append(c >= '0' && c <= '9' ? numerals[c - '0'] : String.valueOf(c));
        }
        return sb.toString();
    }

    /** Fills {streak}, {done}, {total} and {left} in a template with the
     * given numerals. Any other tag remains as-is.
     */
    public static String fillMessage(String template, int streak,
                                     int done, int total, String[] numerals) {
        // The floor of 0 keeps a negative count out when done exceeds total.
        final int left = Math.max(0, total - done);
        String s = template == null ? "" : template;
        // Only the substituted numbers are converted, so digits already written in the template
        // stay as they are. replace() covers every occurrence of a tag.
        s = s.replace("{streak}", persian(String.valueOf(streak), numerals));
        s = s.replace("{done}",   persian(String.valueOf(done),   numerals));
        s = s.replace("{total}",  persian(String.valueOf(total),  numerals));
        s = s.replace("{left}",   persian(String.valueOf(left),   numerals));
        return s;
    }

    /** A stable index into a message pool of {@code count} entries, or -1
     * for an empty pool. */
    public static int messageIndex(int hashcode, int count) {
        if (count <= 0) return -1;
        return Math.abs(hashcode) % count;
    }

    // --- Day start for checklist accounting -------------------------------

    /** Clamps the day-start hour to {@code [0, 23]}. */
    public static int dayStartClamp(int hourStart) {
        // Negative hours map to 0.
        return hourStart > 0 ? Math.min(23, hourStart) : 0;
    }

    /** Day-start hour plus minutes as minutes-of-day. The minutes count only
     * when {@code wakeHour} is non-negative and matches the clamped hour (mod 24);
     * they are capped at 59. */
    public static int dayStartMinutes(int hour, int wakeHour, int minutes) {
        final int h = dayStartClamp(hour);
        final int m;
        if (wakeHour < 0 || wakeHour % 24 != h) m = 0;
        else if (minutes <= 0) m = 0;
        else m = Math.min(59, minutes);
        return h * 60 + m;
    }

    /** {@code nowMs}' day key with the day starting {@code offsetMinutes}
     * after midnight. */
    public static String dayKeyAt(long nowMs, int offsetMinutes) {
        // Subtracting the offset moves times before the day start onto the previous date. With
        // offset 240, 02:30 UTC on the 5th gives the key of the 4th.
        return dateKey(nowMs - offsetMinutes * 60_000L);
    }

    /** {@code nowMs}' day key with the day starting {@code offsetHours}
     * after midnight. */
    public static String dayKey(long nowMs, int offsetHours) {
        return dateKey(nowMs - offsetHours * 3_600_000L);
    }

    public static long nextWake(long nowMs, long wakeOffsetMs, long dayMsCurrent) {
        return nextWake(nowMs, wakeOffsetMs, dayMsCurrent, 0L);
    }

    /**
     * The next wake time: {@code nowMs + wakeOffsetMs}, pulled earlier by
     * {@code dayMsCurrent} or {@code todayStartMs} when either lies more than
     * a minute ahead and before the current candidate.
     */
    public static long nextWake(long nowMs, long wakeOffsetMs, long dayMsCurrent,
                                long todayStartMs) {
        long wake = nowMs + wakeOffsetMs;
        // Candidates less than a minute ahead are skipped under the same rule as the other
        // candidates.
        if (dayMsCurrent > nowMs + 60_000 && dayMsCurrent < wake) wake = dayMsCurrent;
        if (todayStartMs > nowMs + 60_000 && todayStartMs < wake) wake = todayStartMs;
        return wake;
    }

    /** As {@link #nextWake(long, long, long, long)}, with one more candidate
     * {@code extraMs} under the same rule. */
    public static long nextWake(long nowMs, long wakeOffsetMs, long dayMsCurrent,
                                long todayStartMs, long extraMs) {
        final long wake = nextWake(nowMs, wakeOffsetMs, dayMsCurrent, todayStartMs);
        // A tie with the current candidate keeps the current candidate.
        return extraMs <= nowMs + 60_000L || extraMs >= wake ? wake : extraMs;
    }

    /** The next {@code hour}:00 (UTC) strictly after {@code nowMs}; the hour
     * is taken modulo 24. */
    public static long nextAtHour(long nowMs, int hour) {
        final int h = ((hour % 24) + 24) % 24;
        // floorDiv rounds negative instants down to the previous midnight instead of toward zero.
        final long midnight = Math.floorDiv(nowMs, 86_400_000L) * 86_400_000L;
        final long candidate = midnight + h * 3_600_000L;
        // A time exactly at hour:00 moves to the next day. An hour of 25 acts as 1, and -1 acts as
        // 23.
        return candidate <= nowMs ? candidate + 86_400_000L : candidate;
    }

    /** The study text: the course with the most hours left (and the hours
     * left in the rest), or else the hours done today with the most studied
     * course. {@code null} when nothing is left and nothing was done. */
    public static String studyNightText(String[] names, int[] needHours,
            int[] doneHours, String leftOneFmt, String leftMoreFmt,
            String doneFmt, String[] numerals) {
        final int n = names == null ? 0 : names.length;
        int topNeed = -1, topDone = -1, totalNeed = 0, totalDone = 0;
        for (int i = 0; i < n; i++) {
            // Missing or shorter hour arrays count as 0, and negative hours are floored at 0.
            final int need = needHours != null && i < needHours.length
                    ? Math.max(0, needHours[i]) : 0;
            final int done = doneHours != null && i < doneHours.length
                    ? Math.max(0, doneHours[i]) : 0;
            totalNeed += need;
            totalDone += done;
            // First course with the most time; at a tie the earlier one wins.
            if (need > 0 && (topNeed < 0 || need > needHours[topNeed])) topNeed = i;
            if (done > 0 && (topDone < 0 || done > doneHours[topDone])) topDone = i;
        }
        String fmt;
        if (totalNeed > 0) {
            // The rest is the total of all other courses. {30, 50, 20} gives top 50 and rest 50. A
            // single course with time gives a rest of 0.
            final int left = totalNeed - needHours[topNeed];
            fmt = (left > 0 ? leftMoreFmt : leftOneFmt)
                    .replace("{min}", String.valueOf(needHours[topNeed]))
                    .replace("{rest}", String.valueOf(left))
                    .replace("{course}", names[topNeed]);
        } else if (totalDone > 0) {
            // The done text uses the total for all courses, not the top course's hours, and it
            // has no {rest}.
            fmt = doneFmt
                    .replace("{min}", String.valueOf(totalDone))
                    .replace("{course}", names[topDone]);
        } else {
            return null;
        }
        // Conversion runs over the whole text, so digits inside course names and formats also
        // change.
        return persian(fmt, numerals);
    }

    /** Whether {@code minutesIn} is non-negative and still below {@code graceMinutes}. */
    public static boolean inNewUserGrace(int minutesIn, int graceMinutes) {
        return minutesIn >= 0 && minutesIn < graceMinutes;
    }

    /** Due once {@code hour} reaches {@code noticeHour} with {@code streak} at
     * least 1 and none of the three flags set. */
    public static boolean streakNoticeDue(int hour, int noticeHour, int streak, boolean counted,
            boolean sentToday, boolean quiet) {
        if (hour < noticeHour || streak < 1 || counted || sentToday || quiet) return false;
        return true;
    }

    // --- Time/clock helpers ---

    /** Formats {@code ms} as a UTC {@code yyyy-MM-dd} key. */
    public static String dateKey(long ms) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** UTC minute-of-day of {@code ms}. */
    public static int minutesOf(long ms) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** UTC hour of {@code ms}. */
    public static int hourOf(long ms) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /** UTC day of month of {@code ms}. */
    public static int dayOfMonth(long ms) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** Whole days from key {@code from} to key {@code to}; 0 when either
     * key can't be parsed. */
    public static int daysBetween(String from, String to) {
        final long days;
        try {
            // Any parse failure, including a null or short key, ends in the catch. Both values are
            // UTC midnights, so the division is exact apart from leap seconds, which Calendar
            // ignores.
            days = (parseKey(to) - parseKey(from)) / 86_400_000L;
        } catch (Exception e) {
            return 0;
        }
        return (int) days;
    }

    /** Parses a {@code yyyy-MM-dd} key to UTC midnight in ms. */
    public static long parseKey(String key) {
        final String[] parts = key.split("-");
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields. Without it, getInstance's current time of day would be
        // carried into the result.
        c.clear();
        // Calendar is lenient by default, so an out-of-range month or day rolls over instead of
        // failing.
        c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]));
        return c.getTimeInMillis();
    }

    /** Parses the {@code yyyy-MM-ddTHH:mm:ss} prefix of an ISO timestamp as
     * UTC; 0 when it is missing, too short or malformed. */
    public static long isoToMs(String iso) {
        if (iso == null || iso.length() < 19) return 0L;
        try {
            final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            // The fields are read at fixed offsets and the separators are not checked. Anything
            // after the 19th char is ignored, so a zone suffix does not shift the UTC result.
            c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
                    Integer.parseInt(iso.substring(8, 10)), Integer.parseInt(iso.substring(11, 13)),
                    Integer.parseInt(iso.substring(14, 16)), Integer.parseInt(iso.substring(17, 19)));
            return c.getTimeInMillis();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** With a saved clock base, shifts {@code baseMs} by the real time passed
     * since {@code setAtMs}; otherwise adds {@code offsetMinutes} to {@code realMs}. */
    public static long clockMs(boolean hasBase, long baseMs,
                               long setAtMs, long realMs, int offsetMinutes) {
        return hasBase
                ? baseMs + (realMs - setAtMs)
                : realMs + offsetMinutes * 60_000L;
    }

    // --- Platform helpers ---

    /** Vendor ROMs whose launchers block widget pinning. */
    public static boolean vendorBlocksPin(String vendor) {
        return "miui".equals(vendor) || "emui".equals(vendor) || "coloros".equals(vendor);
    }

    /**
     * Reads the {@code "auto_send"} flag of the {@code "crash"} block from a
     * config file, line by line. Defaults to {@code true}; only a value
     * starting with {@code false} turns it off.
     */
    public static boolean crashAutoSend(BufferedReader reader) throws IOException {
        boolean inCrash = false;
        String line;
        while ((line = reader.readLine()) != null) {
            if (!inCrash) {
                // Only the exact two-space indent is matched, and a line starting with two spaces
                // and "}" ends the block.
                if (line.startsWith("  \"crash\":")) inCrash = true;
                continue;
            }
            if (line.startsWith("  }")) return true;
            final int key = line.indexOf("\"auto_send\"");
            if (key >= 0) {
                final int colon = line.indexOf(':', key);
                // A key without a colon keeps the default of true.
                return colon < 0 || !line.substring(colon + 1).trim().startsWith("false");
            }
        }
        return true;
    }

    // --- Number helpers ---

    /** Clamps {@code v} to {@code [lo, hi]}. */
    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Clamps a tile percentage to {@code [0, 100]}. */
    public static int tilePercent(int percent) {
        return clamp(percent, 0, 100);
    }

    /** The tile arc's sweep angle in degrees for a percentage. */
    public static float tileSweep(int percent) {
        // 50 gives 180.0. Values outside 0..100 are clamped first, so 150 gives 360.0.
        return tilePercent(percent) * 360.0F / 100.0F;
    }

    /**
     * The focus-lock hold decision: held only when {@code session} and
     * {@code kiosk} are set, {@code now} is past {@code ringingTo}, and none
     * of the three disqualifiers applies.
     */
    public static boolean focusHold(boolean session, boolean kiosk, long now,
                                    long ringingTo, boolean leaveTo,
                                    boolean relaxedTo, boolean system) {
        return session && kiosk && now > ringingTo
                && !leaveTo && !relaxedTo && !system;
    }

    /**
     * Whether the pin request may be shown again: never once granted, and
     * otherwise only when there was no earlier ask or at least
     * {@link #PIN_ASK_GAP_MS} have passed since it.
     */
    public static boolean pinAskAllowed(boolean granted, long lastAskAt, long now) {
        if (granted) return false;
        // With an ask at 1,000,000 and now at 1,015,000, only 15,000 ms have passed, so the answer
        // is false. A now before lastAskAt counts as no earlier ask.
        if (lastAskAt > 0 && now >= lastAskAt) return now - lastAskAt >= PIN_ASK_GAP_MS;
        return true;
    }

    /**
     * Re-pin when armed and an external focus change happened after the last
     * re-pin, unless this beat already used it.
     */
    public static boolean focusRepin(boolean armed, long externalAt,
                                     long lastRepinCleanAt, boolean thisBeatUsage) {
        // A focus change at the same instant as the last re-pin counts as already handled.
        if (!armed || externalAt <= lastRepinCleanAt) return false;
        return !thisBeatUsage;
    }
}
