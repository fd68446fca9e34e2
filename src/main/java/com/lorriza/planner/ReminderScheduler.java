/*
 * Keeps a chain of single alarms going and posts reminder notifications. schedule works out the
 * next wake with WidgetLogic.nextWake from the current time and four values from WidgetData. It
 * arms one RTC_WAKEUP alarm through a PendingIntent with a fixed action and request code, so each
 * call replaces the alarm already armed. When the alarm fires, Receiver refreshes everything
 * through TaskActions, posts any pending tree or streak notice, and calls schedule again in its
 * finally block. BootReceiver starts the chain again after a reboot, on a background thread. Every
 * notification here goes to one default-importance channel, which is created again before each
 * post.
 */
package com.lorriza.planner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Wakes the app at the next moment the widget data needs refreshing, and posts the
 * reminder notifications that come due at that moment.
 */
public final class ReminderScheduler {

  public static final String ACTION_REMIND = "com.lorriza.planner.REMIND";
  /**
   * With the same request code and intent, pendingIntent yields a matching PendingIntent each
   * time. That lets schedule replace the armed alarm and lets cancel find it.
   */
  private static final int REQUEST_CODE = 2001;
  private static final String CHANNEL_ID = "lorriza-reminders";
  private static final int NOTIFICATION_ID = 1001;

  private ReminderScheduler() { }

  /**
   * Arms a single alarm for the next wake computed by WidgetLogic.nextWake.
   */
  public static void schedule(Context context) {
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // The arguments are now, the refresh interval, the next variant change, the tree-notice wake
      // and the streak-notice wake. WidgetLogic picks the wake time from these.
      long wake = WidgetLogic.nextWake(System.currentTimeMillis(),
          WidgetData.intervalMillis(context), WidgetData.nextVariantChangeMs(context),
          WidgetData.treeNoticeWakeMs(context), WidgetData.streakNoticeWakeMs(context));
      // setAndAllowWhileIdle lets the alarm fire even while the device is idle in Doze. RTC_WAKEUP
      // counts in wall-clock time and wakes the device.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wake, pendingIntent(context));
    } catch (Exception ignored) { }
  }

  public static void cancel(Context context) {
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The alarm is only removed if this PendingIntent equals the armed one, so it must be built
      // the same way as in schedule.
      if (am != null) am.cancel(pendingIntent(context));
    } catch (Exception ignored) { }
  }

  private static PendingIntent pendingIntent(Context context) {
    Intent i = new Intent(context, Receiver.class).setAction(ACTION_REMIND);
    return PendingIntent.getBroadcast(context, REQUEST_CODE, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void ensureChannel(Context context, NotificationManager nm) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Unlike the next-task note's low-importance channel, reminders use default importance. Name
      // and description come from WidgetData.channelName with "" as the fallback.
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          WidgetData.channelName(context, "channel_name", ""), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(WidgetData.channelName(context, "channel_description", ""));
      nm.createNotificationChannel(channel);
    }
  }

  /** Posts a test notification that opens the app. */
  public static void showTest(Context context) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    ensureChannel(context, nm);
    Intent open = new Intent(context, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 2 keeps this apart from the nudges' PendingIntent, which uses 1.
    PendingIntent pi = PendingIntent.getActivity(context, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    @SuppressWarnings("deprecation")
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
    b.setSmallIcon(R.drawable.ic_tile).setColor(WidgetLogic.NOTE_COLOR)
        .setContentTitle(WidgetData.channelName(context, "title", ""))
        .setContentText(WidgetData.channelName(context, "test_text", ""))
        .setAutoCancel(true).setContentIntent(pi);
    // A fixed id, so a new test notification replaces the previous one.
    nm.notify(1003, b.build());
  }

  /**
   * Posts a reminder with the given text that opens the app at the given route.
   */
  private static void showGoalNudge(Context context, String text, String route, int notificationId) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    ensureChannel(context, nm);
    PendingIntent pi = PendingIntent.getActivity(context, 1,
        MainActivity.routeIntent(context, route), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    @SuppressWarnings("deprecation")
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
    b.setSmallIcon(R.drawable.ic_tile).setColor(WidgetLogic.NOTE_COLOR)
        .setContentTitle(WidgetData.channelName(context, "title", ""))
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setAutoCancel(true).setContentIntent(pi);
    nm.notify(notificationId, b.build());
  }

  /**
   * Quiet hours from config, with defaults of 22:00 to 08:00 when the key is missing.
   */
  private static int quietStart(Context c) { return WidgetData.intOf(c, "quiet_start_hour", 22); }
  private static int quietEnd(Context c) { return WidgetData.intOf(c, "quiet_end_hour", 8); }

  /** Fired by AlarmManager at the scheduled moment. */
  public static class Receiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      try {
        // The refresh runs first so that the notices below are read from up-to-date data.
        TaskActions.refreshAll(context);
        // Post any pending tree or streak notice, then re-arm the next wake.
        String tree = WidgetData.takeDryNotice(context);
        // Separate ids (1004 for tree, 1005 for streak) let both notices show at once. A null or
        // empty text posts nothing.
        if (tree != null && !tree.isEmpty()) showGoalNudge(context, tree, "tree", 1004);
        String streak = WidgetData.takeStreakNotice(context);
        if (streak != null && !streak.isEmpty()) showGoalNudge(context, streak, "tasks", 1005);
      } catch (Exception ignored) {
      } finally {
        // In finally, so that a failed refresh or post still re-arms the next wake and the alarm
        // chain never stops.
        schedule(context);
      }
    }
  }

  /** Re-arm the schedule after a reboot (alarms do not survive one). */
  public static class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // The application context, because the thread outlives this onReceive call.
      final Context app = context.getApplicationContext();
      // goAsync keeps the broadcast alive past onReceive until finish, which the finally block
      // always calls.
      final PendingResult result = goAsync();
      new Thread(new Runnable() {
        @Override public void run() {
          try {
            // The wake alarm is armed first, so a failure in the later steps still leaves the next
            // wake scheduled.
            schedule(app);
            // Re-raise the saved alarms too.
            AlarmStore.restoreAll(app);
            // Rebuild the widgets and notes from persisted state.
            TaskActions.refreshAll(app);
          } catch (Exception ignored) {
          } finally {
            result.finish();
          }
        }
      }, "lorriza-boot").start();
    }
  }
}
