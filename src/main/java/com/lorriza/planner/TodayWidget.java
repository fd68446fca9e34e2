/*
 * Builds the today widget: the header shows done/total from TaskRows.progress, the list is filled
 * by TodayWidgetService, and row taps go through one broadcast template to TodayRow while the add
 * and title buttons open app routes. refresh rebuilds every placed instance and then notifies the
 * list, which makes the list factory reload its rows.
 */
package com.lorriza.planner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class TodayWidget extends AppWidgetProvider {

  static final String ACTION_ROW = "com.lorriza.planner.WIDGET_ROW";
  static final String EXTRA_WHAT = "what";
  static final String WHAT_OPEN = "open";
  static final String WHAT_DONE = "done";

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      // Each instance is built in its own try, so one failure does not stop the rest.
      try { mgr.updateAppWidget(id, build(ctx, id)); } catch (Exception e) { /* pass */ }
    }
    try { mgr.notifyAppWidgetViewDataChanged(ids, R.id.todayList); } catch (Exception e) { /* pass */ }
  }

  public static void refresh(Context ctx) {
    try {
      AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TodayWidget.class));
      if (ids == null || ids.length == 0) return;
      for (int id : ids) mgr.updateAppWidget(id, build(ctx, id));
      mgr.notifyAppWidgetViewDataChanged(ids, R.id.todayList);
    } catch (Exception e) { /* pass */ }
  }

  static RemoteViews build(Context ctx, int id) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);
    String[] digits = null;
    try { digits = WidgetData.digitsOf(WidgetData.readAssetJson(ctx, "www/config/ui.json")); } catch (Exception e) { /* pass */ }
    int[] prog = TaskRows.progress(ctx);
    v.setTextViewText(R.id.todayTitle, text(ctx, "today_title"));
    // E.g. progress {5, 2} shows 2/5 before digit mapping.
    v.setTextViewText(R.id.todayCount, WidgetData.persian(prog[1] + "/" + prog[0], digits));
    v.setTextViewText(R.id.todayEmpty, text(ctx, "today_empty"));
    Intent svc = new Intent(ctx, TodayWidgetService.class);
    svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    // Intent equality ignores extras, so encoding the intent into its data URI keeps each widget
    // id's adapter intent distinct.
    svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
    v.setRemoteAdapter(R.id.todayList, svc);
    v.setEmptyView(R.id.todayList, R.id.todayEmpty);
    v.setPendingIntentTemplate(R.id.todayList, rowTemplate(ctx));
    // Request codes 1 and 2 keep the two activity PendingIntents from replacing one another.
    v.setOnClickPendingIntent(R.id.todayAdd, PendingIntent.getActivity(
        ctx, 1, MainActivity.routeIntent(ctx, "add"), flags()));
    v.setOnClickPendingIntent(R.id.todayTitle, PendingIntent.getActivity(
        ctx, 2, MainActivity.routeIntent(ctx, "tasks"), flags()));
    return v;
  }

  @Override public void onReceive(Context ctx, Intent intent) {
    if (intent != null && ACTION_ROW.equals(intent.getAction())) return; // handled by TodayRow
    super.onReceive(ctx, intent);
  }

  static PendingIntent rowTemplate(Context ctx) {
    Intent t = new Intent(ctx, TodayRow.class).setAction(ACTION_ROW);
    // the rows' fill-in intents merge into this template, so it is mutable
    // from API 31; below that the flag does not exist
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
    return PendingIntent.getBroadcast(ctx, 0, t, flags);
  }

  /**
   * Returns widget.<key> from rules.json, or an empty string when it is missing or unreadable.
   */
  static String text(Context ctx, String key) {
    try {
      JSONObject rules = WidgetData.readAssetJson(ctx, "www/config/rules.json");
      JSONObject w = rules.optJSONObject("widget");
      return w == null ? "" : w.optString(key, "");
    } catch (Exception e) { return ""; }
  }

  /**
   * The activity intents get no fill-in, so they can be immutable.
   */
  static int flags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}
