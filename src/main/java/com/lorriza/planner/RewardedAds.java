/*
 * Shows a Tapsell Plus rewarded video and reports exactly one outcome per request to a Sink:
 * "rewarded", "cancelled" or "unavailable". show() checks the key and zone, initializes the SDK
 * once, requests an ad and shows it. The busy flag allows only one request at a time. The rewarded
 * flag is set by the show listener and read when the ad closes or fails; done() clears both when
 * it settles.
 */
package com.lorriza.planner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusInitListener;
import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

final class RewardedAds {
  private static final String TAG = "TikamoAds";

  interface Sink { void result(String state); } // "rewarded" | "unavailable" | "cancelled"

  private final Activity activity;
  private final String key;
  private final String zone;
  private boolean started;
  private boolean busy;
  private boolean rewarded;

  RewardedAds(Activity activity, String key, String zone) {
    this.activity = activity;
    // Null becomes empty and values are trimmed, so configured() treats a whitespace-only key or
    // zone as missing.
    this.key = key == null ? "" : key.trim();
    this.zone = zone == null ? "" : zone.trim();
  }

  boolean configured() { return !key.isEmpty() && !zone.isEmpty(); }

  private void init() {
    if (started) return;
    // This is set before initialize runs, so a failed initialization is not retried by later
    // show() calls.
    started = true;
    TapsellPlus.initialize(activity.getApplicationContext(), key,
        new TapsellPlusInitListener() {
          @Override public void onInitializeSuccess(AdNetworks a) {}
          @Override public void onInitializeFailed(AdNetworks a, AdNetworkError e) {
            Log.w(TAG, "init failed");
          }
        });
  }

  // false = not configured or the SDK threw; true = the request is under way.
  boolean show(final Sink sink) {
    if (!configured()) return false;
    if (busy) return true; // already asking; its sink answers
    busy = true;
    // Clears any reward left from an earlier request before this one starts.
    rewarded = false;
    try {
      init();
      TapsellPlus.requestRewardedVideoAd(activity, zone, new AdRequestCallback() {
        @Override public void response(final TapsellPlusAdModel ad) {
          // A finishing activity or a null ad settles as unavailable without trying to show
          // anything.
          if (activity.isFinishing() || ad == null) { done(sink, "unavailable"); return; }
          try {
            TapsellPlus.showRewardedVideoAd(activity, ad.getResponseId(),
                new AdShowListener() {
                  @Override public void onRewarded(TapsellPlusAdModel m) { rewarded = true; }
                  @Override public void onClosed(TapsellPlusAdModel m) {
                    // short delay so an onRewarded arriving after the close still counts
                    new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() { @Override public void run() {
                          done(sink, rewarded ? "rewarded" : "cancelled");
                        } }, 600);
                  }
                  @Override public void onError(TapsellPlusErrorModel e) {
                    // A reward that already arrived still counts when an error follows it.
                    done(sink, rewarded ? "rewarded" : "unavailable");
                  }
                  @Override public void onOpened(TapsellPlusAdModel m) {}
                });
          } catch (Exception e) { done(sink, "unavailable"); }
        }
        @Override public void error(String message) { done(sink, "unavailable"); }
      });
      return true;
    } catch (Exception e) {
      // No callback will settle this attempt, so busy is cleared here; otherwise every later
      // show() would return true without making a request.
      busy = false;
      return false;
    }
  }

  private void done(final Sink sink, final String state) {
    // Settlement runs on the UI thread, the same looper that runs the delayed onClosed runnable.
    activity.runOnUiThread(new Runnable() { @Override public void run() {
      if (!busy) return; // single settlement: error-then-closed must not double-fire
      busy = false;
      rewarded = false;
      sink.result(state);
    } });
  }
}
