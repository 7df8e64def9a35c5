/*
 * Settings entry for the Photoshop integration: an explanation text, an IP address field and a
 * password field, with no on/off switch. Both fields are SettingsOption objects seeded from Pref.
 * save writes them back in order, and reset restores the stored values. The IP field refuses
 * values that match an IPv6 pattern with code 901, which the failure handler turns into an error
 * popup.
 */
package app.section.settings.sections;

import app.core.alert.TpPopup;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ColorUtil;

import java.util.regex.Pattern;

import javafx.scene.layout.VBox;

public class SettingsSectionAdobePhotoshop extends SettingsSection {

	/**
	 * After trimming, this matches the full eight-group colon form, the compressed '::' forms, or a lone ':' or '::'.
	 */
	public static final Pattern IPV6_PATTERN = Pattern.compile("^(([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}"
			+ "|([0-9a-fA-F]{1,4}:){1,7}:"
			+ "|([0-9a-fA-F]{1,4}:){1,6}:[0-9a-fA-F]{1,4}"
			+ "|([0-9a-fA-F]{1,4}:){1,5}(:[0-9a-fA-F]{1,4}){1,2}"
			+ "|([0-9a-fA-F]{1,4}:){1,4}(:[0-9a-fA-F]{1,4}){1,3}"
			+ "|([0-9a-fA-F]{1,4}:){1,3}(:[0-9a-fA-F]{1,4}){1,4}"
			+ "|([0-9a-fA-F]{1,4}:){1,2}(:[0-9a-fA-F]{1,4}){1,5}"
			+ "|[0-9a-fA-F]{1,4}:(:[0-9a-fA-F]{1,4}){1,6}"
			+ "|:(:[0-9a-fA-F]{1,4}){1,7}"
			+ "|:|::)$");
	private SettingsOption optionIp = null;
	private SettingsOption optionPassword = null;
	private SettingsOption optionExplain = null;
	
	public SettingsSectionAdobePhotoshop() {
		super(SettingsSection.TYPE_SECTION, SettingsSection.CAT_INTEGRATION, Messages.getString("Settings.option.photoshop"), "cat_photoshop.png");
		setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(7)));
		createOptions();
	}

	public SettingsSectionAdobePhotoshop(int type, String title, String iconName) {
		super(SettingsSection.TYPE_SECTION, SettingsSection.CAT_INTEGRATION, title, iconName);
		createOptions();
	}
	
	@Override
	public void attachSettingControls(VBox parent) {
		this.addSectionTitle(parent, null, true, null);
		addOption(parent, optionExplain);
		addOption(parent, optionIp);
		addOption(parent, optionPassword);
	}

	@Override
	public boolean save() {
		// Stops at the first failure, so a rejected IP leaves the password unsaved too.
		if(!optionIp.saveValue())  return false;
		if(!optionPassword.saveValue())  return false;
		return true;
	}
	
	@Override
	public void reset() {
		optionIp.reset();
		optionPassword.reset();
	}
	
	@Override
	protected void createOptions() {
		createOptionExplain();
		createOptionIp();
		createOptionPassword();
	}
	
	private void createOptionExplain() {
		optionExplain = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_TEXT)
				.title(Messages.getString("SettingsFrame.photoshop_explain"))
				.build();
	}
	
	private void createOptionPassword() {
		optionPassword = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_PASSWORD)
				.title(Messages.getString("General.password"))
				.storedValue(Pref.get().getPhotoshopPassword())
				.saveFunction(value -> {
					// Surrounding spaces are removed before storing; the value is cast to String,
					// so the password control must supply text.
					String text = ((String)value).trim();
					Pref.get().setPhotoshopPassword(text);
				})
				.build();
	}
	
	private void createOptionIp() {
		optionIp = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
				.title(Messages.getString("General.ip_address"))
				.storedValue(Pref.get().getPhotoshopIp())
				.saveCondition(value -> {
					// A non-zero return blocks the save and is passed to onFailedSave; for
					// example, eight colon-separated hex groups give 901, and anything else gives
					// 0.
					String text = ((String)value).trim();
					// IPv6 addresses are rejected
					if(IPV6_PATTERN.matcher(text).matches()) {
						return 901;
					}
					return 0;
				})
				.saveFunction(value -> {
					String text = ((String)value).trim();
					Pref.get().setPhotoshopIp(text);
				})
				.onFailedSave(value -> {
					// Only code 901 is mapped to a message; the popup is shown over MainStage.ref.
					switch(value) {
					case 901:
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Photoshop.settings.msg.ipv6_is_not_supported"));
						break;
					default:
						break; // Don't handle errors we don't know about
					}
				})
				.build();
	}
	
}
