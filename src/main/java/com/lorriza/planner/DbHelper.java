package com.lorriza.planner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: tasks, goals and per-profile meta values, shared by the page and the widgets. */
public class DbHelper extends SQLiteOpenHelper {
  static final String NAME = "lorriza.db";
  private static final int VERSION = 1;

  public DbHelper(Context context) {
    super(context, NAME, null, VERSION);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE tasks (id TEXT PRIMARY KEY, profile TEXT NOT NULL, title TEXT,"
        + " time TEXT, priority TEXT, done INTEGER NOT NULL DEFAULT 0, completed_at TEXT,"
        + " created_at TEXT, date TEXT, created_date TEXT, done_date TEXT,"
        + " in_trash INTEGER NOT NULL DEFAULT 0, goal_id TEXT, space TEXT)");
    // One row per profile and key: the code writes meta with INSERT OR REPLACE.
    db.execSQL("CREATE TABLE meta (profile TEXT NOT NULL, key TEXT NOT NULL, value TEXT,"
        + " PRIMARY KEY (profile, key))");
    db.execSQL("CREATE TABLE goals (id TEXT PRIMARY KEY, profile TEXT NOT NULL, name TEXT,"
        + " created_at TEXT)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
