package com.lorriza.planner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Shared helpers: CSS color parsing, the uncaught-crash catcher with its
 * optional background report, and access to the saved crash text.
 */
public final class Safe {
  private static final String CONFIG_ASSET = "www/config/rules.json";
  private static final String CRASH_FILE = "last-crash.txt";

  private Safe() {}

  /** Parse a CSS color: hex, rgb()/rgba() with numbers or percentages, or a
   *  name Color.parseColor knows.
   *  @return the ARGB int, or {@code fallback} when @param css is empty or unreadable. */
  public static int color(String css, int fallback) {
    if (css == null) return fallback;
    css = css.trim();
    if (css.isEmpty()) return fallback;
    try {
      // hex; CSS puts alpha last in #RRGGBBAA, Color.parseColor reads it first
      if (css.charAt(0) == '#') return Color.parseColor(css.length() == 9 ? "#" + css.substring(7) + css.substring(1, 7) : css);
      String s = css.toLowerCase(Locale.US);
      if (s.startsWith("rgb")) {
        int o = s.indexOf('('), c = s.indexOf(')');
        if (o < 0 || c <= o) return fallback;
        String[] p = s.substring(o + 1, c).split("[,/]");
        if (p.length < 3) return fallback;
        int a = p.length > 3 ? alpha(p[3]) : 255;
        return Color.argb(a, channel(p[0]), channel(p[1]), channel(p[2]));
      }
      // named colors ("red") — Color.parseColor's own table, which lacks "transparent"
      if (s.equals("transparent")) return Color.TRANSPARENT;
      return Color.parseColor(s);
    } catch (Exception e) {
      return fallback;
    }
  }

  /** "128", "50%" -> 0-255. CSS channels can be percentages. */
  private static int channel(String x) {
    x = x.trim();
    double v = x.endsWith("%") ? Double.parseDouble(x.substring(0, x.length() - 1)) * 255 / 100 : Double.parseDouble(x);
    return clamp((int) Math.round(v));
  }
  /** "0.5", "50%" -> 0-255 — alpha may legally be either. */
  private static int alpha(String x) {
    x = x.trim();
    double v = x.endsWith("%") ? Double.parseDouble(x.substring(0, x.length() - 1)) / 100.0 : Double.parseDouble(x);
    return clamp((int) Math.round(v * 255));
  }

  private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

  /** Installs an uncaught-exception handler: the stack trace goes to a local
   *  file, is sent to the server unless the config turns crash auto-send off,
   *  and the previous handler then runs as before. */
  public static void install(final Context ctx) {
    final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread t, Throwable e) {
        String trace = "";
        try {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
          pw.println("thread: " + t.getName());
          pw.println("android: " + Build.VERSION.SDK_INT + " / "
              + Build.MANUFACTURER + " " + Build.MODEL);
          e.printStackTrace(pw);
          pw.flush();
          trace = sw.toString();
          FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), CRASH_FILE));
          fos.write(trace.getBytes("UTF-8"));
          fos.close();
        } catch (Throwable ignore) {}
        // self-report (opt-out by config), waiting at most SEND_BUDGET_MS
        // before the process is allowed to die
        try { if (!trace.isEmpty() && autoSendOn(ctx)) report(ctx, "crash", trace, SEND_BUDGET_MS); } catch (Throwable ignore) {}
        if (prev != null) prev.uncaughtException(t, e);
      }
    });
  }

  // ── shared anonymous reporting ──
  // device_id is one random ID per install; the body carries that id, the
  // app/device line and the payload.
  private static final int CONNECT_MS = 1200;
  private static final int SEND_BUDGET_MS = 1500;

  /** Send a report to the configured server on a daemon thread; joinMs
   *  bounds a blocking caller's wait. Does nothing when no URL is configured.
   *  @param kind e.g. "crash" */
  static void report(Context ctx, String kind, String text, int joinMs) {
    final String base = serverUrl(ctx);
    if (base.isEmpty()) return;
    final String body = "{\"kind\":" + q(kind) + ",\"text\":" + q(text)
        + ",\"device\":" + q(deviceId(ctx)) + ",\"app\":" + q(appLine(ctx)) + "}";
    Thread send = new Thread(new Runnable() { @Override public void run() {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(base + "/v1/feedback").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setConnectTimeout(CONNECT_MS); c.setReadTimeout(CONNECT_MS);
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.close();
        c.getResponseCode();
      } catch (Throwable ignore) {
      } finally { if (c != null) c.disconnect(); }
    } });
    send.setDaemon(true);
    try {
      send.start();
      if (joinMs > 0) send.join(joinMs);
    } catch (Throwable ignore) {}
  }

  private static String deviceId(Context ctx) {
    try {
      SharedPreferences sp = ctx.getSharedPreferences("lorriza", Context.MODE_PRIVATE);
      String id = sp.getString("device_id", "");
      if (id == null || id.isEmpty()) {
        id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        sp.edit().putString("device_id", id).apply();
      }
      return id;
    } catch (Throwable e) { return ""; }
  }

  private static String appLine(Context ctx) {
    try { return AppVersion.name(ctx) + " (" + AppVersion.code(ctx) + ") / android "
        + Build.VERSION.SDK_INT + " / " + Build.MANUFACTURER + " "
        + Build.MODEL; }
    catch (Throwable e) { return ""; }
  }

  static boolean autoSendOn(Context ctx) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(
          ctx.getAssets().open(CONFIG_ASSET), "UTF-8"));
      return WidgetLogic.crashAutoSend(in);
    } catch (Throwable e) {
      return true; // unreadable config: report by default
    } finally { try { if (in != null) in.close(); } catch (Throwable x) {} }
  }

  static String serverUrl(Context ctx) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(
          ctx.getAssets().open(CONFIG_ASSET), "UTF-8"));
      String ln;
      while ((ln = in.readLine()) != null) {
        int k = ln.indexOf("\"server_url\"");
        if (k < 0) continue;
        int c = ln.indexOf(':', k);
        int a = ln.indexOf('"', c + 1);
        int b = ln.indexOf('"', a + 1);
        if (c < 0 || a < 0 || b <= a) return "";
        String v = ln.substring(a + 1, b).trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v.startsWith("http") ? v : "";
      }
    } catch (Throwable e) {
    } finally { try { if (in != null) in.close(); } catch (Throwable x) {} }
    return "";
  }

  // minimal JSON string quoting
  private static String q(String s) {
    if (s == null) s = "";
    StringBuilder o = new StringBuilder(s.length() + 16).append('"');
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '"' || ch == '\\') o.append('\\').append(ch);
      else if (ch == '\n') o.append("\\n");
      else if (ch == '\r') o.append("\\r");
      else if (ch == '\t') o.append("\\t");
      else if (ch < 0x20) o.append(String.format(Locale.US, "\\u%04x", (int) ch));
      else o.append(ch);
    }
    return o.append('"').toString();
  }

  /** The text of the most recent crash, or "" when none has been recorded. */
  public static String lastCrash(Context ctx) {
    try {
      File f = new File(ctx.getFilesDir(), CRASH_FILE);
      if (!f.exists()) return "";
      byte[] buf = new byte[(int) Math.min(f.length(), 8000)];
      FileInputStream in = new FileInputStream(f);
      int n = in.read(buf);
      in.close();
      return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
    } catch (Exception e) { return ""; }
  }

  public static void clearCrash(Context ctx) {
    try { new File(ctx.getFilesDir(), CRASH_FILE).delete(); } catch (Exception ignore) {}
  }
}
