/*
 * Draws onto one 192-pixel bitmap in layers: a full ring at the track alpha first, then, at the
 * arc alpha, either the whole ring plus a check path for a percent of 100 or more, or a partial
 * arc with the number and sign. The percent passes through WidgetLogic.tilePercent before any
 * test.
 */
package com.lorriza.planner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

// The tile icon: a white progress ring with the percent drawn in the
// configured digits, or a check mark once the day is complete.
final class TileArt {
  private TileArt() {}

  static final int SIZE = 192; // px

  static Bitmap ring(int percent, String[] digits) {
    percent = WidgetLogic.tilePercent(percent);
    Bitmap bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    // The inset keeps the 17.28 px stroke, which spreads 8.64 px each side, 1.92 px inside the
    // bitmap edge.
    RectF ring = new RectF(10.56f, 10.56f, 181.44f, 181.44f);
    Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    arc.setStyle(Paint.Style.STROKE);
    arc.setStrokeWidth(17.28f);
    arc.setStrokeCap(Paint.Cap.ROUND);
    arc.setColor(0xFFFFFFFF);
    arc.setAlpha(WidgetLogic.TILE_TRACK_ALPHA); // dim track
    cv.drawOval(ring, arc);
    arc.setAlpha(WidgetLogic.TILE_ARC_ALPHA);
    if (percent >= 100) {
      cv.drawOval(ring, arc);        // full ring, white
      Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
      glyph.setStyle(Paint.Style.STROKE);
      glyph.setStrokeWidth(20.16f);
      glyph.setStrokeCap(Paint.Cap.ROUND);
      glyph.setStrokeJoin(Paint.Join.ROUND);
      glyph.setColor(0xFFFFFFFF);
      Path chk = new Path(); // white check mark
      chk.moveTo(63.36f, 99.84f);
      chk.lineTo(86.4f, 122.88f);
      chk.lineTo(130.56f, 71.04f);
      cv.drawPath(chk, glyph);
    } else {
      // At 0 only the dim track shows; the arc starts at -90 degrees, the top.
      if (percent > 0) {
        cv.drawArc(ring, -90f, WidgetLogic.tileSweep(percent), false, arc);
      }
      String num = WidgetData.persian(String.valueOf(percent), digits);
      String sign = WidgetData.persian("%", digits);
      Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
      big.setColor(0xFFFFFFFF);
      big.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      big.setTextAlign(Paint.Align.CENTER);
      // Single-character numbers get the larger size.
      float fs = num.length() <= 1 ? 96f : 80.64f;
      big.setTextSize(fs);
      Paint pct = new Paint(big);
      pct.setTextSize(fs * 0.52f);
      float nw = big.measureText(num);
      float sw = pct.measureText(sign);
      float gap = 2.304f;
      // The sign sits left of the number with a 2.304 px gap and the pair is centred; drawText
      // gets centre x values because of Align.CENTER. The sign is raised 0.36 of the number size,
      // about 29 px at 80.64.
      float startX = (SIZE - (nw + gap + sw)) / 2f;
      // ascent is negative, so subtracting half of ascent plus descent puts the glyph box middle
      // on y = 96.
      Paint.FontMetrics fm = big.getFontMetrics();
      float base = 96f - (fm.ascent + fm.descent) / 2f; // vertically centred
      cv.drawText(num, startX + sw + gap + nw / 2f, base, big);
      cv.drawText(sign, startX + sw / 2f, base - big.getTextSize() * 0.36f, pct);
    }
    return bmp;
  }
}
