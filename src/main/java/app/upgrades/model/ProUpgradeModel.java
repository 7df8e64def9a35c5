/*
 * Describes the Pro upgrade as a BaseUpgradeModel with a fixed title and id, and builds
 * UpgradeWarningInfo from localized messages, a promo image and a FAQ link under
 * MainJavaFXApp.touchPortalUrl. The static option-id getters return fixed constants from 801 to
 * 807, one per feature. Callers can pass one of them to getProUpgradeWarningInfo(int) so that the
 * warning carries that id.
 */
package app.upgrades.model;

import app.core.MainJavaFXApp;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeWarningInfo;

public class ProUpgradeModel extends BaseUpgradeModel {
	
	public String getTitle() {
		return "Pro Upgrade"; 
	}
	
	public int getId() {
		return 99; 
	}
	
	public static UpgradeWarningInfo getProUpgradeWarningInfo() {
		// Delegates with -1 as the option id, so both overloads build the same info apart from
		// that field.
		return getProUpgradeWarningInfo(-1);
	} 
	
	public static UpgradeWarningInfo getProUpgradeWarningInfo(int optionId) {
		// The link is rebuilt on every call from whatever touchPortalUrl holds at that moment.
		String url = MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=what-is-the-pro-upgrade";
		UpgradeWarningInfo info = new UpgradeWarningInfo(1, optionId, Messages.getString("ProUpgrade.buy_on_mobile_warning_title"), 
				Messages.getString("ProUpgrade.buy_on_mobile_warning_text"),
				"/resources/promo_page_pro_upgrade.png", url);
		return info;	
	}
	
	/**
	 * Returns the option id for unlimited pages. 
	 */
	public final static int getOptionIdForUnlimitedPages() { 
		return 801; //PRO upgrade: unlimited pages
	}
	
	/**
	 * Returns the option id for unlocking bigger grid sizes
	 */
	public final static int getOptionIdForBiggerGridSizes() {
		return 802; //PRO upgrade: bigger grid size
	}
	
	/**
	 * Returns the option id for unlocking global states
	 */
	public final static int getOptionIdForGlobalStates() {
		return 803; //PRO upgrade: global states
	}
	
	/**
	 * Returns the option id for unlocking global events
	 */
	public final static int getOptionIdForGlobalEvents() {
		return 804; //PRO upgrade: global events
	}
	
	/**
	 * Returns the option id for unlocking testing buttons 
	 */
	public final static int getOptionIdForTestingButtons() {
		return 805; //PRO upgrade: testing buttons
	}
	
	/**
	 * Returns the option id for unlocking ability to change background wallpaper
	 */
	public final static int getOptionIdForChangeBackgroundWallpaper() {
		return 806; //PRO upgrade: change background wallpaper
	}
	
	/**
	 * Returns the option id for unlocking ability to change background color of the menu
	 */
	public final static int getOptionIdForChangeBackgroundColor() {
		return 807; //PRO upgrade: change background color
	}
	
}
