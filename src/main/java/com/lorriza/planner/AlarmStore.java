/*
 * Persists one JSON record per scheduled alarm in a private SharedPreferences file, keyed by kind
 * and id, so alarms can be scheduled again later. put merges kind, id and when into the caller's
 * metadata; remove and removeKind delete one record or every record of a kind; all reads every
 * record back. restoreAll walks those records, deletes the ones whose time has passed, and hands
 * the rest to TaskAlarms, CycleNotes or CupNotes by kind, counting the ones that armed. Every
 * exception is swallowed, so callers get no error signal.
 */
package com.lorriza.planner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AlarmStore {
    public static final String KIND_TASK = "task";
    public static final String KIND_CYCLE = "cycle";
    public static final String KIND_CUP = "cup";
    private static final String FILE = "lorriza.alarms";

    private AlarmStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String keyOf(String kind, String id) {
        // A key looks like "cup:3". A later put with the same kind and id overwrites the earlier
        // record.
        return kind + ":" + id;
    }

    public static void put(Context context, String kind, String id, long when, JSONObject meta) {
        try {
            // A meta object passed in is modified in place. Its own kind, id or when fields are
            // overwritten.
            JSONObject built = meta == null ? new JSONObject() : meta;
            built.put("kind", kind);
            built.put("id", id);
            built.put("when", when);
            // apply writes to disk in the background, but later reads in this process see the new
            // value at once.
            prefs(context).edit().putString(keyOf(kind, id), built.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static void remove(Context context, String kind, String id) {
        try {
            prefs(context).edit().remove(keyOf(kind, id)).apply();
        } catch (Exception ignored) {
        }
    }

    public static void removeKind(Context context, String kind) {
        try {
            SharedPreferences.Editor editor = prefs(context).edit();
            // Matching keys are collected into one editor, so they are removed in a single apply.
            // The trailing colon keeps a kind from matching keys of a longer kind that shares its
            // prefix.
            for (String key : prefs(context).getAll().keySet()) {
                if (key.startsWith(kind + ":")) {
                    editor.remove(key);
                }
            }
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static List<JSONObject> all(Context context) {
        List<JSONObject> result = new ArrayList<>();
        try {
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                Object raw = entry.getValue();
                // Values that are not strings are skipped and left in the file.
                if (!(raw instanceof String)) {
                    continue;
                }
                try {
                    result.add(new JSONObject((String) raw));
                } catch (Exception e) {
                    // A string that does not parse as JSON is deleted, so it is not tried again on
                    // every read.
                    prefs(context).edit().remove(entry.getKey()).apply();
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static int restoreAll(Context context) {
        // now is read once, so every entry is judged against the same instant.
        long now = System.currentTimeMillis();
        int restored = 0;
        for (JSONObject entry : all(context)) {
            String kind = entry.optString("kind", "");
            String id = entry.optString("id", "");
            long when = entry.optLong("when", 0);
            // A record with no when field defaults to 0 and is always dropped as past.
            if (AlarmLogic.isPast(when, now)) {
                remove(context, kind, id);
            } else {
                boolean armed;
                // Task records fall back to SNOOZE_DEFAULT and COUNT_DEFAULT when snooze or count
                // was not stored.
                if (KIND_TASK.equals(kind)) {
                    armed = TaskAlarms.rearm(context, id, when,
                            entry.optString("title", ""),
                            entry.optInt("hour", 0),
                            entry.optInt("minute", 0),
                            entry.optInt("snooze", AlarmLogic.SNOOZE_DEFAULT),
                            entry.optInt("count", AlarmLogic.COUNT_DEFAULT));
                } else if (KIND_CYCLE.equals(kind)) {
                    armed = CycleNotes.rearm(context, id, when,
                            entry.optString("title", ""),
                            entry.optString("body", ""));
                } else if (KIND_CUP.equals(kind)) {
                    armed = CupNotes.rearm(context, id, when,
                            entry.optString("title", ""),
                            entry.optString("body", ""));
                } else {
                    // Records of an unknown kind stay in the store but are not counted.
                    armed = false;
                }
                if (armed) {
                    restored++;
                }
            }
        }
        // The result counts only the entries whose rearm returned true. Dropped, failed and
        // unknown entries are not counted.
        return restored;
    }
}
