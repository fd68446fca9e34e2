/*
 * Tests WidgetData's one-shot notices and the reminder check, each against tasks, goals and
 * settings written through TestDb at a fixed day and hour. Every take call returns its text once
 * when its condition holds and null on the next call, and shouldRemind turns false in the late
 * hours or once the day's task is done.
 */
package com.lorriza.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test public void growthNoticeIsSaidOnceWhenTheStageRises() {
    // With no finished tasks there is no notice; tasks completed on the two previous days raise
    // the stage, and that rise is reported once.
    TestDb.clockAt(ctx, "2026-03-10", 10, 0);
    assertNull(WidgetData.takeGrowthNotice(ctx));
    TestDb.task(ctx, "p1", "2026-03-08", "old", "", "low", true);
    TestDb.task(ctx, "p2", "2026-03-09", "old", "", "low", true);
    assertEquals("نهالت جوانه زد", WidgetData.takeGrowthNotice(ctx));
    assertNull(WidgetData.takeGrowthNotice(ctx));
  }

  @Test public void goalNudgeIsSaidOncePerIdleStep() {
    TestDb.clockAt(ctx, "2026-03-10", 10, 0);
    // A goal created two days ago brings no nudge. Moving its creation back to nine days ago
    // brings one nudge, and asking again gives null.
    TestDb.exec(ctx, "INSERT INTO goals(id, profile, name, created_at) VALUES('g1', 'default', 'Persian', '2026-03-08T06:00:00.000+00:00')");
    assertNull(WidgetData.takeGoalNudge(ctx));
    TestDb.exec(ctx, "UPDATE goals SET created_at='2026-03-01T06:00:00.000+00:00'");
    assertEquals("هدف «Persian» یک هفته است که پیش نرفته", WidgetData.takeGoalNudge(ctx));
    assertNull(WidgetData.takeGoalNudge(ctx));
  }

  @Test public void studyNightIsSaidAtTheNightHourOnceADay() {
    TestDb.meta(ctx, "settings", "{\"study\":{\"on\":true},\"timers\":{\"s1\":{\"need\":3,\"spent\":60}}}");
    TestDb.exec(ctx, "INSERT INTO goals(id, profile, name) VALUES('g1', 'default', 'Persian')");
    TestDb.task(ctx, "s1", "2026-03-10", "Grammar", "", "low", false);
    TestDb.exec(ctx, "UPDATE tasks SET space='study', goal_id='g1'");
    TestDb.clockAt(ctx, "2026-03-10", 20, 10);
    // At 20:10 it is not yet the night hour, and at 21:10 the notice comes once.
    assertNull(WidgetData.takeStudyNight(ctx));
    TestDb.clockAt(ctx, "2026-03-10", 21, 10);
    assertEquals("۲ ساعت از Persian مانده", WidgetData.takeStudyNight(ctx));
    assertNull(WidgetData.takeStudyNight(ctx));
    long wake = WidgetData.studyNightWakeMs(ctx);
    // The wake is at 21:00 local time; adding the test offset turns the instant into that local
    // hour.
    assertEquals(21, WidgetLogic.hourOf(wake + TestDb.OFFSET_MINUTES * TestDb.MINUTE));
    assertTrue(wake > System.currentTimeMillis());
    TestDb.meta(ctx, "settings", "{}");
    // With study off in empty settings, there is no wake, shown by 0.
    assertEquals(0, WidgetData.studyNightWakeMs(ctx));
  }

  @Test public void remindsOutsideQuietHoursUntilTheDayIsDone() {
    TestDb.task(ctx, "a", "2026-03-10", "Write", "", "low", false);
    TestDb.clockAt(ctx, "2026-03-10", 10, 0);
    assertTrue(WidgetData.load(ctx).shouldRemind(ctx));
    TestDb.clockAt(ctx, "2026-03-10", 23, 30);
    // 23:30 falls in quiet hours, and after the only task is completed there is nothing left to
    // remind about.
    assertFalse(WidgetData.load(ctx).shouldRemind(ctx));
    TestDb.clockAt(ctx, "2026-03-10", 10, 0);
    TaskRows.complete(ctx, "a");
    assertFalse(WidgetData.load(ctx).shouldRemind(ctx));
  }
}
