package com.lorriza.planner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric: MainActivity opened at -Droute (default "tasks"), as the
 * launcher, a widget or a notification opens it. Not part of the test suite; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() {
    Context ctx = RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        MainActivity.routeIntent(ctx, System.getProperty("route", "tasks"))).setup().get();
    ShadowWebView page = MainActivityTest.pageOf(activity);
    System.out.println("page: " + page.getLastLoadedUrl());
    SqlBridge sql = (SqlBridge) page.getJavascriptInterface("SqlBridge");
    System.out.println("SqlBridge: " + sql.query("SELECT COUNT(*) AS tasks FROM tasks", null));
    System.out.println("NativeBridge: " + page.getJavascriptInterface("NativeBridge"));
    System.out.println("wake armed at: " + shadowOf(activity.getSystemService(
        android.app.AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());
  }
}
