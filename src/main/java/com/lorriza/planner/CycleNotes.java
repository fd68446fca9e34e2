/*
 * Schedules up to MAX_NOTES one-shot cycle notifications for a given date and time, and shows them
 * from the nested Receiver. set validates the slot, hour and minute, converts the date key to
 * epoch millis in the device's default time zone, and requires that time to be in the future. It
 * then arms the alarm and, only after that succeeds, records it in AlarmStore under KIND_CYCLE so
 * restoreAll can call rearm later. Each slot owns one request code, REQUEST_BASE plus the slot, so
 * setting a slot again replaces it and clearAll can cancel every slot. The Receiver posts a
 * notification that opens the "cycle" route.
 */
package com.lorriza.planner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONObject;

public final class CycleNotes {
    /**
     * Slots run from 0 to 7. With REQUEST_BASE 5100 this gives request codes 5100..5107, clear of
     * the cup range starting at 5300.
     */
    public static final int MAX_NOTES = 8;
    private static final String CHANNEL_ID = "lorriza-cycle";
    private static final String ACTION_FIRE = "com.lorriza.planner.CYCLE_NOTE";
    private static final int REQUEST_BASE = 5100;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    private CycleNotes() {
    }

    public static boolean set(Context context, int id, String dateKey, int hh, int mm, String title, String body) {
        // Hours must be 0..23 and minutes 0..59. Unlike AlarmLogic.timeOf, out-of-range values are
        // rejected here rather than passed to Calendar.
        if (id < 0 || id >= MAX_NOTES || hh < 0 || hh > 23 || mm < 0 || mm > 59) {
            return false;
        }
        // A malformed date key makes timeOf return 0, which always fails the future-time check
        // below.
        long at = timeOf(dateKey, hh, mm);
        if (at <= System.currentTimeMillis()) {
            return false;
        }
        // The store is written only after arming succeeds.
        if (!arm(context, id, at, title, body)) {
            return false;
        }
        try {
            JSONObject meta = new JSONObject();
            meta.put("title", title == null ? "" : title);
            meta.put("body", body == null ? "" : body);
            // If saving the record fails, the alarm stays armed and true is still returned, but
            // restoreAll will not find it.
            AlarmStore.put(context, AlarmStore.KIND_CYCLE, String.valueOf(id), at, meta);
        } catch (Exception ignored) {
        }
        return true;
    }

    private static boolean arm(Context context, int id, long at, String title, String body) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) {
                return false;
            }
            // FLAG_UPDATE_CURRENT gives an existing PendingIntent for this slot the newest title
            // and body.
            PendingIntent pending = pending(context, id, title, body);
            // An inexact alarm is used when exact scheduling is not allowed.
            if (!TaskAlarms.canSchedule(context)) {
                manager.set(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                // RTC_WAKEUP reads at as wall-clock epoch millis and wakes the device when the
                // alarm is due.
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean rearm(Context context, String id, long at, String title, String body) {
        try {
            // AlarmStore.restoreAll passes the stored id as text. A non-numeric id, an
            // out-of-range slot or a past time returns false, and the store is not changed here.
            int i = Integer.parseInt(id);
            if (i >= 0 && i < MAX_NOTES && at > System.currentTimeMillis()) {
                return arm(context, i, at, title, body);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearAll(Context context) {
        // Stored records go first, so restoreAll will not bring these notes back even if the
        // AlarmManager is unavailable.
        AlarmStore.removeKind(context, AlarmStore.KIND_CYCLE);
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) {
                return;
            }
            for (int i = 0; i < MAX_NOTES; i++) {
                // Cancel ignores extras, so empty title and body still match the PendingIntent
                // armed for each slot.
                manager.cancel(pending(context, i, "", ""));
            }
        } catch (Exception ignored) {
        }
    }

    private static PendingIntent pending(Context context, int id, String title, String body) {
        return PendingIntent.getBroadcast(context, REQUEST_BASE + id,
                new Intent(context, Receiver.class)
                        .setAction(ACTION_FIRE)
                        .putExtra(EXTRA_TITLE, title == null ? "" : title)
                        .putExtra(EXTRA_BODY, body == null ? "" : body),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long timeOf(String dateKey, int hh, int mm) {
        try {
            // A null key becomes "null", which gives one part and returns 0.
            String[] parts = String.valueOf(dateKey).split("-");
            if (parts.length != 3) {
                return 0;
            }
            Calendar cal = Calendar.getInstance();
            // clear resets every field, so no leftover seconds or millis from the current time
            // remain. Only the fields set below count.
            cal.clear();
            // The month in the key is 1-based and Calendar's is 0-based, hence the -1. A part that
            // is not a number throws, and 0 is returned.
            cal.set(Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]) - 1,
                    Integer.parseInt(parts[2]),
                    hh, mm, 0);
            return cal.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist only from Android O onward. Re-creating the channel with the
                    // same id keeps the user's settings.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            WidgetData.channelName(context, "cycle_channel_name", ""),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(false);
                    manager.createNotificationChannel(channel);
                }
                // Request code 9 is fixed, so every cycle notification shares one tap
                // PendingIntent.
                PendingIntent open = PendingIntent.getActivity(context, 9,
                        MainActivity.routeIntent(context, "cycle"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String title = intent.getStringExtra(EXTRA_TITLE);
                String body = intent.getStringExtra(EXTRA_BODY);
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }
                // A missing or empty title falls back to the text WidgetData.channelName returns
                // for the "title" key.
                builder.setSmallIcon(R.drawable.ic_tile)
                        .setColor(WidgetLogic.NOTE_COLOR)
                        .setContentTitle(title == null || title.isEmpty()
                                ? WidgetData.channelName(context, "title", "") : title)
                        .setContentText(body == null ? "" : body)
                        .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
                        .setAutoCancel(true)
                        .setContentIntent(open);
                // The notification id is fixed from CHANNEL_ID's hash, so a new cycle notification
                // replaces one still showing instead of stacking.
                manager.notify(CHANNEL_ID.hashCode(), builder.build());
            } catch (Exception ignored) {
            }
        }
    }
}
