// Stand-in for the rewarded-ad SDK, which no registry serves; an ad service is not rebuilt here.
// It serves no ad: every rewarded request answers through its error callback. Only a test's own
// call to serveOnce makes the next request serve one ad. See README.
package ir.tapsell.plus;

import android.app.Activity;
import android.content.Context;

import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;

public final class TapsellPlus {
  /** Whether the next served ad rewards; null while no ad is to be served. */
  private static Boolean nextAdRewards;

  private TapsellPlus() {
  }

  /** For tests only: the next request is served one ad, which rewards when asked to. */
  public static void serveOnce(boolean rewards) {
    nextAdRewards = rewards;
  }

  public static void initialize(Context context, String key, TapsellPlusInitListener listener) {
    listener.onInitializeSuccess(new AdNetworks());
  }

  public static void requestRewardedVideoAd(Activity activity, String zone,
      AdRequestCallback callback) {
    if (nextAdRewards == null) {
      callback.error("no ad");
      return;
    }
    callback.response(new TapsellPlusAdModel(zone));
  }

  public static void showRewardedVideoAd(Activity activity, String responseId,
      AdShowListener listener) {
    TapsellPlusAdModel ad = new TapsellPlusAdModel(responseId);
    boolean rewards = Boolean.TRUE.equals(nextAdRewards);
    nextAdRewards = null;
    listener.onOpened(ad);
    if (rewards) listener.onRewarded(ad);
    listener.onClosed(ad);
  }
}
