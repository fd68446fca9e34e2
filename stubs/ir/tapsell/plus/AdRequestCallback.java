// Stand-in for the rewarded-ad SDK, which no registry serves; see README.
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;

public abstract class AdRequestCallback {
  public abstract void response(TapsellPlusAdModel ad);

  public abstract void error(String message);
}
