/*
 * Quick Settings tile that switches between a plain icon and a progress ring. A tap flips a
 * boolean in the tile's own preferences file and repaints, and each onStartListening repaints from
 * that flag. When the flag is on, the icon is a bitmap from TileArt.ring, built from
 * TaskRows.weightedPercent and digits read from the UI config asset. When it is off, or when
 * drawing fails, the static tile icon and the inactive state are shown.
 */
package com.lorriza.planner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class LorrizaTile extends TileService {
    private static final String PREFS = "lorriza.tile";
    private static final String KEY_ON = "showRing";

    @Override
    public void onStartListening() {
        super.onStartListening();
        paint();
    }

    @Override
    public void onClick() {
        super.onClick();
        try {
            SharedPreferences prefs = prefs(this);
            // The flag defaults to false, so the first tap turns the ring on.
            prefs.edit().putBoolean(KEY_ON, !prefs.getBoolean(KEY_ON, false)).apply();
        } catch (Exception ignored) {
        }
        paint();
    }

    private void paint() {
        Tile tile = getQsTile();
        // getQsTile returns null when the tile is not bound, and then nothing is painted.
        if (tile == null) {
            return;
        }
        try {
            boolean on = prefs(this).getBoolean(KEY_ON, false);
            tile.setLabel(getString(R.string.tile_label));
            if (on) {
                tile.setIcon(Icon.createWithBitmap(TileArt.ring(TaskRows.weightedPercent(this), digits())));
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile));
                tile.setState(Tile.STATE_INACTIVE);
            }
        } catch (Exception e) {
            // Any failure while building the ring falls back to the static icon. updateTile runs
            // after either path.
            try {
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile));
                tile.setState(Tile.STATE_INACTIVE);
            } catch (Exception ignored) {
            }
        }
        tile.updateTile();
    }

    private String[] digits() {
        try {
            // When the asset cannot be read, null digits are passed on to TileArt.ring.
            return WidgetData.digitsOf(WidgetData.readAssetJson(this, "www/config/ui.json"));
        } catch (Exception e) {
            return null;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
