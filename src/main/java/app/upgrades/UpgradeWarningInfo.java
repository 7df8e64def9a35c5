/*
 * Holds the data for one upgrade warning used by UpgradePopup.showWarning. guId and guOptionId
 * form the session trigger key, the texts and image fill the dialog, and endPointMoreInfo is
 * opened by the More Info button.
 */
package app.upgrades;

import app.core.connection.multiv2.MultiConnectionManager;

public class UpgradeWarningInfo {
	
	public int guId = -1;
	public int guOptionId = -1;	// if relevant
	public String buyText = "";
	public boolean hasRunThisSession = false;
	public String warningTitle = "Upgrade Required";
	public String promoImagePath = "";
	public String endPointMoreInfo = "https://www.homepage.example";	// default points to home page
	public String detailMessage = "";	// for generic warning
	
	public UpgradeWarningInfo(int guId, int guOptionId, String warningTitle, String buyText, String promoImagePath, String urlMoreInfo) {
		this.guId = guId;
		this.guOptionId = guOptionId;
		this.buyText = buyText;
		this.warningTitle = warningTitle;
		this.promoImagePath = promoImagePath;
		this.endPointMoreInfo = urlMoreInfo;
	}
	
	/**
	 * Looks at guId only, through MultiConnectionManager; guOptionId plays no part in the
	 * decision.
	 */
	public boolean requiresWarning() {
		return !MultiConnectionManager.get().isUpgradeUsedInPast(guId);
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public UpgradeWarningInfo setDetailedMessage(String msg) {
		detailMessage = msg;
		return this;
	}
	
	
}
