/*
 * Copies text to the system clipboard and reports true only when reading the primary clip straight
 * back gives the same text.
 */
package com.lorriza.planner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

final class Clip {
    private Clip() {
    }

    static boolean put(Context context, String text) {
        // Null and empty text both return false without touching the clipboard.
        String s = text == null ? "" : text;
        if (s.isEmpty()) {
            return false;
        }
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return false;
            }
            cm.setPrimaryClip(ClipData.newPlainText("lorriza", s));
            ClipData clip = cm.getPrimaryClip();
            // The read-back confirms the write. If getPrimaryClip returns null or no items, the
            // result is false even though setPrimaryClip was called.
            if (clip != null && clip.getItemCount() >= 1) {
                CharSequence read = clip.getItemAt(0).coerceToText(context);
                if (read != null) {
                    return s.contentEquals(read);
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
