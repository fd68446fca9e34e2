package com.lorriza.planner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.InputStream;

/**
 * Home-screen widget showing the tree image, streak and progress labels, the message and a growth
 * bar. Tapping anywhere opens MainActivity.
 */
public class LorrizaWidget extends AppWidgetProvider {

  public static final String ACTION_PINNED = "com.lorriza.planner.WIDGET_PINNED";
  private static final int MAX_WIDGET_WIDTH = 420;

  // Text size of the message, in sp.
  static final float MESSAGE_SP = 11f;
  // Upper bound for the message bitmap's width, in pixels.
  static final int MAX_MESSAGE_PX = 1200;
  // Width used when the host reports no usable size.
  static final int FALLBACK_WIDTH_DP = 250;
  // Horizontal margin taken off the widget's width for the message.
  static final int MESSAGE_SIDE_DP = 24;
  // Font the message is drawn with, loaded from assets.
  static final String MESSAGE_FONT = "fonts/Vazirmatn-Medium.ttf";

  /**
   * Cached for the life of the process. A failed load is not cached, so the next call tries the
   * asset again.
   */
  private static Typeface messageFont;

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // Building is guarded separately from scheduling, so a failed widget render still lets the
    // next wake be armed.
    try {
      for (int id : ids) {
        manager.updateAppWidget(id, build(context, messageWidthPx(context, manager, id)));
      }
    } catch (Exception ignored) { }
    try {
      ReminderScheduler.schedule(context);
    } catch (Exception ignored) { }
  }

  @Override
  public void onEnabled(Context context) {
    ReminderScheduler.schedule(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
    try {
      manager.updateAppWidget(appWidgetId, build(context, messageWidthPx(context, manager, appWidgetId)));
    } catch (Exception ignored) { }
  }

  /** Rebuild every placed widget. */
  public static void refresh(Context context) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      int[] ids = manager.getAppWidgetIds(new ComponentName(context, LorrizaWidget.class));
      if (ids == null || ids.length == 0) return;
      for (int id : ids) manager.updateAppWidget(id, build(context, messageWidthPx(context, manager, id)));
    } catch (Exception ignored) { }
  }

  public static boolean isPlaced(Context context) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      int[] ids = manager.getAppWidgetIds(new ComponentName(context, LorrizaWidget.class));
      return ids != null && ids.length > 0;
    } catch (Exception e) { return false; }
  }

  /**
   * Reloads WidgetData on every call. messageWidth is in pixels and is passed straight to
   * messageArt.
   */
  static RemoteViews build(Context context, int messageWidth) {
    WidgetData d = WidgetData.load(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lorriza);

    Bitmap tree = readAssetBitmap(context, "www/widget/" + d.imageName);
    if (tree != null) views.setImageViewBitmap(R.id.widgetTree, tree);

    views.setTextViewText(R.id.widgetStreak, d.streakLabel);
    views.setTextViewText(R.id.widgetProgress, d.progressLabel);
    // Prefer the stage message; fall back to the plain message.
    String msg = (d.stageMessage != null && !d.stageMessage.isEmpty()) ? d.stageMessage : d.message;
    views.setTextViewText(R.id.widgetMessage, msg);
    // When the message can be drawn as a bitmap, show that instead of the plain TextView.
    Bitmap msgArt = messageArt(context, msg, messageWidth);
    // If the bitmap could not be made, no visibility is changed and the TextView set above shows
    // the message.
    if (msgArt != null) {
      views.setImageViewBitmap(R.id.widgetMessageArt, msgArt);
      // The image stands in for the text, so it carries the text for accessibility services.
      views.setContentDescription(R.id.widgetMessageArt, msg);
      views.setViewVisibility(R.id.widgetMessageArt, android.view.View.VISIBLE);
      views.setViewVisibility(R.id.widgetMessage, android.view.View.GONE);
    }
    // The maximum is clamped to at least 1, so a zero or negative stage count never yields a
    // zero-max bar.
    views.setProgressBar(R.id.widgetGrowthBar, Math.max(1, d.totalStages), d.growth, false);

    Intent open = new Intent(context, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 and identical intents mean every widget shares one PendingIntent, which
    // FLAG_UPDATE_CURRENT refreshes in place.
    views.setOnClickPendingIntent(R.id.widgetRoot,
        PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return views;
  }

  private static Typeface messageFont(Context context) {
    if (messageFont == null) {
      try {
        messageFont = Typeface.createFromAsset(context.getAssets(), MESSAGE_FONT);
      } catch (Exception e) {
        return null;
      }
    }
    return messageFont;
  }

  /**
   * The width the message gets to wrap to, taken from the widget's reported size.
   */
  static int messageWidthPx(Context context, AppWidgetManager manager, int appWidgetId) {
    int widthDp = 0;
    try {
      Bundle options = manager.getAppWidgetOptions(appWidgetId);
      if (options != null) {
        // The host reports a range of widths. The larger one is used so the message wraps for the
        // widest layout.
        widthDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0));
      }
    } catch (Exception ignored) { }
    // No valid size falls back to a typical width.
    return messageWidthPx(context, widthDp);
  }

  /**
   * Widths of 64 dp or less, including 0 for no report, use the 250 dp fallback. At density 2 that
   * gives (250 - 24) * 2 = 452 px. The result stays within 1..1200, so 700 dp at density 3 (2028
   * px) becomes 1200.
   */
  static int messageWidthPx(Context context, int widgetWidthDp) {
    float density = context.getResources().getDisplayMetrics().density;
    int dp = widgetWidthDp > 64 ? widgetWidthDp : FALLBACK_WIDTH_DP;
    return Math.max(1, Math.min(MAX_MESSAGE_PX, Math.round((dp - MESSAGE_SIDE_DP) * density)));
  }

  /**
   * The message as a bitmap, or null when it cannot be made.
   */
  static Bitmap messageArt(Context context, String message, int messageWidth) {
    Typeface font = messageFont(context);
    if (font == null) return null;
    // Converting from sp lets the message follow the user's font scale.
    float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MESSAGE_SP,
        context.getResources().getDisplayMetrics());
    return messageArt(message, messageWidth, font, sizePx);
  }

  /**
   * Draws the message centered, at most two lines and ellipsized, in white with a soft
   * dark shadow. The bitmap is as wide as given; its height follows the wrapped text.
   * Returns null on bad input or when drawing fails.
   */
  static Bitmap messageArt(String message, int widthPx, Typeface font, float textSizePx) {
    if (message == null || message.isEmpty()) return null;
    if (font == null || widthPx < 8 || textSizePx <= 0f) return null;
    try {
      // At 11 sp, density 2 and scale 1 the text is 22 px, so pad = round(5.5) = 6 and the text
      // wraps to widthPx - 12. Pad is never below 2.
      int pad = Math.max(2, Math.round(textSizePx * 0.25f));
      TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      paint.setTypeface(font);
      paint.setColor(Color.WHITE);
      paint.setTextSize(textSizePx);
      // A soft shadow under the glyphs keeps them readable on any wallpaper.
      paint.setShadowLayer(textSizePx * 0.16f, 0f, textSizePx * 0.06f, 0xB3000000);
      StaticLayout layout = StaticLayout.Builder
          .obtain(message, 0, message.length(), paint, widthPx - pad * 2)
          .setAlignment(Layout.Alignment.ALIGN_CENTER)
          .setMaxLines(2)
          .setEllipsize(TextUtils.TruncateAt.END)
          .setLineSpacing(0f, 1.1f)
          .setIncludePad(true)
          .build();
      // Pad is added above and below the text. The translate below places the text inside that
      // margin, horizontally as well.
      int height = layout.getHeight() + pad * 2;
      Bitmap bmp = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bmp);
      c.translate(pad, pad);
      layout.draw(c);
      return bmp;
    } catch (Exception | OutOfMemoryError e) {
      return null;
    }
  }

  /**
   * Decodes an image from assets, downscaled to at most MAX_WIDGET_WIDTH pixels wide.
   * Returns null on any failure so a broken asset never takes the widget down.
   */
  private static Bitmap readAssetBitmap(Context context, String path) {
    InputStream in = null;
    try {
      in = context.getAssets().open(path);
      Bitmap decoded = BitmapFactory.decodeStream(in);
      // Keep the bitmap small: RemoteViews does not need full resolution.
      if (decoded != null && decoded.getWidth() > MAX_WIDGET_WIDTH) {
        // Height keeps the aspect ratio: 840x600 becomes 420x300. The floor of 1 keeps very wide
        // strips at least one pixel tall.
        int h = Math.max(1, Math.round(decoded.getHeight() * (MAX_WIDGET_WIDTH / (float) decoded.getWidth())));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, MAX_WIDGET_WIDTH, h, true);
        // createScaledBitmap may return the same instance, so only a distinct source is recycled.
        // The returned bitmap is never recycled.
        if (scaled != decoded) decoded.recycle();
        decoded = scaled;
      }
      return decoded;
    } catch (Exception e) {
      return null;
    } catch (OutOfMemoryError e) {
      return null;
    } finally {
      // The stream is closed on every path, including decode failure and OOM.
      if (in != null) {
        try { in.close(); } catch (Exception ignored) { }
      }
    }
  }
}
