/*
 * Supplies the rows of the today widget's list. Each factory keeps its own copy of today's rows,
 * digit set and priority colours, and reloads all three when created and whenever the widget
 * notifies a data change. getViewAt turns one row into a view whose tap fill-ins merge with
 * TodayWidget's row template.
 */
package com.lorriza.planner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayWidgetService extends RemoteViewsService {

  @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new TodayFactory(getApplicationContext());
  }

  static class TodayFactory implements RemoteViewsFactory {
    private final Context ctx;
    private final List<TaskRows.Row> rows = new ArrayList<TaskRows.Row>();
    private String[] digits;
    private JSONObject prioColors;
    static final int TITLE_COLOR = 0xFFEEF1FF;
    static final int DONE_COLOR = 0xFF8D95B5;

    TodayFactory(Context c) { ctx = c; }

    @Override public void onCreate() { reload(); }
    @Override public void onDataSetChanged() { reload(); }

    /**
     * Rows are cleared first and each source is read in its own try, so a failed task read leaves
     * an empty list, and failed colours leave every pin transparent.
     */
    private void reload() {
      rows.clear();
      try { rows.addAll(TaskRows.today(ctx)); } catch (Exception e) { /* pass */ }
      try {
        digits = WidgetData.digitsOf(WidgetData.readAssetJson(ctx, "www/config/ui.json"));
      } catch (Exception e) { digits = null; }
      try {
        JSONObject rules = WidgetData.readAssetJson(ctx, "www/config/rules.json");
        prioColors = new JSONObject();
        JSONArray arr = rules.optJSONArray("priorities");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          // Builds a map from priority id to colour string; a later duplicate id overwrites an
          // earlier one.
          if (o != null) prioColors.put(o.optString("id", ""), o.optString("color", ""));
        }
      } catch (Exception e) { prioColors = null; }
    }

    @Override public void onDestroy() { rows.clear(); }
    @Override public int getCount() { return rows.size(); }
    /**
     * Ids are list positions, which change as rows reorder, so they are reported as unstable.
     */
    @Override public long getItemId(int p) { return p; }
    @Override public boolean hasStableIds() { return false; }
    @Override public int getViewTypeCount() { return 1; }
    @Override public RemoteViews getLoadingView() { return null; }

    @Override public RemoteViews getViewAt(int pos) {
      RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today_row);
      // Positions outside the current list get a blank row.
      if (pos < 0 || pos >= rows.size()) return v;
      TaskRows.Row r = rows.get(pos);
      v.setTextViewText(R.id.rowTitle, titleText(r));
      v.setTextViewText(R.id.rowTime, (r.time == null || r.time.isEmpty())
          ? "" : WidgetData.persian(r.time, digits));
      v.setInt(R.id.rowPin, "setBackgroundColor", colorOf(r.priority));
      v.setInt(R.id.rowBoxIc, "setBackgroundResource",
          r.done ? R.drawable.widget_check_box_on : R.drawable.widget_check_box);
      v.setTextColor(R.id.rowTitle, r.done ? DONE_COLOR : TITLE_COLOR);
      // A done row's checkbox sends open rather than completing the task again; an open row's
      // checkbox sends done, which TodayRow handles in its default branch.
      Intent done = new Intent().putExtra("taskId", r.id)
          .putExtra(TodayWidget.EXTRA_WHAT, r.done ? TodayWidget.WHAT_OPEN : TodayWidget.WHAT_DONE);
      v.setOnClickFillInIntent(R.id.rowBox, done);
      Intent open = new Intent().putExtra("taskId", r.id)
          .putExtra(TodayWidget.EXTRA_WHAT, TodayWidget.WHAT_OPEN);
      v.setOnClickFillInIntent(R.id.rowOpen, open);
      return v;
    }

    /**
     * Strikes through the whole title, and only for done rows with a non-empty title.
     */
    static CharSequence titleText(TaskRows.Row r) {
      String t = r.title == null ? "" : r.title;
      if (r.done && !t.isEmpty()) {
        SpannableString s = new SpannableString(t);
        s.setSpan(new StrikethroughSpan(), 0, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
      }
      return t;
    }

    /**
     * An unknown priority, an empty colour, or one that Color.parseColor rejects all give a
     * transparent pin.
     */
    private int colorOf(String priority) {
      String c = prioColors == null ? "" : prioColors.optString(priority, "");
      if (c == null || c.isEmpty()) return Color.TRANSPARENT;
      try { return Color.parseColor(c); } catch (Exception e) { return Color.TRANSPARENT; }
    }
  }
}
