package com.lorriza.planner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Writes the rows a test needs into the app's database, as the page would. */
final class TestDb {
  static final long MINUTE = 60_000L;
  /** rules.json's day.utc_offset_minutes: the planner's wall clock runs this far ahead of UTC. */
  static final int OFFSET_MINUTES = 210;

  private TestDb() { }

  static void exec(Context ctx, String sql, Object... args) {
    SQLiteDatabase db = new DbHelper(ctx).getWritableDatabase();
    try {
      db.execSQL(sql, args);
    } finally {
      db.close();
    }
  }

  static void meta(Context ctx, String key, String json) {
    exec(ctx, "INSERT OR REPLACE INTO meta(profile, key, value) VALUES('default', ?, ?)", key, json);
  }

  /** Sets the planner's wall clock (zone-shifted, as the page keeps it) to date at hh:mm. */
  static long clockAt(Context ctx, String date, int hh, int mm) {
    long wall = WidgetLogic.parseKey(date) + hh * 60 * MINUTE + mm * MINUTE;
    meta(ctx, "clock", "{\"baseMs\":" + wall + ",\"setPerf\":" + WidgetData.realNow(ctx) + "}");
    return wall;
  }

  /** The real instant, as an ISO text, of a wall time of the planner's clock. */
  static String isoAtWall(long wall) {
    return TaskRows.utcNowIso(wall - OFFSET_MINUTES * MINUTE);
  }

  static void task(Context ctx, String id, String date, String title, String time,
      String priority, boolean done) {
    exec(ctx, "INSERT INTO tasks(id, profile, title, time, priority, done, date, created_date,"
        + " done_date, created_at, in_trash) VALUES(?, 'default', ?, ?, ?, ?, ?, ?, ?, ?, 0)",
        id, title, time, priority, done ? 1 : 0, date, date, done ? date : null,
        date + "T06:00:00.000+00:00");
  }
}
