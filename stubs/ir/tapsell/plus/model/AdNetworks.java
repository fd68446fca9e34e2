// Stand-in for the rewarded-ad SDK's model type, which no registry serves; see README.
package ir.tapsell.plus.model;

public class AdNetworks {
}
