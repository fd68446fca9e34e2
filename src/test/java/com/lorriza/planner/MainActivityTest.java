/*
 * Starts MainActivity under Robolectric with a route intent and checks the page URL it loads. It
 * checks that the page's SqlBridge writes to the same database file DbHelper opens and refuses an
 * ATTACH statement. It also checks the notification permission request, the wake alarm armed in
 * onCreate, and the open time recorded on each resume, including after a new intent brings the
 * running activity back.
 */
package com.lorriza.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The activity sets its WebView as the content view, so it is the only child of
   * android.R.id.content.
   */
  static ShadowWebView pageOf(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return shadowOf((WebView) content.getChildAt(0));
  }

  @Test public void opensTheRouteWithSqlBridgeOnTheAppDatabase() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(
        MainActivity.class, MainActivity.routeIntent(ctx, "task:7")).setup();
    ShadowWebView page = pageOf(controller.get());
    // pageOf keeps ':' unencoded, so route "task:7" reaches the page as "#task:7".
    assertEquals("file:///android_asset/www/index.html#task:7", page.getLastLoadedUrl());

    SqlBridge sql = (SqlBridge) page.getJavascriptInterface("SqlBridge");
    // exec takes the SQL and a JSON array of bind values and answers {"ok":true}; done is not
    // given, so the schema's default 0 applies.
    assertEquals("{\"ok\":true}", sql.exec(
        "INSERT INTO tasks(id, profile, title, date) VALUES(?, ?, ?, ?)",
        "[\"7\", \"default\", \"Read\", \"2026-12-17\"]"));
    JSONObject rows = new JSONObject(sql.query("SELECT id, title, done FROM tasks WHERE id=?", "[\"7\"]"));
    assertEquals("Read", rows.getJSONArray("rows").getJSONObject(0).getString("title"));
    assertEquals(0, rows.getJSONArray("rows").getJSONObject(0).getInt("done"));
    // A separate helper opening the same file sees the row, which shows the bridge writes to the
    // app database.
    SQLiteDatabase db = new DbHelper(ctx).getReadableDatabase();
    Cursor c = db.rawQuery("SELECT title FROM tasks WHERE id='7'", null);
    assertTrue(c.moveToFirst());
    assertEquals("Read", c.getString(0));
    c.close();
    db.close();
    assertEquals("{\"ok\":false,\"error\":\"sql_not_allowed\"}",
        sql.exec("ATTACH DATABASE 'x.db' AS x", null));

    // The first resume has stored a nonzero open time under open_ms in "lorriza_activity".
    long firstOpen = ctx.getSharedPreferences("lorriza_activity", 0).getLong("open_ms", 0);
    assertTrue(firstOpen > 0);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
        .getNextScheduledAlarm());
    // A day and more later by the page's clock, the running activity comes back to the front.
    long later = Duration.ofHours(30).toMillis();
    ((MainActivity.NativeBridge) page.getJavascriptInterface("NativeBridge")).setSkew(later);
    // The new intent goes through onNewIntent, which loads "#add". The following resume records
    // the open again, at least 30 hours later because of the skew set just before.
    controller.pause().stop().newIntent(MainActivity.routeIntent(ctx, "add")).restart().resume();
    assertEquals("file:///android_asset/www/index.html#add", page.getLastLoadedUrl());
    assertTrue(ctx.getSharedPreferences("lorriza_activity", 0).getLong("open_ms", 0)
        >= firstOpen + later);
  }
}
