/*
 * Tracks whether one upgrade is purchased, combining the current state with the profile's stored
 * usage history from Pref. The state is undefined until setPurchaseState is called. A purchase is
 * written back to Pref, so later instances start out historically active.
 */
package app.upgrades;

import app.core.utilities.Pref;

public class UpgradePurchaseInfo {
	
	private final int STATE_UNDEFINED = 0;
	private final int STATE_PURCHASED = 1;	// paid for it
	private final int STATE_NOT_PURCHASED = 2;	// not paid for it
	
	private int upgradeId = -1;
	private int state = STATE_UNDEFINED;
	private boolean isActiveHistorically = false;
	
	public UpgradePurchaseInfo(int upgradeId) {
		this.upgradeId = upgradeId;
		isActiveHistorically = Pref.get().hasBeenUsingUpgradeWithId(upgradeId);
	}

	public boolean isActive() {
		if(state == STATE_PURCHASED) return true;
		return false;
	}

	public boolean isUndefined() {
		if(state == STATE_UNDEFINED) return true;
		return false;
	}

	/**
	 * True while the upgrade is purchased, or while it is unknown or unpurchased but Pref records
	 * earlier use. Example: loaded with history and then set to false still gives true.
	 */
	public boolean hasBeenUsed() {
		if ((state == STATE_UNDEFINED || state == STATE_NOT_PURCHASED) && isActiveHistorically) {
			return true;
		}else if(state == STATE_PURCHASED) {
			return true; // currently still using it.
		}else {
			return false;
		}
	}

	/**
	 * isPurchased must be non-null, since unboxing a null Boolean throws a NullPointerException.
	 */
	public void setPurchaseState(Boolean isPurchased) {
		if(isPurchased) {
			state = STATE_PURCHASED;
		}else {
			state = STATE_NOT_PURCHASED;
		}
		
		// Only a purchase writes to Pref; setting false never clears the history, so hasBeenUsed
		// keeps returning true.
		if(state == STATE_PURCHASED) {
			isActiveHistorically = true;
			Pref.get().setIsUsingUpgradeWithId(upgradeId);
		}
	}
}
