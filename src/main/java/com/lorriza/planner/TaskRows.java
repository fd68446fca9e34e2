/*
 * Reads and updates today's tasks for the configured profile, ignoring rows in the trash. progress
 * and weightedPercent summarise today's rows, today builds the display list that next also uses,
 * and complete marks one row done. Each call opens and closes its own database in finally, and
 * failures turn into empty, zero or false results. Profile, day key, sort keys, timers and
 * priority ranks come from asset JSON and the stored settings and clock.
 */
package com.lorriza.planner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskRows {

  /**
   * completedAt is the stored completion stamp, or empty when there is none.
   */
  public static class Row extends TaskOrder.Row {
    public boolean done;
    public String completedAt = "";
  }

  /**
   * Returns {total, done}, e.g. five rows with two done give {5, 2}; SUM is NULL when no row
   * matches, hence the isNull check.
   */
  public static int[] progress(Context ctx) {
    SQLiteDatabase db = null;
    Cursor c = null;
    try {
      db = new DbHelper(ctx).getReadableDatabase();
      String today = todayKey(ctx, db);
      c = db.rawQuery(
          "SELECT COUNT(*), SUM(CASE WHEN done=1 THEN 1 ELSE 0 END) FROM tasks WHERE profile=? AND in_trash=0 AND date=?",
          new String[]{ profileOf(ctx), today });
      if (c.moveToFirst()) return new int[]{ c.getInt(0), c.isNull(1) ? 0 : c.getInt(1) };
      return new int[]{ 0, 0 };
    } catch (Exception e) {
      return new int[]{ 0, 0 };
    } finally {
      close(c, db);
    }
  }

  public static int weightedPercent(Context ctx) {
    SQLiteDatabase db = null;
    Cursor c = null;
    try {
      db = new DbHelper(ctx).getReadableDatabase();
      String today = todayKey(ctx, db);
      c = db.rawQuery(
          "SELECT priority, done FROM tasks WHERE profile=? AND in_trash=0 AND date=?",
          new String[]{ profileOf(ctx), today });
      // These are index-aligned lists with one entry per row, and a NULL priority is read as
      // empty.
      List<String> priorities = new ArrayList<String>();
      List<Boolean> doneFlags = new ArrayList<Boolean>();
      while (c.moveToNext()) {
        priorities.add(c.isNull(0) ? "" : c.getString(0));
        doneFlags.add(c.getInt(1) == 1);
      }
      return TaskOrder.weightedPercent(priorities, doneFlags, weights(ctx));
    } catch (Exception e) {
      return 0;
    } finally {
      close(c, db);
    }
  }

  public static List<Row> today(Context ctx) {
    SQLiteDatabase db = null;
    Cursor c = null;
    // Only open rows are sorted; on failure the open rows read so far are returned, without the
    // done rows.
    List<Row> open = new ArrayList<Row>();
    List<Row> doneList = new ArrayList<Row>();
    try {
      db = new DbHelper(ctx).getReadableDatabase();
      String profile = profileOf(ctx);
      String today = todayKey(ctx, db);
      c = db.rawQuery(
          "SELECT id, title, time, priority, done, completed_at, created_at FROM tasks"
          + " WHERE profile=? AND in_trash=0 AND date=? ORDER BY created_at ASC, id ASC",
          new String[]{ profile, today });
      while (c.moveToNext()) {
        Row r = new Row();
        r.id = c.getString(0) == null ? "" : c.getString(0);
        r.title = c.getString(1) == null ? "" : c.getString(1);
        r.time = c.getString(2) == null ? "" : c.getString(2);
        r.priority = c.getString(3) == null ? "" : c.getString(3);
        r.done = c.getInt(4) == 1;
        r.completedAt = c.getString(5) == null ? "" : c.getString(5);
        r.created = c.getString(6) == null ? "" : c.getString(6);
        if (r.done) doneList.add(r);
        else open.add(r);
      }
      JSONObject st = WidgetData.readMetaObject(db, profile, "settings");
      // Need values are filled in before sorting so the sort sees them.
      fillNeed(st, open);
      sort(open, sortKeys(st), ranks(ctx));
      open.addAll(doneOrder(doneList));
      return open;
    } catch (Exception e) {
      return open;
    } finally {
      close(c, db);
    }
  }

  /**
   * Orders by completedAt, then by id, as strings; utcNowIso stamps have a fixed width, so string
   * order is time order, and an empty stamp sorts first.
   */
  static List<Row> doneOrder(List<Row> done) {
    List<Row> out = new ArrayList<Row>(done);
    Collections.sort(out, new Comparator<Row>() {
      @Override public int compare(Row a, Row b) {
        int x = a.completedAt.compareTo(b.completedAt);
        return x != 0 ? x : a.id.compareTo(b.id);
      }
    });
    return out;
  }

  /**
   * today lists open rows first, so this is the top open task, or null when none is open or the
   * read failed.
   */
  public static Row next(Context ctx) {
    List<Row> rows = today(ctx);
    for (Row r : rows) if (!r.done) return r;
    return null;
  }

  /**
   * The done=0 condition makes a repeat call update nothing and return false, as do an unknown or
   * trashed id; completed_at is UTC, while done_date is the planner day key.
   */
  public static boolean complete(Context ctx, String id) {
    if (id == null || id.isEmpty()) return false;
    SQLiteDatabase writable = null;
    try {
      writable = new DbHelper(ctx).getWritableDatabase();
      String profile = profileOf(ctx);
      String today = todayKey(ctx, writable);
      ContentValues v = new ContentValues();
      v.put("done", 1);
      v.put("completed_at", utcNowIso(WidgetData.realNow(ctx)));
      v.put("done_date", today);
      int n = writable.update("tasks", v,
          "profile=? AND id=? AND in_trash=0 AND done=0",
          new String[]{ profile, id });
      return n > 0;
    } catch (Exception e) {
      return false;
    } finally {
      close(null, writable);
    }
  }

  /**
   * TaskOrder.sort takes a base-type list, so rows are copied in and cast back, which holds since
   * every entry came from out.
   */
  static void sort(List<Row> out, List<TaskOrder.Key> keys, Map<String, Integer> ranks) {
    List<TaskOrder.Row> base = new ArrayList<TaskOrder.Row>(out);
    TaskOrder.sort(base, keys, ranks);
    out.clear();
    for (int i = 0; i < base.size(); i++) out.add((Row) base.get(i));
  }

  /**
   * Each entry supplies k and d, with d defaulting to desc; a non-object entry becomes a null
   * placeholder, and no settings or no array give an empty list for cleanKeys.
   */
  static List<TaskOrder.Key> sortKeys(JSONObject s) {
    List<String[]> raw = new ArrayList<String[]>();
    JSONArray arr = s == null ? null : s.optJSONArray("sortKeys");
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        JSONObject entry = arr.optJSONObject(i);
        raw.add(entry == null ? null
            : new String[]{ entry.optString("k", ""), entry.optString("d", "desc") });
      }
    }
    return TaskOrder.cleanKeys(raw);
  }

  /**
   * Timers are keyed by task id; a row with a timer gets its need (0 when absent), and other rows
   * keep theirs.
   */
  static void fillNeed(JSONObject s, List<Row> rows) {
    if (s == null) return;
    JSONObject timers = s.optJSONObject("timers");
    if (timers == null) return;
    for (int i = 0; i < rows.size(); i++) {
      JSONObject t = timers.optJSONObject(rows.get(i).id);
      if (t == null) continue;
      rows.get(i).need = t.optInt("need", 0);
    }
  }

  static Map<String, Integer> weights(Context ctx) {
    try {
      JSONObject rules = WidgetData.readAssetJson(ctx, "www/config/rules.json");
      return WidgetData.weightsOf(rules);
    } catch (Exception e) { /* pass */ }
    return new HashMap<String, Integer>();
  }

  /**
   * Rank defaults to the array index, so [{id:a},{id:b,rank:5}] gives a=0 and b=5; a later
   * duplicate id overwrites, and a failure returns what was built so far.
   */
  static Map<String, Integer> ranks(Context ctx) {
    Map<String, Integer> r = new HashMap<String, Integer>();
    try {
      JSONObject rules = WidgetData.readAssetJson(ctx, "www/config/rules.json");
      JSONArray arr = rules.optJSONArray("priorities");
      if (arr == null) return r;
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        r.put(o.optString("id", ""), o.optInt("rank", i));
      }
    } catch (Exception e) { /* pass */ }
    return r;
  }

  static String profileOf(Context ctx) {
    try {
      JSONObject app = WidgetData.readAssetJson(ctx, "www/config/app.json");
      JSONObject prof = app.optJSONObject("profiles");
      return prof == null ? "default" : prof.optString("default", "default");
    } catch (Exception e) {
      return "default";
    }
  }

  // The planner's current day, falling back to the real clock when the
  // stored clock or settings cannot be read.
  static String todayKey(Context ctx, SQLiteDatabase db) {
    try {
      JSONObject rules = WidgetData.readAssetJson(ctx, "www/config/rules.json");
      String profile = profileOf(ctx);
      JSONObject clock = WidgetData.readMetaObject(db, profile, "clock");
      JSONObject settings = WidgetData.readMetaObject(db, profile, "settings");
      // The stored clock and the rules' zone offset give the instant, and the settings' day start
      // picks its day key.
      long now = WidgetData.nowMs(ctx, clock, WidgetData.zoneOffsetOf(rules));
      return WidgetData.dayKey(now, WidgetData.dayStartOf(settings));
    } catch (Exception e) {
      // The fallback uses the real clock, the zone offset from no rules, and a day start of 0.
      return WidgetData.dayKey(
          WidgetLogic.clockMs(false, 0L, 0L, WidgetData.realNow(ctx),
              WidgetData.zoneOffsetOf(null)), 0);
    }
  }

  /**
   * E.g. 0 gives 1970-01-01T00:00:00.000+00:00; Locale.US keeps the digits ASCII.
   */
  static String utcNowIso(long nowMs) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(nowMs)) + "+00:00";
  }

  /**
   * Separate tries let the database close even if the cursor close fails.
   */
  private static void close(Cursor c, SQLiteDatabase db) {
    try { if (c != null) c.close(); } catch (Exception e) { /* pass */ }
    try { if (db != null) db.close(); } catch (Exception e) { /* pass */ }
  }
}
