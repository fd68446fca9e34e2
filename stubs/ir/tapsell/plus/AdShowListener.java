// Stand-in for the rewarded-ad SDK, which no registry serves; see README.
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

public abstract class AdShowListener {
  public abstract void onOpened(TapsellPlusAdModel ad);

  public abstract void onRewarded(TapsellPlusAdModel ad);

  public abstract void onClosed(TapsellPlusAdModel ad);

  public abstract void onError(TapsellPlusErrorModel error);
}
