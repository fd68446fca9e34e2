// Stand-in for the rewarded-ad SDK, which no registry serves; see README.
package ir.tapsell.plus;

import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;

public interface TapsellPlusInitListener {
  void onInitializeSuccess(AdNetworks networks);

  void onInitializeFailed(AdNetworks networks, AdNetworkError error);
}
