package com.lorriza.planner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PdfMaker;
import android.print.PrintAttributes;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

/**
 * The app's start: the planner page from the assets in a WebView, with SqlBridge on the app's
 * database and NativeBridge for the rest of what the page calls.
 */
public class MainActivity extends Activity {
  static final String PAGE = "file:///android_asset/www/index.html";
  static final String ROUTE_SCHEME = "lorriza";
  static final String PDF_NAME = "lorriza.pdf";
  static final String SHOT_AUTHORITY = "com.lorriza.planner.shots";

  /** The context the crash handler was installed for, so a new activity does not chain another. */
  private static Context crashContext;

  private WebView web;
  private SQLiteDatabase db;
  private RewardedAds ads;

  /**
   * The route travels in the intent's data, so PendingIntents for different routes stay distinct
   * even under one request code.
   */
  public static Intent routeIntent(Context ctx, String route) {
    return new Intent(ctx, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.fromParts(ROUTE_SCHEME, route == null ? "" : route, null));
  }

  /** The page at the intent's route; a launcher intent opens "tasks". */
  static String pageOf(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    String route = data != null && ROUTE_SCHEME.equals(data.getScheme())
        ? data.getSchemeSpecificPart() : "";
    return PAGE + "#" + (route == null || route.isEmpty() ? "tasks" : Uri.encode(route, ":"));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context app = getApplicationContext();
    if (crashContext != app) {
      crashContext = app;
      Safe.install(app);
    }
    db = new DbHelper(this).getWritableDatabase();
    ads = new RewardedAds(this, BuildConfig.TAPSELL_KEY, BuildConfig.TAPSELL_ZONE_REWARDED);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new SqlBridge(db), "SqlBridge");
    web.addJavascriptInterface(new NativeBridge(), "NativeBridge");
    setContentView(web);
    web.loadUrl(pageOf(getIntent()));
    ReminderScheduler.schedule(this);
    String notices = Manifest.permission.POST_NOTIFICATIONS;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(notices) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {notices}, 1);
    }
  }

  /** Each return to the front is an open, also when singleTask brings back the running page. */
  @Override protected void onResume() {
    super.onResume();
    WidgetData.noteOpen(this);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    web.loadUrl(pageOf(intent));
  }

  @Override protected void onDestroy() {
    db.close();
    super.onDestroy();
  }

  /** Shares a finished PDF from cache/shared through ShotProvider. */
  void share(File file) {
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM,
            Uri.parse("content://" + SHOT_AUTHORITY + "/shared/" + file.getName()))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(Intent.createChooser(send, null));
  }

  /** The app's native parts for the page; each method is one call into them. */
  class NativeBridge {
    private final Context ctx = MainActivity.this;

    @JavascriptInterface public boolean copy(String text) { return Clip.put(ctx, text); }

    @JavascriptInterface public String lastCrash() { return Safe.lastCrash(ctx); }

    @JavascriptInterface public void clearCrash() { Safe.clearCrash(ctx); }

    /** True while the request is under way; the outcome reaches the page's onRewarded(state). */
    @JavascriptInterface public boolean showRewarded() {
      return ads.show(new RewardedAds.Sink() {
        @Override public void result(String state) {
          web.evaluateJavascript("window.onRewarded && onRewarded('" + state + "')", null);
        }
      });
    }

    /** Writes the page to cache/shared as a PDF and shares it when the file is not empty. */
    @JavascriptInterface public void sharePdf() {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          File dir = new File(getCacheDir(), "shared");
          dir.mkdirs();
          final File out = new File(dir, PDF_NAME);
          PrintAttributes attrs = new PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
              .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
              .build();
          PdfMaker.write(web.createPrintDocumentAdapter(PDF_NAME), attrs, out, new PdfMaker.Done() {
            @Override public void done(boolean ok) {
              if (ok) share(out);
            }
          });
        }
      });
    }

    @JavascriptInterface public boolean setAlarm(String id, String day, int hour, int minute,
        String title, int snoozeMinutes, int count) {
      return TaskAlarms.set(ctx, id, day, hour, minute, title, snoozeMinutes, count);
    }

    @JavascriptInterface public boolean setAlarmAt(String id, long at, String title) {
      return TaskAlarms.setAt(ctx, id, at, title);
    }

    @JavascriptInterface public void clearAlarm(String id) { TaskAlarms.clear(ctx, id); }

    @JavascriptInterface public boolean setCycleNote(int slot, String date, int hour, int minute,
        String title, String body) {
      return CycleNotes.set(ctx, slot, date, hour, minute, title, body);
    }

    @JavascriptInterface public void clearCycleNotes() { CycleNotes.clearAll(ctx); }

    @JavascriptInterface public boolean setCupNote(int slot, String atMillis, String title,
        String body) {
      return CupNotes.set(ctx, slot, atMillis, title, body);
    }

    @JavascriptInterface public void clearCupNotes() { CupNotes.clearAll(ctx); }

    /** After the page changed tasks or settings: redraw the views and arm the wake again. */
    @JavascriptInterface public void refresh() {
      TaskActions.refreshAll(ctx);
      ReminderScheduler.schedule(ctx);
    }

    @JavascriptInterface public void testNotification() { ReminderScheduler.showTest(ctx); }

    @JavascriptInterface public void setSkew(long skewMs) { WidgetData.setSkew(ctx, skewMs); }
  }
}
