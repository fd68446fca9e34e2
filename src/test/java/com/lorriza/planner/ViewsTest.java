/*
 * Renders the home-screen surfaces under Robolectric with native graphics and checks what a user
 * sees: the tree widget, the today widget with its row factory, the quick-settings tile and the
 * ongoing next-task notification. Each test first writes a planner clock, settings and task rows
 * through TestDb, then builds views that read the same database. Row and notification actions
 * arrive as broadcasts that run only after the main looper is idled, and the tests then check that
 * the other widget and the list were redrawn.
 */
package com.lorriza.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * Returns the TextView's text as a plain String, so spans are dropped.
   */
  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test public void treeWidgetShowsStageVariantLabelsAndMessage() {
    long wall = TestDb.clockAt(ctx, "2026-03-10", 15, 0);
    TestDb.task(ctx, "p1", "2026-03-08", "old", "", "low", true);
    TestDb.task(ctx, "p2", "2026-03-09", "old", "", "low", true);
    TestDb.task(ctx, "t1", "2026-03-10", "Run", "", "low", true);
    TestDb.task(ctx, "t2", "2026-03-10", "Read", "", "low", false);
    // Done 200 minutes ago: past the 180-minute step, so the tree shows variant "b".
    TestDb.exec(ctx, "UPDATE tasks SET completed_at=? WHERE id='t1'",
        TestDb.isoAtWall(wall - 200 * TestDb.MINUTE));
    // The streak label shows this count, 4, in Persian digits.
    TestDb.meta(ctx, "streak", "{\"count\":4}");

    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    View root = widgets.getViewFor(widgets.createWidget(LorrizaWidget.class, R.layout.widget_lorriza));

    assertEquals("۴ روز پیاپی", text(root, R.id.widgetStreak));
    // Only today's tasks count: t1 done of t1 and t2.
    assertEquals("۱ از ۲", text(root, R.id.widgetProgress));
    assertEquals("نهالت جوانه زد", text(root, R.id.widgetMessage));
    // The message text stays in the layout but hidden; the same words reach the user as the art
    // image's content description.
    assertEquals(View.GONE, root.findViewById(R.id.widgetMessage).getVisibility());
    ImageView art = root.findViewById(R.id.widgetMessageArt);
    assertEquals(View.VISIBLE, art.getVisibility());
    assertEquals("نهالت جوانه زد", art.getContentDescription());
    ProgressBar bar = root.findViewById(R.id.widgetGrowthBar);
    // Growth bar at stage 2 of a maximum of 3.
    assertEquals(3, bar.getMax());
    assertEquals(2, bar.getProgress());
    // Stage 2 of 3 draws a circle of radius 32 in variant b's yellow.
    Bitmap tree = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.widgetTree)).getDrawable()).getBitmap();
    // The centre (48, 48) and a point 28 px right of it fall inside the radius of 32 and are
    // yellow; 38 px right falls outside and is fully transparent.
    assertEquals(0xFFFDD835, tree.getPixel(48, 48));
    assertEquals(0xFFFDD835, tree.getPixel(48 + 28, 48));
    assertEquals(0, tree.getPixel(48 + 38, 48));

    // A click on the root opens MainActivity, and building the widget has already scheduled an
    // alarm.
    root.findViewById(R.id.widgetRoot).performClick();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
        .getNextScheduledAlarm());
  }

  @Test public void todayWidgetListsTodaysTasksAndCompletesATappedBox() {
    TestDb.clockAt(ctx, "2026-03-10", 9, 0);
    TestDb.meta(ctx, "settings", "{\"sortKeys\":[{\"k\":\"time\",\"d\":\"asc\"}]}");
    TestDb.task(ctx, "a", "2026-03-10", "Write", "10:00", "low", false);
    TestDb.task(ctx, "b", "2026-03-10", "Call", "", "high", false);
    TestDb.task(ctx, "c", "2026-03-10", "Walk", "07:00", "mid", true);
    TestDb.task(ctx, "d", "2026-03-10", "Cook", "08:30", "mid", false);
    TestDb.task(ctx, "y", "2026-03-09", "Yesterday", "", "low", false);
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    View today = widgets.getViewFor(widgets.createWidget(TodayWidget.class, R.layout.widget_today));
    View tree = widgets.getViewFor(widgets.createWidget(LorrizaWidget.class, R.layout.widget_lorriza));
    assertEquals("امروز", text(today, R.id.todayTitle));
    // Yesterday's task is left out: 1 of today's 4 is done.
    assertEquals("۱/۴", text(today, R.id.todayCount));

    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(TodayWidgetService.class)
        .onGetViewFactory(new Intent(ctx, TodayWidgetService.class));
    rows.onCreate();
    // With time ascending, the timed open rows come first (08:30, then 10:00), then the untimed
    // Call, and the done Walk last.
    assertEquals(4, rows.getCount());
    String[] titles = {"Cook", "Write", "Call", "Walk"};
    FrameLayout parent = new FrameLayout(ctx);
    for (int i = 0; i < 4; i++) {
      assertEquals(titles[i], text(rows.getViewAt(i).apply(ctx, parent), R.id.rowTitle));
    }
    View cook = rows.getViewAt(0).apply(ctx, parent);
    assertEquals("۰۸:۳۰", text(cook, R.id.rowTime));
    // The mid-priority pin is drawn in this orange.
    assertEquals(0xFFFB8C00, ((ColorDrawable) cook.findViewById(R.id.rowPin).getBackground()).getColor());
    CharSequence walk = ((TextView) rows.getViewAt(3).apply(ctx, parent).findViewById(R.id.rowTitle)).getText();
    // A done row's title carries exactly one strikethrough span.
    assertEquals(1, ((Spanned) walk).getSpans(0, walk.length(), StrikethroughSpan.class).length);

    // WHAT_DONE for d marks Cook done once the looper is idled, and both widgets redraw: 2 of 4.
    ctx.sendBroadcast(new Intent(ctx, TodayRow.class).setAction(TodayWidget.ACTION_ROW)
        .putExtra("taskId", "d").putExtra(TodayWidget.EXTRA_WHAT, TodayWidget.WHAT_DONE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("۲/۴", text(today, R.id.todayCount));
    assertEquals("۲ از ۴", text(tree, R.id.widgetProgress));
    // The factory reloads only on onDataSetChanged, after which the now-done Cook moves to the
    // last place.
    rows.onDataSetChanged();
    assertEquals("Cook", text(rows.getViewAt(3).apply(ctx, parent), R.id.rowTitle));

    ctx.sendBroadcast(new Intent(ctx, TodayRow.class).setAction(TodayWidget.ACTION_ROW)
        .putExtra("taskId", "a").putExtra(TodayWidget.EXTRA_WHAT, TodayWidget.WHAT_OPEN));
    shadowOf(Looper.getMainLooper()).idle();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // WHAT_OPEN starts an activity whose data carries the route task:a.
    assertEquals("task:a", opened.getData().getSchemeSpecificPart());
  }

  @Test public void tileClickTogglesBetweenIconAndWeightedProgressRing() {
    TestDb.clockAt(ctx, "2026-03-10", 9, 0);
    TestDb.task(ctx, "h", "2026-03-10", "High", "", "high", true);
    TestDb.task(ctx, "m", "2026-03-10", "Mid", "", "mid", false);
    TestDb.task(ctx, "l", "2026-03-10", "Low", "", "low", false);
    LorrizaTile service = Robolectric.setupService(LorrizaTile.class);
    service.onStartListening();
    Tile tile = service.getQsTile();
    assertEquals("پیشرفت امروز", tile.getLabel());
    // Before any click the tile is inactive and shows the plain icon resource.
    assertEquals(Tile.STATE_INACTIVE, tile.getState());
    assertEquals(R.drawable.ic_tile, tile.getIcon().getResId());

    service.onClick();
    assertEquals(Tile.STATE_ACTIVE, tile.getState());
    // 3 of 6 weight done: the bright arc runs from twelve to six o'clock, the left half stays dim.
    Bitmap ring = tile.getIcon().getBitmap();
    // Pixel (181, 96) lies on the ring's right side inside the done arc and is opaque white; (11,
    // 96) on the left keeps alpha 82.
    assertEquals(0xFFFFFFFF, ring.getPixel(181, 96));
    assertEquals(82, Color.alpha(ring.getPixel(11, 96)));

    // A second click switches back to the inactive state and the icon resource.
    service.onClick();
    assertEquals(Tile.STATE_INACTIVE, tile.getState());
    assertEquals(R.drawable.ic_tile, tile.getIcon().getResId());
  }

  @Test public void nextTaskNoteFollowsTheNextOpenTaskUntilDoneOrOff() throws Exception {
    TestDb.clockAt(ctx, "2026-03-10", 9, 0);
    TestDb.meta(ctx, "settings", "{\"nextNote\":true}");
    TestDb.task(ctx, "a", "2026-03-10", "Write", "10:00", "low", false);
    // With nextNote on, the earliest timed open task, Cook at 08:30, is shown ahead of Write at
    // 10:00.
    TestDb.task(ctx, "b", "2026-03-10", "Cook", "08:30", "mid", false);
    ShadowNotificationManager notes = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    NextTaskNote.refresh(ctx);
    Notification note = notes.getNotification(NextTaskNote.NOTE_ID);
    assertEquals("Cook", note.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("ساعت ۰۸:۳۰", note.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.FLAG_ONGOING_EVENT, note.flags & Notification.FLAG_ONGOING_EVENT);
    assertEquals("انجام شد", note.actions[0].title);

    // Sending the done action completes Cook, and after the looper runs the note moves on to
    // Write. Completing Write leaves no open task, so the note is removed.
    note.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    note = notes.getNotification(NextTaskNote.NOTE_ID);
    assertEquals("Write", note.extras.getString(Notification.EXTRA_TITLE));
    note.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(notes.getNotification(NextTaskNote.NOTE_ID));

    TestDb.task(ctx, "c", "2026-03-10", "Read", "", "low", false);
    // A row written directly needs an explicit refresh, and a task without a time shows the
    // untimed label.
    NextTaskNote.refresh(ctx);
    assertEquals("بی‌ساعت", notes.getNotification(NextTaskNote.NOTE_ID).extras.getString(Notification.EXTRA_TEXT));
    TestDb.meta(ctx, "settings", "{\"nextNote\":false}");
    // Turning nextNote off removes the note even though Read is still open.
    NextTaskNote.refresh(ctx);
    assertNull(notes.getNotification(NextTaskNote.NOTE_ID));
  }
}
