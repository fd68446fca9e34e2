/*
 * Calls NativeBridge the way the page does, on an activity started at route "tasks": the clipboard
 * copy, crash capture and reporting, rewarded ads answered through evaluated JavaScript, and PDF
 * writing through PdfMaker with a test print adapter. It also drives ShotProvider directly through
 * a ContentResolver, checking which paths it lets the app read and write under the cache
 * directory.
 */
package com.lorriza.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PdfMaker;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.OpenableColumns;

import feedback.FeedbackServer;
import ir.tapsell.plus.TapsellPlus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private ShadowWebView page;

  /**
   * The page shadow is kept in a field so the ad test can read the last JavaScript the bridge
   * evaluated.
   */
  private MainActivity.NativeBridge start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        MainActivity.routeIntent(ctx, "tasks")).setup().get();
    page = MainActivityTest.pageOf(activity);
    return (MainActivity.NativeBridge) page.getJavascriptInterface("NativeBridge");
  }

  @Test public void copyPutsTextOnTheClipboardAndRefusesEmptyText() {
    MainActivity.NativeBridge bridge = start();
    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(bridge.copy("milk, bread"));
    assertEquals("milk, bread", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // Empty text returns false and leaves the earlier clip in place.
    assertFalse(bridge.copy(""));
    assertEquals("milk, bread", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void crashIsSavedReportedAndHandedToThePreviousHandler() throws Exception {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> passedOn = new ArrayList<>();
    // This handler is set before start(), so it is the one in place when onCreate installs Safe;
    // passedOn then shows the crash is passed on to it.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
    // The local server listens on the port of Safe's report URL and keeps each request body it
    // receives.
    FeedbackServer server = FeedbackServer.start(URI.create(Safe.serverUrl(ctx)).getPort());
    try {
      MainActivity.NativeBridge bridge = start();
      Thread worker = new Thread(() -> { throw new IllegalStateException("boom-42"); }, "worker");
      worker.start();
      worker.join(10_000);
      String trace = bridge.lastCrash();
      assertTrue(trace.contains("thread: worker"));
      assertTrue(trace.contains("IllegalStateException: boom-42"));
      assertEquals(1, server.bodies().size());
      JSONObject report = new JSONObject(server.bodies().get(0));
      assertEquals("crash", report.getString("kind"));
      assertEquals(trace, report.getString("text"));
      // The report's app line opens with version name, version code in brackets, and the Android
      // API level.
      assertTrue(report.getString("app").startsWith("1.20 (212) / android 35"));
      assertEquals("boom-42", passedOn.get(0).getMessage());
      bridge.clearCrash();
      // After clearCrash the saved trace reads as an empty string.
      assertEquals("", bridge.lastCrash());
    } finally {
      server.stop();
      // The previous handler and server are restored and stopped even when an assertion fails.
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  @Test public void rewardedAdAnswersThePage() {
    MainActivity.NativeBridge bridge = start();
    assertTrue(bridge.showRewarded());
    // With no ad served, the answer comes at once as 'unavailable', and showRewarded still returns
    // true.
    assertEquals("window.onRewarded && onRewarded('unavailable')", page.getLastEvaluatedJavascript());
    TapsellPlus.serveOnce(true);
    assertTrue(bridge.showRewarded());
    // A served ad answers later, so the looper is advanced 600 ms before the page's call is
    // checked; serveOnce(true) ends in 'rewarded' and serveOnce(false) in 'cancelled'.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals("window.onRewarded && onRewarded('rewarded')", page.getLastEvaluatedJavascript());
    TapsellPlus.serveOnce(false);
    assertTrue(bridge.showRewarded());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals("window.onRewarded && onRewarded('cancelled')", page.getLastEvaluatedJavascript());
  }

  /** A print adapter that lays out one page and writes the given bytes, or fails its layout. */
  static class Pages extends PrintDocumentAdapter {
    final byte[] bytes;
    boolean finished;

    Pages(byte[] bytes) { this.bytes = bytes; }

    @Override public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
        LayoutResultCallback callback, Bundle extras) {
      // A null byte array stands for a page that cannot be laid out.
      if (bytes == null) callback.onLayoutFailed("no layout");
      else callback.onLayoutFinished(new PrintDocumentInfo.Builder("page.pdf").setPageCount(1).build(), true);
    }

    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal cancel,
        WriteResultCallback callback) {
      try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
        out.write(bytes);
      } catch (Exception e) {
        callback.onWriteFailed(e.toString());
        return;
      }
      callback.onWriteFinished(pages);
    }

    /**
     * finished records that onFinish was called, whatever the outcome.
     */
    @Override public void onFinish() { finished = true; }
  }

  @Test public void pdfIsTrueOnlyForANonEmptyFileAndTheAdapterIsAlwaysFinished() {
    File out = new File(ctx.getCacheDir(), "page.pdf");
    boolean[] result = new boolean[1];
    // Three cases: non-empty bytes give true, an empty array writes an empty file and gives false,
    // and null fails at layout and gives false.
    for (byte[] bytes : new byte[][] {"%PDF-1.4 page".getBytes(StandardCharsets.US_ASCII), new byte[0], null}) {
      Pages pages = new Pages(bytes);
      PdfMaker.write(pages, new PrintAttributes.Builder().build(), out, ok -> result[0] = ok);
      assertEquals(bytes != null && bytes.length > 0, result[0]);
      assertTrue(pages.finished);
    }
  }

  @Test public void shotProviderServesSharedAndCameraFilesOnly() throws Exception {
    // The provider is registered under the authority the activity's share call builds its URIs
    // with.
    Robolectric.setupContentProvider(ShotProvider.class, MainActivity.SHOT_AUTHORITY);
    ContentResolver resolver = ctx.getContentResolver();
    File shared = new File(ctx.getCacheDir(), "shared/list.pdf");
    shared.getParentFile().mkdirs();
    Files.write(shared.toPath(), "%PDF".getBytes(StandardCharsets.US_ASCII));
    Uri pdf = Uri.parse("content://" + MainActivity.SHOT_AUTHORITY + "/shared/list.pdf");
    try (InputStream in = resolver.openInputStream(pdf)) {
      assertEquals("%PDF", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
    Uri photo = Uri.parse("content://" + MainActivity.SHOT_AUTHORITY + "/camera/shot.jpg");
    try (OutputStream out = resolver.openOutputStream(photo)) {
      out.write(new byte[] {1, 2, 3});
    }
    // Writing through camera/shot.jpg lands in cache/camera, 3 bytes.
    assertEquals(3, new File(ctx.getCacheDir(), "camera/shot.jpg").length());
    try (Cursor c = resolver.query(pdf, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("list.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // Size is the file length: "%PDF" is 4 bytes.
      assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals("application/pdf", resolver.getType(pdf));
    assertEquals("image/jpeg", resolver.getType(photo));

    String base = "content://" + MainActivity.SHOT_AUTHORITY;
    // Each of these writes is refused: a shared file, a path climbing out of camera, and a
    // subfolder under camera.
    for (String refused : new String[] {"/shared/new.pdf", "/camera/../shared/x.jpg", "/camera/sub/x.jpg"}) {
      try {
        resolver.openOutputStream(Uri.parse(base + refused)).close();
        fail("write allowed: " + refused);
      } catch (FileNotFoundException expected) { }
    }
    // Each of these reads is refused: an encoded climb out of shared, an unknown root, a file that
    // does not exist, and the bare shared folder.
    for (String refused : new String[] {"/shared/..%2Fcamera%2Fshot.jpg", "/files/list.pdf", "/shared/missing.pdf", "/shared/"}) {
      try {
        resolver.openInputStream(Uri.parse(base + refused)).close();
        fail("read allowed: " + refused);
      } catch (FileNotFoundException expected) { }
    }
  }
}
