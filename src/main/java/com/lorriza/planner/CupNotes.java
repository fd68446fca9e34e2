/*
 * Schedules up to MAX_NOTES one-shot cup notifications through AlarmManager and shows them from
 * the nested Receiver. set parses the time text, checks the slot and that the time is in the
 * future, arms the alarm, and only then records it in AlarmStore under KIND_CUP, so restoreAll can
 * call rearm later. Each slot maps to one request code, REQUEST_BASE plus the slot. Arming a slot
 * again therefore replaces its previous alarm, and clearAll can cancel every slot. When the
 * broadcast arrives, Receiver makes sure the channel exists and posts a notification that opens
 * the "league" route.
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

import org.json.JSONObject;

public final class CupNotes {
    /**
     * Slots run from 0 to 5. With REQUEST_BASE 5300 this gives request codes 5300..5305, clear of
     * the CycleNotes range.
     */
    public static final int MAX_NOTES = 6;
    static final String CHANNEL_ID = "lorriza-cups";
    private static final String ACTION_FIRE = "com.lorriza.planner.CUP_NOTE";
    private static final int REQUEST_BASE = 5300;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    private CupNotes() {
    }

    public static boolean set(Context context, int id, String atMillis, String title, String body) {
        long at;
        try {
            // The time arrives as text, and trim allows surrounding spaces. A null value becomes
            // "null", fails the parse, and makes set return false.
            at = Long.parseLong(String.valueOf(atMillis).trim());
        } catch (Exception e) {
            return false;
        }
        // Out-of-range slots and times that are not in the future are rejected before anything is
        // scheduled.
        if (id < 0 || id >= MAX_NOTES || at <= System.currentTimeMillis()) {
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
            // If building or saving the record fails, the alarm stays armed and true is still
            // returned, but restoreAll will not find it.
            AlarmStore.put(context, AlarmStore.KIND_CUP, String.valueOf(id), at, meta);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * When TaskAlarms.canSchedule is false this falls back to an inexact set.
     */
    private static boolean arm(Context context, int id, long at, String title, String body) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) {
                return false;
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this slot,
            // so the newest title and body are delivered.
            PendingIntent pending = pending(context, id, title, body);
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
            // AlarmStore.restoreAll passes the stored id as text. A non-numeric id throws and
            // returns false. Nothing is written to the store on this path.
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
        AlarmStore.removeKind(context, AlarmStore.KIND_CUP);
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) {
                return;
            }
            for (int i = 0; i < MAX_NOTES; i++) {
                // Cancel matches by request code, action and component and ignores extras, so
                // empty title and body still match each slot's alarm.
                manager.cancel(pending(context, i, "", ""));
            }
        } catch (Exception ignored) {
        }
    }

    private static PendingIntent pending(Context context, int id, String title, String body) {
        // The explicit Receiver component and the slot-specific request code make each slot's
        // PendingIntent distinct.
        return PendingIntent.getBroadcast(context, REQUEST_BASE + id,
                new Intent(context, Receiver.class)
                        .setAction(ACTION_FIRE)
                        .putExtra(EXTRA_TITLE, title == null ? "" : title)
                        .putExtra(EXTRA_BODY, body == null ? "" : body),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing NotificationManager drops the broadcast silently.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist only from Android O onward. Creating one with an existing id
                    // keeps the user's settings, so this can run on every broadcast.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            WidgetData.channelName(context, "cups_channel_name", ""),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(false);
                    manager.createNotificationChannel(channel);
                }
                // Request code 11 is fixed, so every cup notification shares one tap
                // PendingIntent.
                PendingIntent open = PendingIntent.getActivity(context, 11,
                        MainActivity.routeIntent(context, "league"),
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
                // The notification id is fixed from CHANNEL_ID's hash, so a new cup notification
                // replaces one still showing instead of stacking.
                manager.notify(CHANNEL_ID.hashCode(), builder.build());
            } catch (Exception ignored) {
            }
        }
    }
}
