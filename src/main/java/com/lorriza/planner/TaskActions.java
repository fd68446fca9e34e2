package com.lorriza.planner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** دریافت‌کنندهٔ اکشنِ «انجام شد» برای یک تسک؛ تسک را کامل می‌کند و نماها را تازه می‌کند. */
public class TaskActions extends BroadcastReceiver {
  public static final String ACTION_DONE = "com.lorriza.planner.TASK_DONE";
  public static final String EXTRA_ID = "taskId";

  static Intent doneIntent(Context context, String id) {
    return new Intent(context, TaskActions.class)
        .setAction(ACTION_DONE)
        .putExtra(EXTRA_ID, id == null ? "" : id);
  }

  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null || !ACTION_DONE.equals(intent.getAction())) return;
    String id = intent.getStringExtra(EXTRA_ID);
    // A failed completion is swallowed, so the views are still refreshed.
    try { TaskRows.complete(context, id); } catch (Exception ignored) {}
    refreshAll(context);
  }

  /** ویجت‌ها و یادداشتِ تسکِ بعدی را تازه می‌کند. */
  static void refreshAll(Context context) {
    // Each refresh has its own try, so one failing view does not stop the others from updating.
    try { TodayWidget.refresh(context); } catch (Exception ignored) {}
    try { LorrizaWidget.refresh(context); } catch (Exception ignored) {}
    try { NextTaskNote.refresh(context); } catch (Exception ignored) {}
  }
}
