/*
 * Settings entry for the Lightroom integration: a title row with an on/off switch, plus one
 * read-only explanation text.
 */
package app.section.settings.sections;

import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ColorUtil;

import javafx.scene.layout.VBox;

public class SettingsSectionAdobeLightroom extends SettingsSection {

	private SettingsOption optionExplain = null;
	
	public SettingsSectionAdobeLightroom() {
		super(SettingsSection.TYPE_SECTION, SettingsSection.CAT_INTEGRATION, Messages.getString("Settings.option.lightroom"), "cat_lightroom.png");
		setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(15)));
		createOptions();
	}

	/**
	 * This constructor sets no accent colour, so the base default stays.
	 */
	public SettingsSectionAdobeLightroom(int type, String title, String iconName) {
		super(SettingsSection.TYPE_SECTION, SettingsSection.CAT_INTEGRATION, title, iconName);
		createOptions();
	}
	
	@Override
	public void attachSettingControls(VBox parent) {
		// Each toggle writes the enabled flag straight to Pref, so the switch, not save, stores
		// this setting; the switch starts at the stored value.
		this.addSectionTitle(parent, isOn -> {
			Pref.get().setLightroomEnabled(isOn);
		}, Pref.get().getLightroomEnabled(), null);
		// optionExplain was built by createOptions in the constructor, so it is set here.
		addOption(parent, optionExplain);
	}
	
	@Override
	protected void createOptions() {
		// This option doesn't need to be saved
		createOptionExplain();
	}
	
	@Override
	public boolean hasSaveOptions() {
		// This option doesn't need to be saved
		return false;
	}
	
	private void createOptionExplain() {
		optionExplain = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_TEXT)
				.title(Messages.getString("Settings.lightroom.explain"))
				.build();
	}
}
