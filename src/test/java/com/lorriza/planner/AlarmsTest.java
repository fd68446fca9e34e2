/*
 * Tests the app's scheduled reminders under Robolectric: task alarms with snoozes, cycle and cup
 * notes, boot re-arming and the repeating reminder wake. Each test arms alarms through the public
 * set calls and reads them back twice, from the shadow AlarmManager and from the JSON entries
 * AlarmStore keeps. It then fires them by sending their PendingIntents and idling the main looper,
 * so the receivers run. Finally it checks the posted notifications by tag and id: their text,
 * their actions and the route carried in the content intent's data.
 */
package com.lorriza.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  /**
   * The application context is the one the set calls, AlarmStore and TestDb are all given here.
   */
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * The shadow lists every alarm the code under test armed, with its trigger time and
   * PendingIntent.
   */
  private final ShadowAlarmManager alarms =
      shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
  /**
   * Notifications are looked up here by tag and id, or by id alone for the ones posted without a
   * tag.
   */
  private final ShadowNotificationManager notes =
      shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

  /** The app holds the exact-alarm permission unless a test takes it away. */
  @Before public void allowExactAlarms() {
    // The exact-alarm flag is static on the shadow, and alarmsRefuseBadTimesAndSlots turns it off,
    // so each test sets it back first.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  /**
   * 86_400_000 ms is 24 hours, so dayAhead(1) is tomorrow's date and dayAhead(-1) yesterday's,
   * formatted as yyyy-MM-dd in the default time zone.
   */
  static String dayAhead(int days) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(new Date(System.currentTimeMillis() + days * 86_400_000L));
  }

  /** The armed alarms whose broadcast goes to the receiver. */
  private List<ScheduledAlarm> armed(Class<?> receiver) {
    List<ScheduledAlarm> found = new ArrayList<>();
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
      // Alarms are told apart by the receiver class their saved intent targets. This keeps the
      // reminder wake, which the activity and the boot path also arm, out of a test's count of
      // task, cycle or cup alarms.
      if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found.add(a);
    }
    return found;
  }

  private JSONObject stored(String kind, String id) throws Exception {
    // Each stored entry carries its kind and id; the first match is returned, or null once clear
    // has removed it.
    for (JSONObject entry : AlarmStore.all(ctx)) {
      if (kind.equals(entry.getString("kind")) && id.equals(entry.getString("id"))) return entry;
    }
    return null;
  }

  private static void deliver(PendingIntent pending) throws Exception {
    // send only queues the broadcast, so the main looper is idled to run the receiver before the
    // test asserts on its notification or alarm.
    pending.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String route(PendingIntent open) {
    // routeIntent puts the route into the scheme-specific part of a lorriza: URI, so this reads
    // back the page route a notification would open.
    return shadowOf(open).getSavedIntent().getData().getSchemeSpecificPart();
  }

  /**
   * A count of 2 allows two snoozes. The first ring, snooze, count 1; the second ring, snooze,
   * count 0; the third ring offers only stop. Each snooze re-arms 10 minutes ahead.
   */
  @Test public void taskAlarmRingsSnoozesWhileSnoozesLastThenStopsAndClears() throws Exception {
    String day = dayAhead(1);
    assertTrue(TaskAlarms.set(ctx, "t:42", day, 9, 30, "Swim", 10, 2));
    ScheduledAlarm alarm = armed(TaskAlarms.Receiver.class).get(0);
    // The alarm's trigger time, its AlarmClockInfo time and the stored "when" must all equal this
    // one instant for 09:30 on that day in the default zone.
    long at = AlarmLogic.timeOf(day, 9, 30, TimeZone.getDefault());
    assertEquals(at, alarm.getTriggerAtMs());
    assertEquals(at, alarm.getAlarmClockInfo().getTriggerTime());
    assertEquals(at, stored("task", "t:42").getLong("when"));
    assertEquals(2, stored("task", "t:42").getInt("count"));

    deliver(alarm.operation);
    Notification ring = notes.getNotification("alarm:t:42", AlarmLogic.noteIdOf("t:42"));
    assertEquals("Swim", ring.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("وقت این کار است  09:30", ring.extras.getString(Notification.EXTRA_TEXT));
    // The task id "t:42" opens the page at route "task:42".
    assertEquals("task:42", route(ring.contentIntent));
    assertEquals("۱۰ دقیقه بعد", ring.actions[0].title);
    assertEquals("توقف", ring.actions[1].title);

    // before is taken ahead of the snooze, so the range from before + 600_000 to now + 600_000
    // holds the new time however long delivery takes; 600_000 ms is the 10 snooze minutes.
    long before = System.currentTimeMillis();
    deliver(ring.actions[0].actionIntent);
    // Snoozing removes the ringing notification along with re-arming the alarm.
    assertNull(notes.getNotification("alarm:t:42", AlarmLogic.noteIdOf("t:42")));
    long snoozedTo = stored("task", "t:42").getLong("when");
    assertTrue(snoozedTo >= before + 600_000L && snoozedTo <= System.currentTimeMillis() + 600_000L);
    assertEquals(1, stored("task", "t:42").getInt("count"));
    List<ScheduledAlarm> again = armed(TaskAlarms.Receiver.class);
    assertEquals(1, again.size());
    assertEquals(snoozedTo, again.get(0).getTriggerAtMs());

    deliver(again.get(0).operation);
    // The second snooze uses the last one the count allows and brings it to 0.
    deliver(notes.getNotification("alarm:t:42", AlarmLogic.noteIdOf("t:42")).actions[0].actionIntent);
    assertEquals(0, stored("task", "t:42").getInt("count"));
    deliver(armed(TaskAlarms.Receiver.class).get(0).operation);
    ring = notes.getNotification("alarm:t:42", AlarmLogic.noteIdOf("t:42"));
    // With the count at 0, the ring carries a single action, which stops the alarm and removes the
    // notification.
    assertEquals(1, ring.actions.length);
    deliver(ring.actions[0].actionIntent);
    assertNull(notes.getNotification("alarm:t:42", AlarmLogic.noteIdOf("t:42")));

    // Clearing a task alarm removes both the armed alarm and its stored entry.
    TaskAlarms.clear(ctx, "t:42");
    assertTrue(armed(TaskAlarms.Receiver.class).isEmpty());
    assertNull(stored("task", "t:42"));
    // setAt takes an absolute instant rather than a day and clock time, so its stored entry
    // records hour -1.
    assertTrue(TaskAlarms.setAt(ctx, "focus", System.currentTimeMillis() + 60_000L, "Focus"));
    assertEquals(-1, stored("task", "focus").getInt("hour"));
  }

  @Test public void alarmsRefuseBadTimesAndSlots() throws Exception {
    // Each refused call below returns false: a past day, hour 24, minute 60, a past instant, cycle
    // slots 8 and -1, a date without a day, cup slot 6, a time that is not a number, and a past
    // cup time.
    assertFalse(TaskAlarms.set(ctx, "a", dayAhead(-1), 9, 0, "", 10, 3));
    assertFalse(TaskAlarms.set(ctx, "a", dayAhead(1), 24, 0, "", 10, 3));
    assertFalse(TaskAlarms.set(ctx, "a", dayAhead(1), 9, 60, "", 10, 3));
    assertFalse(TaskAlarms.setAt(ctx, "a", System.currentTimeMillis() - 1, ""));
    assertFalse(CycleNotes.set(ctx, 8, dayAhead(1), 9, 0, "", ""));
    assertFalse(CycleNotes.set(ctx, -1, dayAhead(1), 9, 0, "", ""));
    assertFalse(CycleNotes.set(ctx, 0, "2030-01", 9, 0, "", ""));
    assertFalse(CycleNotes.set(ctx, 0, dayAhead(-1), 9, 0, "", ""));
    String later = String.valueOf(System.currentTimeMillis() + 60_000L);
    assertFalse(CupNotes.set(ctx, 6, later, "", ""));
    assertFalse(CupNotes.set(ctx, 0, "soon", "", ""));
    assertFalse(CupNotes.set(ctx, 0, String.valueOf(System.currentTimeMillis() - 1), "", ""));
    // None of the refused calls left a stored entry or an armed alarm behind.
    assertTrue(AlarmStore.all(ctx).isEmpty());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // Without the exact-alarm permission a task alarm is refused; a cycle note is armed inexactly.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(TaskAlarms.set(ctx, "a", dayAhead(1), 9, 0, "", 10, 3));
    assertTrue(CycleNotes.set(ctx, 0, dayAhead(1), 9, 0, "", ""));
    // An inexact cycle note is armed without the allow-while-idle flag.
    assertFalse(armed(CycleNotes.Receiver.class).get(0).isAllowWhileIdle());
  }

  /**
   * The cycle note is set two days ahead at 08:15 in slot 3, and the cup note one hour ahead
   * (3_600_000 ms) in slot 5.
   */
  @Test public void cycleAndCupRemindersFireTheirNotesAndClear() throws Exception {
    String day = dayAhead(2);
    assertTrue(CycleNotes.set(ctx, 3, day, 8, 15, "Cycle", "Day one"));
    long cupAt = System.currentTimeMillis() + 3_600_000L;
    assertTrue(CupNotes.set(ctx, 5, String.valueOf(cupAt), "Cup", "Final tonight"));
    ScheduledAlarm cycle = armed(CycleNotes.Receiver.class).get(0);
    assertEquals(AlarmLogic.timeOf(day, 8, 15, TimeZone.getDefault()), cycle.getTriggerAtMs());
    // Cycle and cup entries are stored under their slot number as a string id.
    assertEquals(cycle.getTriggerAtMs(), stored("cycle", "3").getLong("when"));
    ScheduledAlarm cup = armed(CupNotes.Receiver.class).get(0);
    assertEquals(cupAt, cup.getTriggerAtMs());
    assertEquals(cupAt, stored("cup", "5").getLong("when"));

    deliver(cycle.operation);
    deliver(cup.operation);
    // Neither note has a tag: the cycle note's id is the hash of "lorriza-cycle" and the cup
    // note's the hash of its channel id.
    Notification cycleNote = notes.getNotification("lorriza-cycle".hashCode());
    assertEquals("Cycle", cycleNote.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Day one", cycleNote.extras.getString(Notification.EXTRA_TEXT));
    // The cycle note opens the page's "cycle" route, and the cup note opens "league".
    assertEquals("cycle", route(cycleNote.contentIntent));
    Notification cupNote = notes.getNotification(CupNotes.CHANNEL_ID.hashCode());
    assertEquals("Final tonight", cupNote.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("league", route(cupNote.contentIntent));

    // clearAll on both kinds removes every alarm and stored entry the test created.
    CycleNotes.clearAll(ctx);
    CupNotes.clearAll(ctx);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(AlarmStore.all(ctx).isEmpty());
  }

  @Test public void bootArmsStoredAlarmsAheadDropsPastOnesAndRefreshes() throws Exception {
    // Today is set to 09:00, and the nextNote setting enables the next-task notification checked
    // last.
    TestDb.clockAt(ctx, "2026-03-10", 9, 0);
    TestDb.meta(ctx, "settings", "{\"nextNote\":true}");
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    View today = widgets.getViewFor(widgets.createWidget(TodayWidget.class, R.layout.widget_today));
    TestDb.task(ctx, "a", "2026-03-10", "Write", "10:00", "low", false);
    long now = System.currentTimeMillis();
    // Three entries lie 1, 2 and 3 hours ahead, and one lies 1 second in the past.
    AlarmStore.put(ctx, "task", "t:1", now + 3_600_000L, new JSONObject().put("title", "Swim"));
    AlarmStore.put(ctx, "cycle", "2", now + 7_200_000L, null);
    AlarmStore.put(ctx, "cup", "1", now + 10_800_000L, null);
    AlarmStore.put(ctx, "task", "old", now - 1_000L, null);
    // The shadow's list is emptied, so only what the boot broadcast arms is seen afterwards.
    alarms.getScheduledAlarms().clear();

    ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // The boot work runs on a thread named "lorriza-boot"; the test waits up to 10 s for it to end
    // before asserting.
    for (Thread t : Thread.getAllStackTraces().keySet()) if ("lorriza-boot".equals(t.getName())) t.join(10_000);

    // Each future entry is armed again at exactly its stored time.
    assertEquals(now + 3_600_000L, armed(TaskAlarms.Receiver.class).get(0).getTriggerAtMs());
    assertEquals(now + 7_200_000L, armed(CycleNotes.Receiver.class).get(0).getTriggerAtMs());
    assertEquals(now + 10_800_000L, armed(CupNotes.Receiver.class).get(0).getTriggerAtMs());
    assertEquals(1, armed(ReminderScheduler.Receiver.class).size());
    // The past entry is dropped from the store rather than armed, leaving 3 entries.
    assertNull(stored("task", "old"));
    assertEquals(3, AlarmStore.all(ctx).size());
    // One task today and none done shows zero of one, in Persian digits, on the today widget.
    assertEquals("۰/۱", ((TextView) today.findViewById(R.id.todayCount)).getText().toString());
    // The next-task note names the only open task, "Write".
    assertEquals("Write", notes.getNotification(NextTaskNote.NOTE_ID).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void reminderWakePostsDueNoticesOnceAndArmsAgain() throws Exception {
    long before = System.currentTimeMillis();
    ReminderScheduler.schedule(ctx);
    List<ScheduledAlarm> wake = armed(ReminderScheduler.Receiver.class);
    assertEquals(1, wake.size());
    // The expected wake comes from nextWake with the same inputs schedule reads; the 5 s tolerance
    // covers the time that passes between the two calls.
    long expected = WidgetLogic.nextWake(before, WidgetData.intervalMillis(ctx),
        WidgetData.nextVariantChangeMs(ctx), WidgetData.treeNoticeWakeMs(ctx), WidgetData.streakNoticeWakeMs(ctx));
    assertTrue(Math.abs(wake.get(0).getTriggerAtMs() - expected) < 5_000L);
    // cancel removes the single wake alarm.
    ReminderScheduler.cancel(ctx);
    assertTrue(armed(ReminderScheduler.Receiver.class).isEmpty());

    // 20:30 with a five-day streak and nothing done today: the tree is in variant c and the
    // streak notice hour has come.
    TestDb.clockAt(ctx, "2026-03-10", 20, 30);
    TestDb.meta(ctx, "streak", "{\"count\":5}");
    TestDb.task(ctx, "a", "2026-03-10", "Write", "", "low", false);
    // ACTION_REMIND is sent straight to the receiver, as the wake alarm would send it.
    ctx.sendBroadcast(new Intent(ctx, ReminderScheduler.Receiver.class).setAction(ReminderScheduler.ACTION_REMIND));
    shadowOf(Looper.getMainLooper()).idle();
    // Notice 1004 opens the "tree" route, and notice 1005 opens "tasks".
    Notification tree = notes.getNotification(1004);
    assertEquals("درختت دارد خشک می‌شود", tree.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("tree", route(tree.contentIntent));
    Notification streak = notes.getNotification(1005);
    assertEquals("زنجیرهٔ ۵ روزه‌ات امشب می‌شکند", streak.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("tasks", route(streak.contentIntent));
    // Handling the wake arms the next one, still just one alarm.
    assertEquals(1, armed(ReminderScheduler.Receiver.class).size());

    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    ctx.sendBroadcast(new Intent(ctx, ReminderScheduler.Receiver.class).setAction(ReminderScheduler.ACTION_REMIND));
    shadowOf(Looper.getMainLooper()).idle();
    // After the notices are dismissed, a second wake at the same hour posts nothing, so each
    // notice goes out once.
    assertEquals(0, notes.size());

    // The test notice uses id 1003 and carries a content intent to open the app.
    ReminderScheduler.showTest(ctx);
    assertEquals("اعلان‌ها کار می‌کنند", notes.getNotification(1003).extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(notes.getNotification(1003).contentIntent);
  }
}
