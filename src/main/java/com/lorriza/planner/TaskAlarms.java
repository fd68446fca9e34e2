/*
 * Schedules exact task alarms through AlarmManager.setAlarmClock and shows an insistent alarm
 * notification when one fires. The set overloads check the clock time, turn a day plus hour and
 * minute into epoch millis via AlarmLogic, arm a broadcast PendingIntent keyed by a per-id request
 * code, and only then record the alarm's metadata in AlarmStore; setAt does the same for a raw
 * timestamp with no clock time, snooze or repeats. The nested Receiver handles three actions: fire
 * builds the notification with snooze and stop buttons that carry the firing intent's extras,
 * snooze re-arms with one fewer repeat left, and stop only dismisses the notification. clear
 * removes the stored record, the notification and the pending alarm for one id.
 */
package com.lorriza.planner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.TimeZone;

import org.json.JSONObject;

/** هشدارِ دقیقِ تسک با setAlarmClock؛ هر تسک requestCode خودش را دارد.
 *
 *  Receiver هنگامِ شلیک، نوتیفِ هشدار را با صدا، ویبره و دکمه‌های تعویق/توقف
 *  نشان می‌دهد؛ اطلاعاتِ هر هشدار در AlarmStore هم ذخیره می‌شود. */
public final class TaskAlarms {

  /**
   * On Android O and later, sound and vibration of a channel are fixed once it exists, so changing
   * them here has no effect on devices that already created this id.
   */
  private static final String CHANNEL_ID = "lorriza-task-alarms";
  private static final String ACTION_FIRE = "com.lorriza.planner.TASK_ALARM";
  private static final String ACTION_SNOOZE = "com.lorriza.planner.TASK_ALARM_SNOOZE";
  private static final String ACTION_STOP = "com.lorriza.planner.TASK_ALARM_STOP";
  /**
   * The title, hour, minute and snooze keys double as JSON keys in the AlarmStore metadata, while
   * the remaining repeats travel as "left" in intents but are stored under "count".
   */
  private static final String EXTRA_ID = "id";
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_TIME = "time";
  private static final String EXTRA_HOUR = "hour";
  private static final String EXTRA_MINUTE = "minute";
  private static final String EXTRA_SNOOZE = "snooze";
  private static final String EXTRA_LEFT = "left";

  private TaskAlarms() {}

  /** تنظیمِ هشدارِ تسک با تعویقِ ۱۰ دقیقه و ۳ تکرار. */
  public static boolean set(Context context, String id, String day, int h, int minute,
      String title, boolean critical) {
    // Delegates with AlarmLogic's default snooze minutes and repeat count.
    return set(context, id, day, h, minute, title,
        AlarmLogic.SNOOZE_DEFAULT, AlarmLogic.COUNT_DEFAULT);
  }

  /** نسخهٔ کاملِ تنظیم با دقیقهٔ تعویق و تعدادِ تکرار. */
  public static boolean set(Context context, String id, String day, int h, int minute,
      String title, int snoozeMinutes, int repeatCount) {
    // Out-of-range values return false before AlarmManager or AlarmStore is touched, so hour 24
    // schedules nothing and stores nothing.
    if (h < 0 || h > 23 || minute < 0 || minute > 59) return false;
    return setExactAlarm(context, id, day, h, minute, title,
        AlarmLogic.cleanSnooze(snoozeMinutes), AlarmLogic.cleanCount(repeatCount));
  }

  public static boolean canSchedule(Context context) {
    // Below Android 12 exact alarms need no permission; a missing service or an exception also
    // reports true, leaving arm's own null check and catch to decide.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    try {
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      return alarms == null || alarms.canScheduleExactAlarms();
    } catch (Exception error) { return true; }
  }

  private static boolean setExactAlarm(Context context, String id, String day, int hour,
      int minute, String title, int snoozeMinutes, int repeatCount) {
    // Order matters: a time at or before now is rejected, then the permission is checked, then the
    // alarm is armed, and metadata is written only after arm succeeds, so this method never
    // records an alarm AlarmManager refused. A failure while storing metadata is swallowed and the
    // result stays true.
    long at = timeOf(day, hour, minute);
    if (at <= System.currentTimeMillis()) return false;
    if (!canSchedule(context)) return false;
    if (!arm(context, id, at, title, hour, minute, snoozeMinutes, repeatCount)) return false;
    try {
      JSONObject meta = new JSONObject();
      meta.put(EXTRA_TITLE, title == null ? "" : title);
      meta.put(EXTRA_HOUR, hour);
      meta.put(EXTRA_MINUTE, minute);
      meta.put(EXTRA_SNOOZE, snoozeMinutes);
      meta.put("count", repeatCount);
      AlarmStore.put(context, AlarmStore.KIND_TASK, id, at, meta);
    } catch (Exception ignored) {}
    return true;
  }

  /** هر هشدار با requestCode خودش (requestOf) — هشدارِ یک تسک بقیه را پاک نمی‌کند. */
  public static boolean setAt(Context context, String id, long at, String title) {
    if (at <= System.currentTimeMillis()) return false;
    if (!canSchedule(context)) return false;
    // Hour and minute of -1 mean no clock time, so firePending puts a null time extra and the
    // notification text shows no time; snooze 0 and count 0 are passed and stored without
    // cleanSnooze or cleanCount.
    if (!arm(context, id, at, title, -1, -1, 0, 0)) return false;
    try {
      JSONObject meta = new JSONObject();
      meta.put(EXTRA_TITLE, title == null ? "" : title);
      meta.put(EXTRA_HOUR, -1);
      meta.put(EXTRA_MINUTE, -1);
      meta.put(EXTRA_SNOOZE, 0);
      meta.put("count", 0);
      AlarmStore.put(context, AlarmStore.KIND_TASK, id, at, meta);
    } catch (Exception ignored) {}
    return true;
  }

  private static boolean arm(Context context, String id, long at, String title,
      int hour, int minute, int snoozeMinutes, int repeatCount) {
    try {
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarms == null) return false;
      // An older PendingIntent with the same request code but no data Uri does not match the new
      // one, so it would survive FLAG_UPDATE_CURRENT and could fire a second alarm unless it is
      // cancelled here first.
      cancelLegacy(context, alarms, id);
      PendingIntent fire = firePending(context, id, title, hour, minute, snoozeMinutes, repeatCount);
      PendingIntent show = PendingIntent.getActivity(context, requestOf(id),
          new Intent(context, MainActivity.class),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // setAlarmClock replaces any alarm holding an equal PendingIntent, so arming the same id
      // again moves its alarm instead of adding another.
      alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), fire);
      return true;
    } catch (Exception error) { return false; }
  }

  /** دوباره‌گذاریِ هشداری که زمانش هنوز نگذشته، بدون ذخیرهٔ دوباره در AlarmStore. */
  static boolean rearm(Context context, String id, long at, String title,
      int hour, int minute, int snoozeMinutes, int repeatCount) {
    // Snooze and count are cleaned again because callers may pass values read back from storage.
    if (at <= System.currentTimeMillis()) return false;
    if (!canSchedule(context)) return false;
    return arm(context, id, at, title, hour, minute,
        AlarmLogic.cleanSnooze(snoozeMinutes), AlarmLogic.cleanCount(repeatCount));
  }

  public static void clear(Context context, String id) {
    // The cancel call rebuilds the fire intent with empty title and zeros; extras play no part in
    // PendingIntent matching, only class, action, data Uri and request code do, so it still
    // matches the armed alarm.
    AlarmStore.remove(context, AlarmStore.KIND_TASK, id);
    cancelNote(context, id);
    try {
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarms != null) {
        alarms.cancel(firePending(context, id, "", 0, 0, 0, 0));
        cancelLegacy(context, alarms, id);
      }
    } catch (Exception ignored) {}
  }

  private static PendingIntent firePending(Context context, String id, String title,
      int hour, int minute, int snoozeMinutes, int left) {
    // The data Uri carries the id, which keeps the intents of two different ids distinct even if
    // requestOf maps both to the same request code.
    Intent intent = new Intent(context, Receiver.class)
        .setAction(ACTION_FIRE)
        .setData(Uri.fromParts("lorriza-alarm", id == null ? "" : id, null))
        .putExtra(EXTRA_ID, id == null ? "" : id)
        .putExtra(EXTRA_TITLE, title == null ? "" : title)
        .putExtra(EXTRA_TIME, hour >= 0 ? two(hour) + ":" + two(minute) : null)
        .putExtra(EXTRA_HOUR, hour)
        .putExtra(EXTRA_MINUTE, minute)
        .putExtra(EXTRA_SNOOZE, snoozeMinutes)
        .putExtra(EXTRA_LEFT, left);
    return PendingIntent.getBroadcast(context, requestOf(id), intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** لغوِ PendingIntentِ همین requestCode که بدونِ data ساخته شده باشد. */
  private static void cancelLegacy(Context context, AlarmManager alarms, String id) {
    // FLAG_NO_CREATE returns null when no such PendingIntent exists, so nothing is created just to
    // be cancelled; alarms.cancel drops the scheduled alarm and old.cancel invalidates the
    // PendingIntent itself.
    Intent legacy = new Intent(context, Receiver.class).setAction(ACTION_FIRE);
    PendingIntent old = PendingIntent.getBroadcast(context, requestOf(id), legacy,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
    if (old != null) {
      alarms.cancel(old);
      old.cancel();
    }
  }

  private static int requestOf(String id) {
    return AlarmLogic.requestOf(id);
  }

  private static long timeOf(String day, int hour, int minute) {
    // The device's default zone is read at scheduling time; the resulting millis stay fixed if the
    // zone changes later.
    return AlarmLogic.timeOf(day, hour, minute, TimeZone.getDefault());
  }

  private static String routeOf(String id) {
    return AlarmLogic.routeOf(id);
  }

  private static Uri alarmSound(Context context) {
    // Points at the bundled raw alarm sound, used as the channel sound on O and later and as the
    // notification sound below O.
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
        + "://" + context.getPackageName() + "/" + R.raw.alarm);
  }

  private static String two(int value) {
    return AlarmLogic.two(value);
  }

  private static PendingIntent buttonPending(Context context, String action,
      Intent source, int requestCode) {
    String id = source.getStringExtra(EXTRA_ID);
    // putExtras copies every extra of the firing intent, so the snooze handler receives id, title,
    // hour, minute, snooze and left unchanged.
    Intent button = new Intent(context, Receiver.class)
        .setAction(action)
        .setData(Uri.fromParts("lorriza-alarm", id == null ? "" : id, null))
        .putExtras(source);
    return PendingIntent.getBroadcast(context, requestCode, button,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void snooze(Context context, Intent source) {
    String id = source.getStringExtra(EXTRA_ID);
    // Values are cleaned again because they arrive through intent extras, with 0 as the default
    // when missing.
    int snooze = AlarmLogic.cleanSnooze(source.getIntExtra(EXTRA_SNOOZE, 0));
    int left = AlarmLogic.cleanCount(source.getIntExtra(EXTRA_LEFT, 0));
    // The notification is dismissed before the repeat check, so pressing snooze with no repeats
    // left still closes it.
    cancelNote(context, id);
    if (!AlarmLogic.canSnooze(snooze, left)) return;
    // The new time counts from now, not from the original alarm time.
    long at = AlarmLogic.snoozeAt(System.currentTimeMillis(), snooze);
    String title = source.getStringExtra(EXTRA_TITLE);
    int hour = source.getIntExtra(EXTRA_HOUR, 0);
    int minute = source.getIntExtra(EXTRA_MINUTE, 0);
    // Each snooze spends one repeat: left 3 re-arms with 2, and AlarmStore is updated to count 2
    // at the new time.
    int nextLeft = left - 1;
    if (!arm(context, id, at, title, hour, minute, snooze, nextLeft)) return;
    try {
      JSONObject meta = new JSONObject();
      meta.put(EXTRA_TITLE, title == null ? "" : title);
      meta.put(EXTRA_HOUR, hour);
      meta.put(EXTRA_MINUTE, minute);
      meta.put(EXTRA_SNOOZE, snooze);
      meta.put("count", nextLeft);
      AlarmStore.put(context, AlarmStore.KIND_TASK, id, at, meta);
    } catch (Exception ignored) {}
  }

  static void cancelNote(Context context, String id) {
    try {
      NotificationManager nm =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Tag and id both come from the task id, giving each task its own notification slot that
      // snooze and stop can cancel exactly.
      if (nm != null) nm.cancel(AlarmLogic.noteTagOf(id), AlarmLogic.noteIdOf(id));
    } catch (Exception ignored) {}
  }

  public static class Receiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // Any action other than snooze or stop is handled as a fire.
      String action = intent.getAction();
      if (ACTION_SNOOZE.equals(action)) {
        snooze(context, intent);
        return;
      }
      if (ACTION_STOP.equals(action)) {
        cancelNote(context, intent.getStringExtra(EXTRA_ID));
        return;
      }
      try {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created on every fire; creating it again with an existing id does not
        // reset its sound or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
              WidgetData.channelName(context, "alarm_channel_name", ""),
              NotificationManager.IMPORTANCE_HIGH);
          channel.setSound(alarmSound(context), new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
          channel.enableVibration(true);
          // The pattern alternates off and on in milliseconds: wait 0, vibrate 400, pause 220,
          // vibrate 400.
          channel.setVibrationPattern(new long[] { 0, 400, 220, 400 });
          nm.createNotificationChannel(channel);
        }
        String id = intent.getStringExtra(EXTRA_ID);
        PendingIntent open = PendingIntent.getActivity(context,
            requestOf(id), MainActivity.routeIntent(context, routeOf(id)),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String time = intent.getStringExtra(EXTRA_TIME);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_tile)
            .setColor(WidgetLogic.NOTE_COLOR)
            .setContentTitle(title == null || title.isEmpty()
                ? WidgetData.channelName(context, "title", "") : title)
            .setContentText(WidgetData.channelName(context, "alarm_text", "")
                + (time == null ? "" : "  " + time))
            .setAutoCancel(true)
            .setContentIntent(open);
        builder.setCategory(Notification.CATEGORY_ALARM);
        // Below O there are no channels, so sound and vibration go on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          builder.setSound(alarmSound(context));
          builder.setVibrate(new long[] { 0, 400, 220, 400 });
        }
        builder.setPriority(Notification.PRIORITY_MAX);
        int noteId = AlarmLogic.noteIdOf(id);
        int snooze = AlarmLogic.cleanSnooze(intent.getIntExtra(EXTRA_SNOOZE, 0));
        int left = AlarmLogic.cleanCount(intent.getIntExtra(EXTRA_LEFT, 0));
        // The snooze button appears only while AlarmLogic allows another snooze; the stop button
        // is always added, using noteId + 1 as its request code to keep it apart from snooze's.
        if (AlarmLogic.canSnooze(snooze, left)) {
          builder.addAction(new Notification.Action.Builder(0,
              WidgetData.channelName(context, "alarm_snooze", "")
                  .replace("{n}", WidgetData.persianOf(context, String.valueOf(snooze))),
              buttonPending(context, ACTION_SNOOZE, intent, noteId)).build());
        }
        builder.addAction(new Notification.Action.Builder(0,
            WidgetData.channelName(context, "alarm_stop", ""),
            buttonPending(context, ACTION_STOP, intent, noteId + 1)).build());
        Notification note = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened.
        note.flags |= Notification.FLAG_INSISTENT;
        // Any exception in the fire path is swallowed, so a failure shows no notification and
        // raises no error.
        nm.notify(AlarmLogic.noteTagOf(id), noteId, note);
      } catch (Exception ignored) {}
    }
  }

}
