/*
 * Builds what a home-screen widget and its notifications show, from three JSON config files in the
 * app's assets and a SQLite database whose rows are keyed by profile. load() fills the public
 * fields: today's task counts, the streak, a growth stage from counted good days, a day state, a
 * time-of-day variant with its image name, and filled message and label text. The static take*
 * methods each build one notification text and write a marker into the meta table, so the same
 * notice is not sent again within the window its rules set; the *WakeMs methods give the time of
 * the next check. Wall time comes from nowMs, which uses a stored clock base or the device time
 * plus a skew kept in shared preferences, shifted by a zone offset. Day keys follow the user's day
 * start. Pure calculations go to WidgetLogic, and most steps swallow exceptions and fall back to
 * defaults, null or 0.
 */
package com.lorriza.planner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One widget snapshot. The instance fields keep their initial values whenever load() fails before
 * reaching them.
 */
public class WidgetData {
    /**
     * Starts at stage 1; load() sets it to the larger of the computed stage and the stored peak.
     */
    public int growth = 1;
    /**
     * Replaced from rules.widget.growth_stages, with the same default of 40.
     */
    public int totalStages = 40;
    /**
     * Freshness level from WidgetLogic.wither, based on the hour and today's done and total
     * counts.
     */
    public int wither;
    /**
     * Day state from WidgetLogic.dayState. pickMessage matches it against the "state" of each
     * reminders.messages entry.
     */
    public String state = "";
    /**
     * The "count" from the meta row "streak"; 0 without a database.
     */
    public int streak;
    /**
     * Today's tasks that are done and not in the trash.
     */
    public int done;
    /**
     * All of today's tasks that are not in the trash.
     */
    public int total;
    /**
     * Hour of the zone-shifted wall time from nowMs.
     */
    public int hour;
    /**
     * A reminders.messages text for the current state, with its placeholders filled.
     */
    public String message = "";
    // Fun line — a stage-specific message (rules.widget.stage_messages).
    public String stageMessage = "";
    /**
     * Replaced by WidgetLogic.imageName(growth, variant) once both are known.
     */
    public String imageName = "stage-01-a.webp";
    // Minutes since midnight.
    public int minutes = 0;
    // Minutes since the last completed task or tick; -1 when unknown.
    public int sinceDoneMinutes = -1;
    /**
     * Variant name from WidgetLogic.variant. It is part of the image name and selects the
     * dry-notice bag.
     */
    public String variant = "a";
    // Labels come from rules.widget.labels.
    public String streakLabel = "";
    public String progressLabel = "";

    /**
     * Profile used when app.json has no profiles.default.
     */
    static final String PROFILE_DEFAULT = "default";

    /**
     * Shared-preferences file that holds skew_ms.
     */
    private static final String CLOCK_PREFS = "lorriza_clock";

    /**
     * Shared-preferences file that holds open_ms, written by noteOpen.
     */
    private static final String ACTIVITY_PREFS = "lorriza_activity";

    /**
     * A failure while reading the config assets, or any later exception, lands in the outer catch.
     * The snapshot is still returned, with its defaults and an empty message.
     */
    public static WidgetData load(Context context) {
        WidgetData data = new WidgetData();
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject ui = readAssetJson(context, "www/config/ui.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            // The profile selects every row of the tasks, goals and meta tables read below.
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            org.json.JSONObject widget = rules.optJSONObject("widget");
            // Both rule objects may be null. Each option below then uses its literal default.
            org.json.JSONObject witherRule = widget != null ? widget.optJSONObject("wither") : null;
            org.json.JSONObject streakRule = rules.optJSONObject("streak");

            // Declared outside the inner try so the finally block can close whatever connection
            // was opened.
            SQLiteDatabase db = null;
            try {
                // Without a database the widget still draws from the rules alone.
                try {
                    db = new DbHelper(context).getReadableDatabase();
                } catch (Exception ignored) {
                }
                org.json.JSONObject savedClock = null;
                if (db != null) {
                    // The clock row must be read before the time is computed, because nowMs takes
                    // its base from it.
                    savedClock = readMetaObject(db, profile, "clock");
                }
                // now is wall time in ms, already shifted by the zone offset. hourOf, minutesOf,
                // dayKey and dayOfMonth read it as local time.
                long now = nowMs(context, savedClock, zoneOffsetOf(rules));
                org.json.JSONObject clockSettings = null;
                if (db != null) {
                    clockSettings = readMetaObject(db, profile, "settings");
                }
                // Without settings dayStartOf returns 0, so the day key is taken with a day start
                // of 0.
                String today = dayKey(now, dayStartOf(clockSettings));
                data.hour = hourOf(now);
                data.minutes = minutesOf(now);

                if (db != null) {
                    org.json.JSONObject streakState = readMetaObject(db, profile, "streak");
                    data.streak = streakState != null ? streakState.optInt("count", 0) : 0;
                    // countTasks returns {total, done} for today's tasks; on error it returns {0,
                    // 0}.
                    int[] counts = countTasks(db, profile, today);
                    data.total = counts[0];
                    data.done = counts[1];
                }

                // Two progress readings: today's counts (the state machine)
                // and the history before today (the growth stage).
                int freshLevels = widget != null ? widget.optInt("freshness_levels", 6) : 6;
                // Kept in a local and also copied into totalStages so callers can show the stage
                // against the configured range.
                int totalStages = widget != null ? widget.optInt("growth_stages", 40) : 40;
                int goodDayPercent = widget != null ? widget.optInt("good_day_percent", 50) : 50;
                int daysPerStage = widget != null ? widget.optInt("good_days_per_stage", 1) : 1;
                int witherStart = witherRule != null ? witherRule.optInt("start_hour", 9) : 9;
                int witherEnd = witherRule != null ? witherRule.optInt("end_hour", 21) : 21;
                int witherEvery = witherRule != null ? witherRule.optInt("every_hours", 2) : 2;
                int lateHour = streakRule != null ? streakRule.optInt("late_warning_hour", 18) : 18;
                data.totalStages = totalStages;
                // Takes the freshness options, including the wither window between start_hour and
                // end_hour and its every_hours step.
                data.wither = WidgetLogic.wither(data.hour, data.total, data.done, freshLevels, witherStart, witherEnd, witherEvery);
                // A null since becomes "" in countGoodDays, so every dated day before today counts
                // toward the plain total.
                int goodDays = db != null ? countGoodDays(db, profile, rules, goodDayPercent, today, null) : 0;
                // Bonus days stored in the settings JSON.
                int bonus = settingInt(db, profile, "treeBonus");
                // Negative bonus values are ignored, so the bonus can only add days.
                goodDays += Math.max(0, bonus);
                // The higher of the plain count and the count since the current peak wins.
                int countedDays = goodDays;
                if (db != null) {
                    // Counting from the peak keeps the tree from shrinking when old good days fall
                    // out of the window. Example: peak 5 with 1 day per stage gives at least 4
                    // days.
                    int fromPeak = goodDaysFromPeak(db, profile, rules, goodDayPercent, today, daysPerStage);
                    countedDays = Math.max(countedDays, fromPeak);
                }
                // WidgetLogic.growth turns the counted days into a stage, using the stage count
                // and the days per stage.
                data.growth = WidgetLogic.growth(countedDays, totalStages, daysPerStage);
                // Never drop below the stored peak stage.
                data.growth = Math.max(data.growth, treePeak(db, profile));
                // lateHour is the streak rule's late-warning hour, passed on to the state machine.
                data.state = WidgetLogic.dayState(data.hour, data.total, data.done, data.streak, lateHour);

                org.json.JSONObject variant = widget != null ? widget.optJSONObject("variant") : null;
                int variantStart = variant != null ? variant.optInt("start_hour", 8) : 8;
                int variantStep = variant != null ? variant.optInt("step_minutes", 120) : 120;
                // The same settings row that was read for the day start, read again for the wake
                // time and the activity checks.
                org.json.JSONObject widgetSettings = db != null ? readMetaObject(db, profile, "settings") : null;
                // -1 means unknown. It stays -1 without a database.
                data.sinceDoneMinutes = -1;
                if (db != null) {
                    // The smaller of the minutes since the last completed task and the minutes
                    // since settings.lastTickAt.
                    data.sinceDoneMinutes =
                            minutesSinceTick(db, profile, widgetSettings, now, zoneOffsetOf(rules));
                }
                int graceMinutes =
                        variant != null ? variant.optInt("new_user_minutes", 240) : 240;
                // -1 when there is no database, no settings or no firstUseAt. That is how
                // new_user_minutes grace is skipped for unknown users.
                int ageMinutes = db != null
                        ? minutesSinceFirstUse(readMetaObject(db, profile, "settings"), now, zoneOffsetOf(rules))
                        : -1;
                data.variant = WidgetLogic.variant(
                        data.minutes,
                        data.sinceDoneMinutes,
                        wakeMinuteOf(widgetSettings, variantStart),
                        variantStep,
                        ageMinutes,
                        graceMinutes);
                data.imageName = WidgetLogic.imageName(data.growth, data.variant);
                // May be null when ui.json has no calendar.digits. The fill helpers receive it as
                // is.
                String[] digits = digitsOf(ui);
                org.json.JSONArray stageMessages =
                        widget != null ? widget.optJSONArray("stage_messages") : null;
                if (stageMessages != null && stageMessages.length() > 0) {
                    // The stage is clamped to the list length, then turned into an index that is
                    // never below 0. Example: growth 5 with 3 messages gives min(5,3)-1 = 2, the
                    // last message; growth 0 gives max(0,-1) = 0.
                    int stageIndex = Math.max(
                            0, Math.min(data.growth, stageMessages.length()) - 1);
                    data.stageMessage = stageMessages.optString(stageIndex, "");
                }
                // The day of the month is the seed for picking a message from the pool, so the
                // pick stays fixed through a day.
                int day = dayOfMonth(now);
                data.message = pickMessage(rules, data, digits, day);
                data.streakLabel = fill(labelOf(widget, "streak", ""), data, digits);
                // With no tasks today the no_tasks label is used as stored, without placeholder
                // filling.
                data.progressLabel = data.total == 0
                        ? labelOf(widget, "no_tasks", "")
                        : fill(labelOf(widget, "progress", ""), data, digits);
            } finally {
                if (db != null) {
                    // Closed on every path, including exceptions thrown after the database opened.
                    db.close();
                }
            }
        } catch (Exception ignored) {
            // Fall back to an empty message.
            data.message = "";
        }
        return data;
    }

    /**
     * Whether a reminder should fire now, per the reminder and streak rules.
     */
    public boolean shouldRemind(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject reminders = rules.optJSONObject("reminders");
            org.json.JSONObject streakRule = rules.optJSONObject("streak");
            int quietStart = reminders != null ? reminders.optInt("quiet_start_hour", 22) : 22;
            int quietEnd = reminders != null ? reminders.optInt("quiet_end_hour", 8) : 8;
            int lateHour = streakRule != null ? streakRule.optInt("late_warning_hour", 18) : 18;
            // Quiet hours wrap past midnight with the defaults 22 and 8; how the wrap is handled
            // is decided in WidgetLogic.
            return WidgetLogic.shouldRemind(this.hour, this.total, this.done, this.streak, lateHour, quietStart, quietEnd);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The reminder interval in milliseconds (rules.reminders.interval_hours). */
    public static long intervalMillis(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject reminders = rules.optJSONObject("reminders");
            // At least 1 hour, so a 0 or negative interval_hours cannot produce a zero or negative
            // interval.
            int hours = Math.max(1, reminders != null ? reminders.optInt("interval_hours", 2) : 2);
            // The long factors keep the product out of int overflow. Example: 3 hours gives 3 ×
            // 3,600,000 = 10,800,000 ms.
            return hours * 60L * 60L * 1000L;
        } catch (Exception ignored) {
            // Same 2-hour value as the default, used when the rules cannot be read.
            return 2L * 60L * 60L * 1000L;
        }
    }

    /** rules.reminders.<key> as an int. */
    public static int intOf(Context context, String key, int fallback) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject reminders = rules.optJSONObject("reminders");
            return reminders != null ? reminders.optInt(key, fallback) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Is study mode currently on? */
    public static boolean studyOn(Context context) {
        try {
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            // Opens its own connection and closes it in the finally block. A failure to open
            // counts as "off".
            SQLiteDatabase db = new DbHelper(context).getReadableDatabase();
            try {
                org.json.JSONObject settings = readMetaObject(db, profile, "settings");
                org.json.JSONObject study = settings != null ? settings.optJSONObject("study") : null;
                // True only when settings.study.on is the boolean true.
                return study != null && study.optBoolean("on", false);
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The next real time of rules.study.night_hour. Returns 0 when study
     *  mode is off. */
    public static long studyNightWakeMs(Context context) {
        try {
            // The extra database read in studyOn decides whether to schedule at all.
            if (!studyOn(context)) return 0;
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject study = rules.optJSONObject("study");
            int nightHour = study != null ? study.optInt("night_hour", 21) : 21;
            int offset = zoneOffsetOf(rules);
            long real = realNow(context);
            // The zone offset is added to move real time onto the wall clock, the next night_hour
            // is found there, and the offset is taken off again. Example: an offset of 210 minutes
            // shifts by 12,600,000 ms each way.
            long wallWake = WidgetLogic.nextAtHour(real + offset * 60_000L, nightHour) - offset * 60_000L;
            // realNow includes the skew, so subtracting it puts the result back on the device
            // clock used by System.currentTimeMillis.
            return wallWake - skewMs(context);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * At night_hour in study mode: the text about the study hours left and
     * done today per course, once per day; null otherwise.
     */
    public static String takeStudyNight(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject ui = readAssetJson(context, "www/config/ui.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            org.json.JSONObject study = rules.optJSONObject("study");
            if (study == null) {
                return null;
            }
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            // Opened writable because the studyNight marker is saved at the end.
            SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
            try {
                org.json.JSONObject settings = readMetaObject(db, profile, "settings");
                org.json.JSONObject studySettings = settings != null ? settings.optJSONObject("study") : null;
                if (studySettings == null || !studySettings.optBoolean("on", false)) {
                    return null;
                }
                long now = nowMs(context, readMetaObject(db, profile, "clock"), zoneOffsetOf(rules));
                // An exact hour match, so the text can only come out during that one hour.
                if (hourOf(now) != study.optInt("night_hour", 21)) {
                    return null;
                }
                String today = dayKey(now, dayStartOf(settings));
                org.json.JSONObject saved = readMetaObject(db, profile, "studyNight");
                // The marker stores only the day key, so one text per day.
                if (saved != null && today.equals(saved.optString("day", ""))) {
                    return null;
                }
                // Timers are keyed by task id. Entries named "taskId#…" are extra spans whose
                // spent values are added to the task's own.
                org.json.JSONObject timers = settings != null ? settings.optJSONObject("timers") : null;
                if (timers == null) {
                    timers = new org.json.JSONObject();
                }
                java.util.List<String> goals = new java.util.ArrayList<>();
                java.util.List<Integer> need = new java.util.ArrayList<>();
                java.util.List<Integer> done = new java.util.ArrayList<>();
                // Only today's study tasks that are not done and not in the trash.
                Cursor cursor = db.rawQuery(
                        "SELECT id, goal_id FROM tasks WHERE profile=? AND date=? AND space='study' "
                                + "AND done=0 AND in_trash=0", new String[]{profile, today});
                try {
                    while (cursor.moveToNext()) {
                        String taskId = cursor.getString(0);
                        // Tasks without a goal gather under the empty id, shown later with
                        // night_no_course.
                        String goalId = cursor.isNull(1) ? "" : cursor.getString(1);
                        org.json.JSONObject timer = timers.optJSONObject(taskId);
                        int needed = timer != null ? timer.optInt("need", 0) : 0;
                        // Tasks with no positive need add nothing and do not create a goal entry.
                        if (needed <= 0) continue;
                        long spent = timer != null ? timer.optLong("spent", 0) : 0;
                        // Every timer key is scanned for each task, so the cost grows with tasks ×
                        // timers.
                        java.util.Iterator<String> keys = timers.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // The "#" after the id keeps task "1" from matching the spans of task
                            // "12".
                            if (key.startsWith(taskId + "#")) {
                                org.json.JSONObject sub = timers.optJSONObject(key);
                                spent += sub != null ? sub.optLong("spent", 0) : 0;
                            }
                        }
                        // spent / 60, rounded, is taken off need, and the result is never below 0.
                        // Example: need 3 and spent 150 gives round(2.5) = 3, so 3 − 3 = 0 left.
                        int left = Math.max(0, needed - (int) Math.round(spent / 60.0));
                        // goals, need and done are parallel lists. The index of a goal id is the
                        // same in all three.
                        int index = goals.indexOf(goalId);
                        if (index < 0) {
                            goals.add(goalId);
                            need.add(left);
                        } else {
                            need.set(index, need.get(index) + left);
                        }
                    }
                } finally {
                    cursor.close();
                }
                // Add the hours already logged today from the study log.
                org.json.JSONObject studyLog = settings != null ? settings.optJSONObject("studyLog") : null;
                // today is read by position: characters 0–7 give the month key of studyLog and
                // characters 8–10 give the day. This assumes a zero-padded year-month-day key.
                org.json.JSONObject monthLog = studyLog != null ? studyLog.optJSONObject(today.substring(0, 7)) : null;
                // The log arrays are indexed from 0, so day 5 of the month reads index 4.
                int dayIndex = Integer.parseInt(today.substring(8, 10)) - 1;
                // Puts a 0 into done for each goal collected so far, so done lines up with goals
                // before log-only goals are added.
                for (int index = 0; index < goals.size(); index++) done.add(0);
                if (monthLog != null) {
                    java.util.Iterator<String> goalKeys = monthLog.keys();
                    while (goalKeys.hasNext()) {
                        String goalId = goalKeys.next();
                        org.json.JSONArray days = monthLog.optJSONArray(goalId);
                        // A day past the end of the array, or a missing array, gives 0 hours.
                        int hours = days != null && dayIndex < days.length() ? days.optInt(dayIndex, 0) : 0;
                        if (hours <= 0) continue;
                        int index = goals.indexOf(goalId);
                        // A course with logged hours but no open task is added with need 0, so it
                        // still appears in the text.
                        if (index < 0) {
                            goals.add(goalId);
                            need.add(0);
                            done.add(hours);
                        } else {
                            done.set(index, done.get(index) + hours);
                        }
                    }
                }
                // Null when there are neither open study tasks with a need nor logged hours today.
                if (goals.isEmpty()) {
                    return null;
                }
                String[] names = new String[goals.size()];
                int[] needs = new int[goals.size()];
                int[] doneHours = new int[goals.size()];
                String[] digits = digitsOf(ui);
                for (int index = 0; index < goals.size(); index++) {
                    // An empty goal id goes straight to night_no_course; otherwise goalName falls
                    // back to the same text when the goal has no row or no name.
                    names[index] = goals.get(index).isEmpty()
                            ? study.optString("night_no_course", "")
                            : goalName(db, profile, goals.get(index),
                            study.optString("night_no_course", ""));
                    needs[index] = need.get(index);
                    doneHours[index] = done.get(index);
                }
                String text = WidgetLogic.studyNightText(names, needs, doneHours,
                        study.optString("night_left_one", ""),
                        study.optString("night_left_more", ""),
                        study.optString("night_done", ""),
                        digits);
                // No marker is written when the text comes out empty, so a later call in the same
                // hour can try again.
                if (text == null || text.isEmpty()) {
                    return null;
                }
                // INSERT OR REPLACE keeps a single studyNight row per profile, overwriting the
                // previous day.
                db.execSQL("INSERT OR REPLACE INTO meta(profile,key,value) VALUES(?,?,?)",
                        new Object[]{profile, "studyNight", new org.json.JSONObject().put("day", today).toString()});
                return text;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The goal's name, or the fallback when the row is missing or its name is NULL.
     */
    private static String goalName(SQLiteDatabase db, String profile, String goalId, String fallback) {
        Cursor cursor = db.rawQuery(
                "SELECT name FROM goals WHERE profile=? AND id=?", new String[]{profile, goalId});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : fallback;
        } finally {
            cursor.close();
        }
    }

    // An int field of the settings JSON; 0 when missing.
    private static int settingInt(SQLiteDatabase db, String profile, String field) {
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT value FROM meta WHERE profile=? AND key='settings'", new String[]{profile});
            if (cursor != null && cursor.moveToFirst()) {
                return new org.json.JSONObject(cursor.getString(0)).optInt(field, 0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    // The stored peak growth stage (settings.treePeak).
    private static int treePeak(SQLiteDatabase db, String profile) {
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT value FROM meta WHERE profile=? AND key='settings'", new String[]{profile});
            if (cursor != null && cursor.moveToFirst()) {
                return new org.json.JSONObject(cursor.getString(0)).optInt("treePeak", 0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /** rules.reminders.<key> as a channel name. */
    public static String channelName(Context context, String key, String fallback) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject reminders = rules.optJSONObject("reminders");
            return reminders != null ? reminders.optString(key, fallback) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Goals idle past a threshold of rules.goal_idle, sorted by idle days
     *  descending. */
    private static java.util.List<Stale> staleGoals(SQLiteDatabase db, String profile, org.json.JSONObject rules, String today, String[] digits) {
        java.util.List<Stale> result = new java.util.ArrayList<>();
        org.json.JSONObject config = rules.optJSONObject("goal_idle");
        // Without a goal_idle config no goal counts as idle.
        if (config == null) {
            return result;
        }
        // A missing threshold array becomes {0}; how that is read is up to WidgetLogic.idleStep.
        int[] days = intArray(config.optJSONArray("thresholds_days"));
        org.json.JSONObject labels = config.optJSONObject("labels");
        Cursor goals;
        try {
            // A query failure gives an empty list, so no nudge is sent.
            goals = db.rawQuery("SELECT id, name, created_at FROM goals WHERE profile=?", new String[]{profile});
        } catch (Exception ignored) {
            return result;
        }
        try {
            while (goals.moveToNext()) {
                String goalId = goals.getString(0);
                String touch = lastTouch(db, profile, goalId);
                if (touch == null || touch.isEmpty()) {
                    String created = goals.getString(2);
                    // With no task history, the goal's first 10 characters of created_at are used;
                    // without those, today, which makes the idle count 0.
                    touch = created != null && created.length() >= 10 ? created.substring(0, 10) : today;
                }
                // Clamped so a touch date after today counts as 0 days, not a negative number.
                int idle = Math.max(0, daysBetween(touch, today));
                int level = WidgetLogic.idleStep(idle, days);
                if (level == 0) {
                    continue;
                }
                Stale stale = new Stale();
                stale.id = goalId;
                stale.name = goals.getString(1);
                stale.days = idle;
                stale.step = level;
                // The label is looked up under the step number as a string, e.g. step 2 uses
                // labels["2"].
                stale.sinceLabel = labels != null ? labels.optString(String.valueOf(level), "") : "";
                result.add(stale);
            }
        } finally {
            goals.close();
        }
        // Most idle first. List.sort is stable, so goals with equal days keep their query order.
        result.sort((a, b) -> Integer.compare(b.days, a.days));
        return result;
    }

    /**
     * The newest date either created or done on the goal's tasks that are not in the trash. ""
     * when there is none.
     */
    private static String lastTouch(SQLiteDatabase db, String profile, String goalId) {
        Cursor cursor = db.rawQuery(
                "SELECT MAX(MAX(COALESCE(created_date,''), COALESCE(done_date,''))) "
                        + "FROM tasks WHERE profile=? AND goal_id=? AND in_trash=0",
                new String[]{profile, goalId});
        try {
            // An aggregate over no rows gives NULL, which becomes "".
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * The idle-goal notification for the first goal that reached a new idle
     * step, or null. The step is recorded so each goal is nudged once per step.
     */
    public static String takeGoalNudge(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject ui = readAssetJson(context, "www/config/ui.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
            try {
                String[] digits = digitsOf(ui);
                long now = nowMs(context, readMetaObject(db, profile, "clock"), zoneOffsetOf(rules));
                String today = dayKey(now, dayStartOf(readMetaObject(db, profile, "settings")));
                java.util.List<Stale> stale = staleGoals(db, profile, rules, today, digits);
                if (stale.isEmpty()) {
                    return null;
                }
                // goalNudges maps a goal id to the highest step already nudged.
                org.json.JSONObject nudged = readMetaObject(db, profile, "goalNudges");
                if (nudged == null) {
                    nudged = new org.json.JSONObject();
                }
                for (Stale goal : stale) {
                    // Skips a goal already nudged at this step or higher. A goal that drops back
                    // and idles again is not nudged for steps already recorded.
                    if (nudged.optInt(goal.id, 0) >= goal.step) {
                        continue;
                    }
                    nudged.put(goal.id, goal.step);
                    // The step is saved before returning the text, so a failed display still
                    // counts as sent.
                    db.execSQL("INSERT OR REPLACE INTO meta(profile,key,value) VALUES(?,?,?)",
                            new Object[]{profile, "goalNudges", nudged.toString()});
                    org.json.JSONObject config = rules.optJSONObject("goal_idle");
                    String text = config != null ? config.optString("notification_text", "") : "";
                    // {goal} becomes the goal name and {since} the step's label. With no
                    // notification_text the result is "".
                    return text.replace("{goal}", goal.name).replace("{since}", goal.sinceLabel);
                }
                return null;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * One idle goal: the id and name from the goals table, the idle days, the step reached and the
     * label for that step.
     */
    private static final class Stale {
        String id = "";
        String name = "";
        String sinceLabel = "";
        int days;
        int step;
    }

    /**
     * Wrapper used by staleGoals; the two date keys are compared in WidgetLogic.
     */
    private static int daysBetween(String earlier, String later) {
        return WidgetLogic.daysBetween(earlier, later);
    }

    /**
     * The real time of the next tree image change, from rules.widget.variant,
     * the wake time and the last activity. 0 means there is no due time.
     */
    public static long nextVariantChangeMs(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            org.json.JSONObject widget = rules.optJSONObject("widget");
            org.json.JSONObject variant = widget != null ? widget.optJSONObject("variant") : null;
            int startHour = variant != null ? variant.optInt("start_hour", 8) : 8;
            int step = variant != null ? variant.optInt("step_minutes", 120) : 120;
            SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
            try {
                long now = nowMs(context, readMetaObject(db, profile, "clock"), zoneOffsetOf(rules));
                int nowMin = minutesOf(now);
                org.json.JSONObject settings = readMetaObject(db, profile, "settings");
                int sinceDone = minutesSinceTick(db, profile, settings, now, zoneOffsetOf(rules));
                int graceMinutes = variant != null ? variant.optInt("new_user_minutes", 240) : 240;
                int ageMinutes = minutesSinceFirstUse(settings, now, zoneOffsetOf(rules));
                // nextMin is on the same minute-of-day scale as nowMin. A negative value means
                // nothing is due.
                int nextMin = WidgetLogic.nextVariantChange(
                        nowMin, sinceDone, wakeMinuteOf(settings, startHour),
                        step, ageMinutes, graceMinutes);
                if (nextMin < 0) {
                    return 0;
                }
                long base = System.currentTimeMillis();
                // Only the difference is used, added to the device clock, so the result is already
                // device time with no skew to remove. Example: nowMin 600 and nextMin 720 give
                // base + 7,200,000 ms.
                return base + (nextMin - nowMin) * 60_000L;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The stage message (rules.widget.stage_messages[new - 1]) when the tree's
     * growth stage rose above the last seen stage, or null. The seen stage is
     * stored whenever it changes.
     */
    public static String takeGrowthNotice(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            org.json.JSONObject widget = rules.optJSONObject("widget");
            if (widget == null) {
                return null;
            }
            // load() opens and closes its own connection before this method opens a writable one.
            int growth = load(context).growth;
            if (growth <= 0) {
                return null;
            }
            SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
            try {
                org.json.JSONObject stage = readMetaObject(db, profile, "treeStage");
                if (stage == null) {
                    stage = new org.json.JSONObject();
                }
                // -1 when no stage was ever stored. The first call then saves the stage without a
                // notice, so installing never raises one.
                int seen = stage.optInt("stage", -1);
                String notice = null;
                // Only a rise produces a notice; a drop only updates the stored stage.
                if (seen >= 0 && growth > seen) {
                    org.json.JSONArray messages = widget.optJSONArray("stage_messages");
                    if (messages != null && messages.length() > 0) {
                        // The same clamp as in load(). Example: growth 12 with 10 messages shows
                        // the 10th message.
                        int index = Math.max(0, Math.min(growth, messages.length()) - 1);
                        notice = messages.optString(index, "");
                        if (notice.isEmpty()) {
                            notice = null;
                        }
                    }
                }
                // Written only on change, to avoid a write on every call.
                if (seen != growth) {
                    stage.put("stage", growth);
                    db.execSQL("INSERT OR REPLACE INTO meta(profile,key,value) VALUES(?,?,?)",
                            new Object[]{profile, "treeStage", stage.toString()});
                }
                return notice;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    // Records the time the app was opened.
    public static void noteOpen(Context context) {
        try {
            context.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("open_ms", realNow(context)).apply();
        } catch (Exception ignored) {
        }
    }

    /** The latest of the last app open (noteOpen) and the newest task
     *  completion or creation. */
    static long lastActivityMs(Context context, SQLiteDatabase db, String profile) {
        long latest = 0;
        try {
            latest = context.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE)
                    .getLong("open_ms", 0);
        } catch (Exception ignored) {
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT MAX(completed_at), MAX(created_at) FROM tasks WHERE profile=? AND in_trash=0",
                    new String[]{profile});
            if (cursor.moveToFirst()) {
                // Column 0 is completed_at and column 1 is created_at. Each is parsed only when
                // the aggregate found a value.
                for (int i = 0; i < 2; i++) {
                    if (!cursor.isNull(i)) {
                        latest = Math.max(latest, isoToMs(cursor.getString(i)));
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latest;
    }

    /** A dry-tree line when the tree variant calls for one, at most once per
     *  notice_every_minutes; null otherwise. */
    public static String takeDryNotice(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            org.json.JSONObject widget = rules.optJSONObject("widget");
            if (widget == null) {
                return null;
            }
            org.json.JSONObject variant = widget.optJSONObject("variant");
            int startHour = variant != null ? variant.optInt("start_hour", 8) : 8;
            int step = variant != null ? variant.optInt("step_minutes", 120) : 120;
            int every = variant != null ? variant.optInt("notice_every_minutes", 120) : 120;
            int offset = zoneOffsetOf(rules);
            SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
            try {
                long now = nowMs(context, readMetaObject(db, profile, "clock"), offset);
                // Taking off the zone shift puts the wall time on the real-time scale of open_ms,
                // the task timestamps and saidMs.
                long nowRealMs = now - offset * 60_000L;
                int nowMinute = minutesOf(now);
                org.json.JSONObject settings = readMetaObject(db, profile, "settings");
                int sinceDone = minutesSinceTick(db, profile, settings, now, offset);
                int graceMinutes = variant != null ? variant.optInt("new_user_minutes", 240) : 240;
                int ageMinutes = minutesSinceFirstUse(settings, now, offset);
                String variantName = WidgetLogic.variant(
                        nowMinute, sinceDone, wakeMinuteOf(settings, startHour),
                        step, ageMinutes, graceMinutes);
                long lastActivity = lastActivityMs(context, db, profile);
                org.json.JSONObject notice = readMetaObject(db, profile, "treeNotice");
                if (notice == null) {
                    notice = new org.json.JSONObject();
                }
                long saidMs = notice.optLong("saidMs", 0);
                // -1 when no activity is known at all; otherwise whole minutes, never negative.
                long idleMinutes = lastActivity > 0
                        ? Math.max(0, (nowRealMs - lastActivity) / 60_000L) : -1;
                // -1 when no notice was ever sent.
                long sinceSaid = saidMs > 0
                        ? Math.max(0, (nowRealMs - saidMs) / 60_000L) : -1;
                org.json.JSONObject reminders = rules.optJSONObject("reminders");
                boolean quiet = WidgetLogic.isQuiet(
                        WidgetLogic.hourOf(now),
                        reminders != null ? reminders.optInt("quiet_start_hour", 22) : 22,
                        reminders != null ? reminders.optInt("quiet_end_hour", 8) : 8);
                if (!WidgetLogic.treeNoticeDue(variantName, idleMinutes, sinceSaid, every, quiet)) {
                    return null;
                }
                // Lines come from the dry_messages group matching the growth
                // stage, rotated through a bag per variant and stage.
                WidgetData data = load(context);
                org.json.JSONObject group = dryGroup(widget, data.growth);
                org.json.JSONArray bag = group != null ? group.optJSONArray(variantName) : null;
                // The bag key joins the variant and the stage, e.g. variant "a" at stage 3 gives
                // "a3", so each pair rotates on its own.
                String line = pickFromBag(notice, variantName + data.growth, bag);
                // pickFromBag has already shrunk the bag inside notice. Saving the row keeps that
                // shrink together with the new saidMs.
                if (line != null) {
                    notice.put("saidMs", nowRealMs);
                    db.execSQL("INSERT OR REPLACE INTO meta(profile,key,value) VALUES(?,?,?)",
                            new Object[]{profile, "treeNotice", notice.toString()});
                    return line;
                }
                return null;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The streak-at-risk notification text, at most once per day; null
     *  otherwise. */
    public static String takeStreakNotice(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject ui = readAssetJson(context, "www/config/ui.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            org.json.JSONObject streak = rules.optJSONObject("streak");
            org.json.JSONObject notice = streak != null ? streak.optJSONObject("risk_notice") : null;
            org.json.JSONArray messages = notice != null ? notice.optJSONArray("messages") : null;
            if (notice == null || !notice.optBoolean("enabled", false)
                    || messages == null || messages.length() == 0) {
                return null;
            }
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            int offset = zoneOffsetOf(rules);
            SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
            try {
                long now = nowMs(context, readMetaObject(db, profile, "clock"), offset);
                String today = dayKey(now, dayStartOf(readMetaObject(db, profile, "settings")));
                org.json.JSONObject streakState = readMetaObject(db, profile, "streak");
                int count = streakState != null ? streakState.optInt("count", 0) : 0;
                org.json.JSONObject saved = readMetaObject(db, profile, "streakNotice");
                // The streakNotice row stores only the day key, so it is matched against today's
                // key.
                boolean sentToday = saved != null && today.equals(saved.optString("day", ""));
                org.json.JSONObject reminders = rules.optJSONObject("reminders");
                boolean quiet = WidgetLogic.isQuiet(
                        WidgetLogic.hourOf(now),
                        reminders != null ? reminders.optInt("quiet_start_hour", 22) : 22,
                        reminders != null ? reminders.optInt("quiet_end_hour", 8) : 8);
                // True only when today has both a task created and a task done.
                boolean counted = dayCounted(db, profile, today);
                if (!WidgetLogic.streakNoticeDue(
                        WidgetLogic.hourOf(now), notice.optInt("hour", 21),
                        count, counted, sentToday, quiet)) {
                    return null;
                }
                String template = messages.optString(
                        WidgetLogic.messageIndex((int) Math.floorDiv(now, 86_400_000L),
                                messages.length()), "");
                if (template.isEmpty()) {
                    return null;
                }
                String[] digits = digitsOf(ui);
                // Only the streak placeholder carries data; done and total are passed as 0.
                String text = WidgetLogic.fillMessage(template, count, 0, 0, digits);
                // Remember the day so the notice goes out once.
                db.execSQL("INSERT OR REPLACE INTO meta(profile,key,value) VALUES(?,?,?)",
                        new Object[]{profile, "streakNotice",
                                new org.json.JSONObject().put("day", today).toString()});
                return text;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Whether the day has both a task created on it and a task done on it. */
    static boolean dayCounted(SQLiteDatabase db, String profile, String today) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT (SELECT COUNT(*) FROM tasks WHERE profile=? AND in_trash=0 "
                            + "AND created_date=?), (SELECT COUNT(*) FROM tasks WHERE profile=? "
                            + "AND in_trash=0 AND done=1 AND done_date=?)",
                    new String[]{profile, today, profile, today});
            // A day counts only when both subquery counts are positive.
            return cursor.moveToFirst()
                    && cursor.getInt(0) > 0 && cursor.getInt(1) > 0;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The real time of the next streak-at-risk reminder; 0 when disabled. */
    public static long streakNoticeWakeMs(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject streak = rules.optJSONObject("streak");
            org.json.JSONObject notice = streak != null ? streak.optJSONObject("risk_notice") : null;
            if (notice == null || !notice.optBoolean("enabled", false)) {
                return 0;
            }
            int offset = zoneOffsetOf(rules);
            long real = realNow(context);
            long wallWake = WidgetLogic.nextAtHour(real + offset * 60_000L, notice.optInt("hour", 21))
                    - offset * 60_000L;
            return wallWake - skewMs(context);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** The real time the next dry-tree notice may be due, counted from the
     *  last activity and the last notice. 0 when there is none. */
    public static long treeNoticeWakeMs(Context context) {
        try {
            org.json.JSONObject rules = readAssetJson(context, "www/config/rules.json");
            org.json.JSONObject app = readAssetJson(context, "www/config/app.json");
            String profile = PROFILE_DEFAULT;
            if (app.optJSONObject("profiles") != null) {
                profile = app.optJSONObject("profiles").optString("default", PROFILE_DEFAULT);
            }
            org.json.JSONObject widget = rules.optJSONObject("widget");
            org.json.JSONObject variant = widget != null ? widget.optJSONObject("variant") : null;
            int minutes = variant != null ? variant.optInt("notice_every_minutes", 120) : 120;
            // Read-only here, since nothing is written.
            SQLiteDatabase db = new DbHelper(context).getReadableDatabase();
            try {
                org.json.JSONObject notice = readMetaObject(db, profile, "treeNotice");
                long saidMs = notice != null ? notice.optLong("saidMs", 0) : 0;
                long wake = WidgetLogic.treeNoticeWake(
                        realNow(context), lastActivityMs(context, db, profile), saidMs, minutes);
                // A skewed real time is turned back into device time; 0 stays 0.
                return wake > 0 ? wake - skewMs(context) : 0;
            } finally {
                db.close();
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** The first dry_messages group whose from..to range holds the growth
     *  stage, or null. */
    private static org.json.JSONObject dryGroup(org.json.JSONObject widget, int growth) {
        org.json.JSONObject config = widget.optJSONObject("dry_messages");
        org.json.JSONArray groups = config != null ? config.optJSONArray("groups") : null;
        if (groups == null) {
            return null;
        }
        for (int i = 0; i < groups.length(); i++) {
            org.json.JSONObject group = groups.optJSONObject(i);
            if (group != null && growth >= group.optInt("from", 0) && growth <= group.optInt("to", 0)) {
                return group;
            }
        }
        return null;
    }

    /** Picks a random line through the bag stored under bagKey in notice.bags;
     *  the bag is refilled when empty, so no line repeats before all were used. */
    private static String pickFromBag(org.json.JSONObject notice, String bagKey, org.json.JSONArray lines) {
        try {
            if (lines == null || lines.length() == 0) {
                return null;
            }
            org.json.JSONObject bags = notice.optJSONObject("bags");
            if (bags == null) {
                bags = new org.json.JSONObject();
                notice.put("bags", bags);
            }
            org.json.JSONArray bag = bags.optJSONArray(bagKey);
            // Refill example: 3 lines give the bag [0, 1, 2].
            if (bag == null || bag.length() == 0) {
                bag = new org.json.JSONArray();
                for (int i = 0; i < lines.length(); i++) {
                    bag.put(i);
                }
                bags.put(bagKey, bag);
            }
            // Math.random is in [0, 1), so the slot is normally in range. The check below guards
            // the edge anyway.
            int slot = (int) Math.floor(Math.random() * bag.length());
            if (slot < 0 || slot >= bag.length()) {
                slot = 0;
            }
            int picked = bag.optInt(slot, 0);
            // Example: bag [0, 1, 2] with slot 1 picks index 1 and stores [0, 2].
            org.json.JSONArray rest = new org.json.JSONArray();
            for (int i = 0; i < bag.length(); i++) {
                if (i != slot) {
                    rest.put(bag.optInt(i, 0));
                }
            }
            bags.put(bagKey, rest);
            // The bag holds indices into lines, not the lines themselves.
            return lines.optString(picked, null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps only the reminders.messages entries whose state equals data.state. The day of the
     * month then chooses among them through WidgetLogic.messageIndex.
     */
    private static String pickMessage(org.json.JSONObject rules, WidgetData data, String[] digits, int day) {
        org.json.JSONObject reminders = rules.optJSONObject("reminders");
        org.json.JSONArray messages = reminders != null ? reminders.optJSONArray("messages") : null;
        if (messages == null) {
            return "";
        }
        java.util.List<String> pool = new java.util.ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            org.json.JSONObject item = messages.optJSONObject(i);
            // An entry without a state reads as "", so it matches only an empty day state.
            if (item != null && data.state.equals(item.optString("state"))) {
                pool.add(item.optString("text", ""));
            }
        }
        if (pool.isEmpty()) {
            return "";
        }
        return fill(pool.get(WidgetLogic.messageIndex(day, pool.size())), data, digits);
    }

    /** Fills the streak, done and total placeholders of a message. */
    private static String fill(String message, WidgetData data, String[] digits) {
        return WidgetLogic.fillMessage(message, data.streak, data.done, data.total, digits);
    }

    /**
     * Reads rules.widget.labels[key]; a missing widget or labels object gives the fallback.
     */
    private static String labelOf(org.json.JSONObject widget, String key, String fallback) {
        org.json.JSONObject labels = widget != null ? widget.optJSONObject("labels") : null;
        return labels != null ? labels.optString(key, fallback) : fallback;
    }

    /**
     * Null when ui.json has no calendar.digits. A non-string entry falls back to its own index as
     * text, so entry 3 becomes "3".
     */
    static String[] digitsOf(org.json.JSONObject ui) {
        org.json.JSONObject calendar = ui.optJSONObject("calendar");
        org.json.JSONArray array = calendar != null ? calendar.optJSONArray("digits") : null;
        if (array == null) {
            return null;
        }
        String[] digits = new String[array.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = array.optString(i, String.valueOf(i));
        }
        return digits;
    }

    static String persian(String value, String[] digits) {
        return WidgetLogic.persian(value, digits);
    }

    /** Converts digits with the table from ui.json. */
    static String persianOf(Context context, String value) {
        try {
            org.json.JSONObject ui = readAssetJson(context, "www/config/ui.json");
            return WidgetLogic.persian(value, digitsOf(ui));
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Null becomes the one-element array {0}, not an empty one. Non-numeric entries read as 0.
     */
    private static int[] intArray(org.json.JSONArray array) {
        if (array == null) {
            return new int[]{0};
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optInt(i, 0);
        }
        return result;
    }

    /**
     * Priority weights from rules.priorities. Returns an empty map when
     * weighted progress is off — every task then counts with weight 1.
     */
    static java.util.Map<String, Integer> weightsOf(org.json.JSONObject rules) {
        java.util.Map<String, Integer> weights = new java.util.HashMap<>();
        if (rules == null) {
            return weights;
        }
        org.json.JSONObject dayRule = rules.optJSONObject("day");
        boolean weighted = dayRule == null || dayRule.optBoolean("weighted_progress", true);
        org.json.JSONArray priorities = rules.optJSONArray("priorities");
        if (!weighted || priorities == null) {
            return weights;
        }
        for (int i = 0; i < priorities.length(); i++) {
            org.json.JSONObject priority = priorities.optJSONObject(i);
            if (priority != null) {
                weights.put(priority.optString("id", ""), Math.max(1, priority.optInt("weight", 1)));
            }
        }
        return weights;
    }

    /**
     * Good days counted from the current peak stage: the days the stages
     * below the peak took, plus the good days since the peak was reached.
     */
    static int goodDaysFromPeak(SQLiteDatabase db, String profile, org.json.JSONObject rules, int percent, String today, int daysPerStage) {
        org.json.JSONObject settings = readMetaObject(db, profile, "settings");
        if (settings == null) {
            return 0;
        }
        int peak = settings.optInt("treePeak", 0);
        org.json.JSONObject birth = settings.optJSONObject("treeAt");
        String from = birth != null ? birth.optString(String.valueOf(peak), "") : "";
        // A peak of 1 or lower, or no recorded start for the peak, gives 0, so load() keeps the
        // plain count.
        if (peak <= 1 || from.isEmpty()) {
            return 0;
        }
        // The stages below the peak are credited as full. Example: peak 4 with 2 days per stage
        // gives 6, plus the good days from the peak date on.
        int floor = (peak - 1) * Math.max(1, daysPerStage);
        return floor + countGoodDays(db, profile, rules, percent, today, from);
    }

    /**
     * Counts the days before today (and from since on) whose weighted done
     * percentage exceeds percent (see [weightsOf]).
     */
    private static int countGoodDays(SQLiteDatabase db, String profile, org.json.JSONObject rules, int percent, String today, String since) {
        java.util.Map<String, Integer> weights = weightsOf(rules);
        // Builds a SQL expression like CASE priority WHEN 'id' THEN 3 … ELSE 1 END, or the
        // constant 1 when there are no weights.
        StringBuilder weight = new StringBuilder(weights.isEmpty() ? "1" : "CASE priority");
        for (java.util.Map.Entry<String, Integer> entry : weights.entrySet()) {
            // Single quotes are removed from each id before it goes into the SQL string literal.
            weight.append(" WHEN '").append(entry.getKey().replace("'", "")).append("' THEN ").append(entry.getValue());
        }
        if (!weights.isEmpty()) {
            weight.append(" ELSE 1 END");
        }
        // Each task counts by its weight; tasks done on or before their date
        // also count in the numerator.
        String sql = "SELECT date, SUM(" + weight + ") AS total, "
                + "SUM(CASE WHEN done=1 AND (done_date IS NULL OR done_date='' OR done_date<=date) "
                + "THEN (" + weight + ") ELSE 0 END) AS finished "
                + "FROM tasks WHERE profile=? AND in_trash=0 AND date IS NOT NULL "
                + "AND date<>'' AND date<? AND date>=? GROUP BY date";
        Cursor cursor = null;
        try {
            // A null since becomes "", which every nonempty date passes. A null today becomes "",
            // which no date is below, so the count is 0.
            cursor = db.rawQuery(sql, new String[]{profile, today == null ? "" : today, since == null ? "" : since});
            int days = 0;
            while (cursor.moveToNext()) {
                double total = cursor.getDouble(1);
                double finished = cursor.getDouble(2);
                // Strictly greater. Example: finished 2 of total 4 is 50%, which with percent 50
                // is not a good day; 3 of 4 is 75%, which is.
                if (total > 0 && finished * 100.0 / total > percent) {
                    days += 1;
                }
            }
            return days;
        } catch (Exception ignored) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns {total, done} for today's key, excluding trash. On no rows or on error it returns
     * {0, 0}.
     */
    private static int[] countTasks(SQLiteDatabase db, String profile, String today) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(*), SUM(CASE WHEN done=1 THEN 1 ELSE 0 END) FROM tasks "
                            + "WHERE profile=? AND in_trash=0 AND date=?",
                    new String[]{profile, today});
            if (cursor.moveToFirst()) {
                // SUM over no rows is NULL, so done is read as 0 then.
                return new int[]{cursor.getInt(0), cursor.isNull(1) ? 0 : cursor.getInt(1)};
            }
        } catch (Exception ignored) {
            return new int[]{0, 0};
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new int[]{0, 0};
    }

    /**
     * The raw value of a meta row, or null when the row is missing or the query fails.
     */
    private static String readMeta(SQLiteDatabase db, String profile, String key) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT value FROM meta WHERE profile=? AND key=?", new String[]{profile, key});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A missing row, an empty value, the literal text "null" and JSON that will not parse all
     * become null. Callers can therefore treat them alike.
     */
    static org.json.JSONObject readMetaObject(SQLiteDatabase db, String profile, String key) {
        try {
            String value = readMeta(db, profile, key);
            if (value == null || value.isEmpty() || "null".equals(value)) {
                return null;
            }
            return new org.json.JSONObject(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int readMetaInt(SQLiteDatabase db, String profile, String key) {
        try {
            String value = readMeta(db, profile, key);
            if (value == null) {
                return 0;
            }
            // Parsed as a double and cut to int. Example: "3.9" gives 3.
            return (int) Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The widget's current wall time: from the saved clock base (baseMs and
     * setPerf) when there is one, otherwise from the real time, shifted by
     * the zone offset.
     */
    static long nowMs(Context context, org.json.JSONObject clock, int offset) {
        boolean hasBase = clock != null && clock.has("baseMs") && !clock.isNull("baseMs");
        long real = realNow(context);
        return WidgetLogic.clockMs(
                hasBase,
                hasBase ? clock.optLong("baseMs", 0) : 0,
                hasBase ? clock.optLong("setPerf", real) : real,
                real,
                offset);
    }

    // The stored clock correction in milliseconds.
    static long skewMs(Context context) {
        try {
            return context.getSharedPreferences(CLOCK_PREFS, Context.MODE_PRIVATE)
                    .getLong("skew_ms", 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Errors are ignored.
     */
    static void setSkew(Context context, long skewMs) {
        try {
            context.getSharedPreferences(CLOCK_PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("skew_ms", skewMs).apply();
        } catch (Exception ignored) {
        }
    }

    static long realNow(Context context) {
        // The device clock plus the stored skew; a null context gets no skew.
        return System.currentTimeMillis() + (context != null ? skewMs(context) : 0);
    }

    static int zoneOffsetOf(org.json.JSONObject rules) {
        org.json.JSONObject day = rules != null ? rules.optJSONObject("day") : null;
        // 210 minutes is used when rules.day.utc_offset_minutes is missing.
        return day != null ? day.optInt("utc_offset_minutes", 210) : 210;
    }

    /**
     * wakeHour may be stored as a number or a numeric string. Anything else, including an empty or
     * non-numeric string, is -1. Null settings gives a day start of 0.
     */
    static int dayStartOf(org.json.JSONObject settings) {
        if (settings == null) {
            return 0;
        }
        Object rawWake = settings.opt("wakeHour");
        int wakeHour;
        if (rawWake instanceof Number) {
            wakeHour = ((Number) rawWake).intValue();
        } else if (rawWake instanceof String && !((String) rawWake).isEmpty()) {
            try {
                wakeHour = Integer.parseInt((String) rawWake);
            } catch (NumberFormatException ignored) {
                wakeHour = -1;
            }
        } else {
            wakeHour = -1;
        }
        // WidgetLogic.dayStartMinutes combines dayStart with the wake hour and minute into minutes
        // after midnight.
        return WidgetLogic.dayStartMinutes(settings.optInt("dayStart", 0), wakeHour, settings.optInt("wakeMin", 0));
    }

    static String dayKey(long epochMs, int dayStartMinutes) {
        return WidgetLogic.dayKeyAt(epochMs, dayStartMinutes);
    }

    static String dateKey(long epochMs) {
        return WidgetLogic.dateKey(epochMs);
    }

    static int minutesOf(long epochMs) {
        return WidgetLogic.minutesOf(epochMs);
    }

    /**
     * -1 when the settings, firstUseAt or a positive parsed time is missing.
     */
    static int minutesSinceFirstUse(org.json.JSONObject settings, long epochMs, int offMin) {
        if (settings == null) {
            return -1;
        }
        String iso = settings.optString("firstUseAt", "");
        if (iso.isEmpty()) {
            return -1;
        }
        long first = isoToMs(iso);
        if (first <= 0) {
            return -1;
        }
        // The offset moves the real firstUseAt onto the same wall scale as epochMs. Example: 90
        // minutes of difference gives 90.
        long minutes = (epochMs - (first + offMin * 60_000L)) / 60_000L;
        // Clamped to 0 … Integer.MAX_VALUE, so a clock set back gives 0 and very old values cannot
        // overflow the int cast.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, minutes));
    }

    /** The saved wake time in minutes; fallbackHour is used when there is
     *  no saved wake hour. */
    static int wakeMinuteOf(org.json.JSONObject settings, int fallbackHour) {
        int hour = -1;
        int minute = 0;
        if (settings != null) {
            // Read the same way as in dayStartOf; a missing or unparseable hour stays -1 so
            // WidgetLogic.wakeMinute can use fallbackHour.
            Object raw = settings.opt("wakeHour");
            if (raw instanceof Number) {
                hour = ((Number) raw).intValue();
            } else if (raw instanceof String && !((String) raw).isEmpty()) {
                try {
                    hour = Integer.parseInt((String) raw);
                } catch (NumberFormatException ignored) {
                    hour = -1;
                }
            }
            minute = settings.optInt("wakeMin", 0);
        }
        return WidgetLogic.wakeMinute(hour, minute, fallbackHour);
    }

    /**
     * Minutes since the last activity: the smaller of the minutes since the
     * latest completed task ([minutesSinceDone]) and the minutes since
     * settings.lastTickAt; -1 when neither is known.
     */
    static int minutesSinceTick(SQLiteDatabase db, String profile, org.json.JSONObject settings, long epochMs, int offMin) {
        int fromTask = minutesSinceDone(db, profile, epochMs, offMin);
        String iso = settings != null ? settings.optString("lastTickAt", "") : "";
        long base = iso.isEmpty() ? 0 : isoToMs(iso);
        // Same offset shift and clamp as minutesSinceFirstUse; -1 when lastTickAt is missing or
        // does not parse.
        int fromTick = base > 0
                ? (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                (epochMs - (base + offMin * 60_000L)) / 60_000L))
                : -1;
        if (fromTask < 0) {
            return fromTick;
        }
        if (fromTick < 0) {
            return fromTask;
        }
        // The more recent event wins. Example: 30 minutes since a task and 10 since a tick gives
        // 10.
        return Math.min(fromTask, fromTick);
    }

    /** Minutes since the latest completed_at, or -1 when there is none. */
    static int minutesSinceDone(SQLiteDatabase db, String profile, long epochMs, int offMin) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT completed_at FROM tasks WHERE profile=? AND in_trash=0 AND done=1 "
                            + "AND completed_at IS NOT NULL ORDER BY completed_at DESC LIMIT 1",
                    new String[]{profile});
            if (cursor.moveToFirst()) {
                long latest = isoToMs(cursor.getString(0));
                // An unparseable timestamp gives -1, as if nothing were done.
                if (latest <= 0) {
                    return -1;
                }
                long minutes = (epochMs - (latest + offMin * 60_000L)) / 60_000L;
                return (int) Math.max(0, Math.min(Integer.MAX_VALUE, minutes));
            }
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    static long isoToMs(String iso) {
        return WidgetLogic.isoToMs(iso);
    }

    static int hourOf(long epochMs) {
        return WidgetLogic.hourOf(epochMs);
    }

    static int dayOfMonth(long epochMs) {
        return WidgetLogic.dayOfMonth(epochMs);
    }

    /**
     * Throws when the asset is missing or the text is not a JSON object; each caller catches this
     * and uses its own fallback.
     */
    static org.json.JSONObject readAssetJson(Context context, String path) throws Exception {
        java.io.InputStream input = context.getAssets().open(path);
        try {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads until read() returns -1 at the end, in 8 KB chunks, then decodes the whole
            // byte stream as UTF-8 at once.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return new org.json.JSONObject(output.toString("UTF-8"));
        } finally {
            input.close();
        }
    }
}
