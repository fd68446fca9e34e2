/*
 * Handles taps on today-list rows: an open request starts the app at the task's route, and any
 * other request completes the task directly and then calls TaskActions.refreshAll.
 */
package com.lorriza.planner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TodayRow extends BroadcastReceiver {

  @Override public void onReceive(Context ctx, Intent intent) {
    if (intent == null || !TodayWidget.ACTION_ROW.equals(intent.getAction())) return;
    String id = intent.getStringExtra("taskId");
    String what = intent.getStringExtra(TodayWidget.EXTRA_WHAT);
    if (TodayWidget.WHAT_OPEN.equals(what)) {
      try {
        Intent open = MainActivity.routeIntent(ctx, "task:" + id);
        // Starting an activity from a receiver context requires a new task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(open);
      } catch (Exception e) { /* pass */ }
      return;
    }
    // default: the checkbox — complete the task here without opening the app
    try { TaskRows.complete(ctx, id); } catch (Exception e) { /* pass */ }
    TaskActions.refreshAll(ctx);
  }
}
