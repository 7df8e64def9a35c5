/*
 * Static descriptor for the icon editor graphics upgrade: a fixed title and id, plus warning info
 * built from localized messages, a promo image resource and a FAQ link under the portal URL.
 */
package app.upgrades.model;

import app.core.MainJavaFXApp;
import app.frames.Messages;
import app.upgrades.UpgradeWarningInfo;

public class IconEditorGraphicsUpgradeModel {
	
	public static final String ALTERED_IMAGE_PREFIX = "ia_";
	
	public static String getTitle()	{
		return "Icon Editor Graphics Upgrade";
	}
	
	public static int getId()	{
		return 601;
	}
	
	public static UpgradeWarningInfo getUpgradeWarningInfo()	{
		// Passes 601, the same value getId returns, and -1 as the option id.
		UpgradeWarningInfo info = new UpgradeWarningInfo(601, -1, Messages.getString("IconEditorGraphicsUpgradeModel.buy_on_mobile_warning_title"),
				Messages.getString("IconEditorGraphicsUpgradeModel.buy_on_mobile_warning_text"),
				"/resources/promo_page_icon_editor_gu.png", MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=what-is-the-icon-editor-graphics-upgrade");
		return info;
	}

}
