// Stand-in for the rewarded-ad SDK's served-ad model, which no registry serves; see README.
package ir.tapsell.plus.model;

public class TapsellPlusAdModel {
  private final String responseId;

  public TapsellPlusAdModel(String responseId) {
    this.responseId = responseId;
  }

  public String getResponseId() {
    return responseId;
  }
}
