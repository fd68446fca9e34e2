/*
 * Posts or removes one ongoing, low-importance notification that shows the next task of the
 * current profile. refresh first checks the "nextNote" setting through enabled, which opens the
 * app's SQLite database and reads a settings JSON object. It then asks TaskRows.next for the task,
 * creates the channel and posts the result of build under the fixed NOTE_ID, so each post replaces
 * the last one. All copy comes from the "widget" object of an assets JSON file through text, with
 * "{time}" filled in by fill.
 */
package com.lorriza.planner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Build;

import org.json.JSONObject;

/**
 * The optional status-bar note: the day's next task, silent and persistent.
 * It is shown only when the "nextNote" setting is on.
 */
public final class NextTaskNote {

  /** Low importance: a note in the shade, never a ping. */
  static final String CHANNEL_ID = "lorriza-next";
  /**
   * One fixed id means each notify replaces the same note and each cancel removes it. It is also
   * the request code of the done action's broadcast.
   */
  static final int NOTE_ID = 1101;

  private NextTaskNote() { }

  /** Reads the "nextNote" setting; false on any failure. */
  static boolean enabled(Context context) {
    // Declared outside the try so that finally can close it whether the read succeeds or throws.
    SQLiteDatabase db = null;
    try {
      db = new DbHelper(context).getReadableDatabase();
      JSONObject settings = WidgetData.readMetaObject(db, TaskRows.profileOf(context), "settings");
      // A missing settings object and a missing key both count as off.
      return settings != null && settings.optBoolean("nextNote", false);
    } catch (Exception e) {
      return false;
    } finally {
      try { if (db != null) db.close(); } catch (Exception ignored) { }
    }
  }

  /**
   * Shows the note for the next task, or removes it when the setting is off or no task is left.
   */
  public static void refresh(Context context) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Any exception here leaves the current note as it is. A failure inside enabled instead reads
    // as off, which removes the note.
    try {
      if (!enabled(context)) {
        nm.cancel(NOTE_ID);
        return;
      }
      TaskRows.Row next = TaskRows.next(context);
      if (next == null) {
        // No next task: take the note down.
        nm.cancel(NOTE_ID);
        return;
      }
      // On API 26 and above a notification is dropped unless its channel exists, so the channel is
      // created on every refresh before notify.
      ensureChannel(context, nm);
      nm.notify(NOTE_ID, build(context, next));
    } catch (Exception ignored) { }
  }

  /** Removes the note. */
  public static void clear(Context context) {
    try {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTE_ID);
    } catch (Exception ignored) { }
  }

  private static void ensureChannel(Context context, NotificationManager nm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
        text(context, "note_channel"), NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(text(context, "note_channel_hint"));
    channel.setShowBadge(false);
    channel.enableVibration(false);
    // A null sound makes the channel silent. Together with no vibration and no badge, the note
    // never pings.
    channel.setSound(null, null);
    nm.createNotificationChannel(channel);
  }

  static Notification build(Context context, TaskRows.Row next) {
    // Stays null when ui.json cannot be read, and is passed on as null to WidgetData.persian.
    String[] digits = null;
    try {
      digits = WidgetData.digitsOf(WidgetData.readAssetJson(context, "www/config/ui.json"));
    } catch (Exception ignored) { }
    String title = next.title != null && !next.title.isEmpty() ? next.title : text(context, "note_untitled");
    String body = next.time != null && !next.time.isEmpty()
        ? fill(text(context, "note_at"), WidgetData.persian(next.time, digits))
        : text(context, "note_no_time");

    @SuppressWarnings("deprecation")
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
    // Ongoing keeps the note from being swiped away. Only-alert-once keeps re-posts under NOTE_ID
    // quiet. A tap opens the app at the route "task:" plus the task id.
    b.setSmallIcon(R.drawable.ic_tile)
        .setColor(WidgetLogic.NOTE_COLOR)
        .setContentTitle(title)
        .setContentText(body)
        .setSubText(text(context, "note_label"))
        .setOngoing(true)
        .setShowWhen(false)
        .setOnlyAlertOnce(true)
        .setContentIntent(PendingIntent.getActivity(context, 0,
            MainActivity.routeIntent(context, "task:" + next.id), TodayWidget.flags()));
    // Below 26 there is no channel, so the priority keeps the note quiet.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_LOW);
    // Broadcast that marks this task done through TaskActions.doneIntent.
    PendingIntent done = PendingIntent.getBroadcast(context, NOTE_ID,
        TaskActions.doneIntent(context, next.id), TodayWidget.flags());
    b.addAction(new Notification.Action.Builder(
        Icon.createWithResource(context, R.drawable.ic_tile),
        text(context, "note_done"), done).build());
    return b.build();
  }

  // ---- copy -------------------------------------------------------------

  static String text(Context context, String key) {
    try {
      // The rules file is read again on each call. A read failure, a missing "widget" object or a
      // missing key all give "".
      JSONObject w = WidgetData.readAssetJson(context, "www/config/rules.json").optJSONObject("widget");
      return w != null ? w.optString(key, "") : "";
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Every "{time}" is replaced: the template "{time}!" with the time "9" gives "9!". A null
   * template gives "", and a null time is replaced by "".
   */
  static String fill(String template, String time) {
    return template == null ? "" : template.replace("{time}", time == null ? "" : time);
  }
}
