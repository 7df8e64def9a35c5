/*
 * Builds the settings page for one SDK plugin from the setting items it declares. The Plugin
 * constructor turns each item into a SettingsOption according to its numeric type code. It wires
 * each option's save path back into item.setValue. attachSettingControls renders the title with an
 * optional on/off switch and the plugin's description text, parsed line by line. The generated
 * options follow, with a fallback message when there is neither. save runs every option's
 * saveValue and, only if all succeed, tells the SDK that this plugin's settings changed. The
 * switch listener starts or stops the plugin and reloads the action manager.
 */
package app.section.settings.sections;

import app.core.api.actions.ActionManagerV2;
import app.core.themes.ThemeUtil;
import app.core.views.Switch;
import app.frames.Messages;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.sdk.settings.PluginSettingItem;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ColorUtil;
import app.utils.ImagePool;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

// Wird verwendet für Plugin
public class SettingsSectionPlugin extends SettingsSection {

	// Ein Plugin definiert die Optionen
	private Plugin pluginRef = null;

	// Optionen, können über Plugin Definition ermittelt werden
	private ArrayList<SettingsOption> options = new ArrayList<SettingsOption>();

	/***********************************************************************************************
	 * 
	 */
	public SettingsSectionPlugin() {

		// No plugin is set by this constructor, so options stays empty and hasSaveOptions returns
		// false.
		super(2, 20, Messages.getString("Settings.option.lightroom"), "cat_lightroom.png");
		setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(15)));
	}

	/***********************************************************************************************
	 * Die Gruppe ist immer 2, der übergebene Typ wird nicht verwendet
	 * @param type
	 * @param title
	 * @param iconName
	 */
	public SettingsSectionPlugin(int type, String title, String iconName) {
		super(2, 20, title, iconName);
	}

	/***********************************************************************************************
	 * 
	 * @param plugin
	 */
	public SettingsSectionPlugin(Plugin plugin) {
		// The plugin name becomes the section title; the icon name given here is bypassed by the
		// getImage overrides below.
		super(2, 20,  plugin.getName(), "cat_lightroom.png");
		pluginRef = plugin;
		setColorString(pluginRef.getColorSettingsIcon());
		
		// Options are built once here; setting items added to the plugin later do not appear on
		// this page.
		createOptionsFromPluginSettings();
	}

	/***********************************************************************************************
	 * 
	 */
	@Override
	public boolean hasSaveOptions() {
		// Every generated option counts here, including plugin buttons (type 9), which have no
		// value to save.
		if (options.size() > 0) return true;
		return false;
	}

	/***********************************************************************************************
	 * Schalter
	 */
	@Override
	public Switch.SwitchListener getTurnOnOffListener() {
		// Only plugins of the communicate type get a switch listener; for the others null is
		// returned and passed on to addSectionTitle.
		if (pluginRef.isOfTypeCommunicate()) {
			return isOn -> {
				// The isOn argument is not read; the action depends only on whether the plugin is
				// currently running, and the action manager is reloaded in both branches.
				if (pluginRef.isRunning()) {
					pluginRef.allow(false);
					pluginRef.stop();
					ActionManagerV2.get().load();
				} else {
					pluginRef.allow(true);
					pluginRef.start();
					ActionManagerV2.get().load();
				}		
			};
		}
		return null;
	}

	/***********************************************************************************************
	 * Speichern für dieses Plugin Settings
	 */
	@Override
	public boolean save() {

		// gesamtes Speichern geht gut!
		boolean isSaved = true;

		// für alle Optionen
		for (SettingsOption option : options) {

			// The loop does not stop at a failure, so every option still gets its saveValue call.
			if (option.saveValue() == false) {
				// Einzelnes Speichern ist schiefgeganegen
				isSaved = false;
			}
		}

		// Änderungen wirksam machen, wenn was gespeichert wurde
		if (isSaved) {
			// The SDK is notified with a one-element list holding this plugin's name, and only
			// when every option saved.
			ArrayList<String> plugins = new ArrayList<String>();
			plugins.add(pluginRef.getName());
			Sdk.get().sendUpdatedSettingsFor(plugins);
		}

		return isSaved;
	}

	/***********************************************************************************************
	 * 
	 */
	@Override
	public boolean isActive() {
		// The running state is what attachSettingControls hands to the title as the active flag.
		return pluginRef.isRunning();
	}

	/***********************************************************************************************
	 * @return das zugehörige Plugin
	 */
	@Override
	public Plugin getPluginRef() {
		return pluginRef;
	}

	/***********************************************************************************************
	 * 
	 */
	@Override
	public Image getImage() {

		if (pluginRef != null) {
			// A custom icon is used only when the path is non-blank, the file exists and the
			// trimmed, lower-cased path ends in ".png". For example "icon.PNG" qualifies, while
			// "icon.svg" or a missing file falls through to cat_plugin.png below.
			if ((pluginRef.getIconPath() != null) && (!pluginRef.getIconPath().trim().isEmpty())) {
				File file = new File(pluginRef.getIconPath());
				if ((file.exists()) && (pluginRef.getIconPath().trim().toLowerCase().endsWith(".png"))) {
					// Custom icons are loaded at a fixed 24 by 24 through the shared ImagePool.
					return ImagePool.get().getImage(file, 24, 24, Color.WHITE);
				}
			} else {
				return ImagePool.get().getImage("cat_plugin.png");
			}
		}

		return ImagePool.get().getImage("cat_plugin.png");
	}

	/***********************************************************************************************
	 * 
	 */
	@Override
	public Image getImageWithSize(int size) {

		if (pluginRef != null) {
			if ((pluginRef.getIconPath() != null) && (!pluginRef.getIconPath().trim().isEmpty())) {
				File file = new File(pluginRef.getIconPath());
				if ((file.exists()) && (pluginRef.getIconPath().trim().toLowerCase().endsWith(".png"))) {
					// Same rules as getImage, but the caller's size is used for both width and
					// height through the V2 pool methods.
					return ImagePool.get().getImageV2(file, size, size, Color.WHITE);
				}
			} else {
				return ImagePool.get().getImageV2("cat_plugin.png", size, size);
			}
		}

		return ImagePool.get().getImageV2("cat_plugin.png", size, size);
	}
	
	/***********************************************************************************************
	 * @param root
	 */
	@Override
	public void attachSettingControls(VBox root) { 
		// The plugin version is shown next to the title.
		addSectionTitle(root, getTurnOnOffListener(), isActive(), pluginRef.getVersion());
		
		// Set once a non-blank description is found; together with the option count it decides
		// whether the fallback message is shown.
		boolean hasSettingsDescription = false; 

		// Info aus Plugin Settings Description setzen!
		if ( (pluginRef != null) && (!pluginRef.isRemoved()) ) {
			
			String settingsDesc = pluginRef.getSettingsDescription();
			if ( settingsDesc != null && !settingsDesc.isBlank() ) {
				
				hasSettingsDescription = true;
				
				String[] lines = settingsDesc.split("\n");
				for ( String line : lines ) {
					// Blank lines are skipped, and the checks run in order. "# Setup" becomes the
					// subtitle "Setup", with the hash removed and the rest trimmed. "1. Open the
					// app" matches digits, dot, whitespace and becomes a list item. "1.Open" has
					// no space, so it falls through to plain text.
					if ( !line.isBlank() ) {
						if ( line.startsWith("#")) {
							// Titel
							addPluginSubTitle(root, line.substring(1).trim());
							
						} else if (line.matches("^\\d+\\.\\s.*")) {
							// nummerierter Listeneintrag, z.B. "1. ..."
							addOption(root, new SettingsOption.Builder()
									.type(SettingsOptionTypeEnum.TYPE_TEXT_LIST_ITEM)
									.title(line)
									.build()
									);
						} else {
							
							// Text
							addOption(root, new SettingsOption.Builder()
									.type(SettingsOptionTypeEnum.TYPE_TEXT)
									.title(line)
									.build()
									);
						}
					}
				}
			}
		}

		// Alles weitere über die direkten Optionen
		for (SettingsOption option : options) {
			// Generated options always follow the description, in the order the plugin declared
			// its settings.
			addOption(root, option);
		}
		
		// keine Optionen, dann eine Textnachricht
		if ( !hasSettingsDescription && (options.size() < 1) ) {
			// Shown only when the plugin has neither a description nor any option.
			addOption(root, new SettingsOption.Builder()
					.type(SettingsOptionTypeEnum.TYPE_TEXT)
					.title(Messages.getString("Settings.plugin.no_settings_message"))
					.build());
		}
	}

	/***********************************************************************************************
	 * Erstellt alle Controls und Optionen für dieses Plugin
	 */
	private void createOptionsFromPluginSettings() {
		
		// keine Settings, wenn Plugin nicht mehr verfügbar ist!
		if ( pluginRef.isRemoved() ) return;

		// wenn keine Settings vorhanden!
		if (pluginRef.hasSettings() == false) return;

		// alle Settings durchgehen
		for (PluginSettingItem item : pluginRef.getSettings()) {

			// Type codes: 1 text or password, 2 number, 3 switch, 4 dropdown, 5 file, 6 folder, 7
			// multiline text, 8 file-save, 9 button. Any other code adds nothing. For every
			// option, the description is empty when the tooltip is null or its body is blank.
			switch (item.getType()) {
			case 1:

				// Passwort
				if (item.isPassword()) {
					// The save condition returns 0 to allow saving and 900 when the untrimmed text
					// is longer than the item's max length. With max length 8, "secret123" (9
					// chars) gives 900. "  abc  " (7 chars) passes a max length of 7 and is stored
					// as "abc".
					SettingsOption optionPassword = new SettingsOption.Builder()
							.type(SettingsOptionTypeEnum.TYPE_PASSWORD)
							.title(item.getName())
							.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
							.storedValue(item.getValue())
							.saveCondition( value -> {	
								
								String text = (String) value;
							
								// hat die maximale länge gereicht!
								if  ( text.length() > item.getMaxLength() ) {
									return 900;
								}
								
								return 0;
							})
							.saveFunction( value -> {
								String text = ((String) value).trim();
								item.setValue(text);
								}
							)
							.onFailedSave( value -> {
								switch( value ) {
								default:								
								}
							})
							.build();
					
					// für Optionen hinzufügen
					options.add(optionPassword);
				} else {
					// Textfeld!
					SettingsOption optionTextfield = new SettingsOption.Builder()
							.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
							.title(item.getName())
							.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
							.isEnabled(!item.isReadOnly())
							.storedValue(item.getValue())
							.saveCondition( value -> {	
								
								// Same length rule as the password field, and the field is
								// disabled when the item is read-only.
								String text = (String) value;
							
								// hat die maximale länge gereicht!
								if  ( text.length() > item.getMaxLength() ) {
									return 900;
								}
								
								return 0;
							})
							.saveFunction( value -> {
								String text = ((String) value).trim();
								item.setValue(text);
								}
							)
							.onFailedSave( value -> {
								switch( value ) {
								default:								
								}
							})
							.build();
					
					// für Optionen hinzufügen
					options.add(optionTextfield);	
				}
				break;

			case 2:
				
				// A number field edits the value as text; the condition parses it and checks an
				// inclusive range.
				SettingsOption optionNumberTextfield = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.isEnabled(!item.isReadOnly())
						.storedValue(item.getValue())
						.saveCondition( value -> {	

							String text = (String) value;
							
							// Zahl und Wertebereich prüfen
							try {
								// Double.parseDouble ignores surrounding whitespace, so " 42 "
								// parses. With min 0 and max 100, "50" returns 0 and is written to
								// the item immediately, "150" returns 901, and "abc" throws and
								// returns 900.
								double val = Double.parseDouble(text);
								if ( ( val <= item.getMaxValue() ) && ( val >= item.getMinValue() ) ) {
									// setzen
									item.setValue(text);
									return 0;
								}	
								return 901;
							} catch( Exception ex) {
								return 900;
							}
						})
						.saveFunction( value -> {
							String text = ((String) value).trim();
							item.setValue(text);
							}
						)
						.onFailedSave( value -> {
							switch( value ) {
							default:								
							}
						})
						.build();

				// für Optionen hinzufügen
				options.add(optionNumberTextfield);
				break;
				
			case 4:
				// Dropdown entries come from the item's choices; there is no save condition, so
				// any selected entry is stored trimmed.
				SettingsOption optionCombo = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.storedValue(item.getValue())
						.optionsString(item.getChoices())
						.saveFunction( val -> {
							String text = ((String) val).trim();
							item.setValue(text);
							}
						)
						.onFailedSave( value -> {
							switch( value ) {
							default:								
							}
						})
						.build();
				
				// für Optionen hinzufügen
				options.add(optionCombo);
				break;
				
			case 3:
				// The switch starts on only when the stored value equals "on" ignoring case, so
				// "ON" is on and "yes" is off. Saving always writes "on" or "off".
				SettingsOption optionSwitch = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_SWITCH)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.storedValue(item.getValue().equalsIgnoreCase("on"))
						.saveFunction( value -> 
							item.setValue(((boolean)value) ? "on" : "off")
						)
						.build();
				
				// für Optionen hinzufügen
				options.add(optionSwitch);
				break;
				
			case 5:
				// File, folder and file-save values are stored as given, without the trimming the
				// text fields apply.
				SettingsOption optionFile = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_FILE)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.storedValue(item.getValue())
						.saveFunction( value -> 
							item.setValue( (String) value )
						)
						.build();
				
				// für Optionen hinzufügen
				options.add(optionFile);
				break;
				
			case 6:
				SettingsOption optionFolder = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_FOLDER)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.storedValue(item.getValue())
						.saveFunction( value -> 
							item.setValue( (String) value )
						)
						.build();
				
				// für Optionen hinzufügen
				options.add(optionFolder);
				break;
				
			case 7:
				// Multiline text is trimmed on save and disabled for read-only items, but has no
				// length check.
				SettingsOption optionTextArea = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_MULTILINE_TEXT)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.isEnabled(!item.isReadOnly())
						.storedValue(item.getValue())
						.saveFunction( value -> {
							
							String text = ((String) value).trim();
							item.setValue(text);
							}
						)
						.build();
				
				// für Optionen hinzufügen
				options.add(optionTextArea);
				break;
				
			case 8:
				SettingsOption optionFileSave = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_FILESAVE)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.storedValue(item.getValue())
						.saveFunction( value -> 
							item.setValue( (String) value )
						)
						.build();
				
				// für Optionen hinzufügen
				options.add(optionFileSave);
				break;
				
			case 9:
				
				// A plugin button holds no value; pressing it sends the item's button id to this
				// plugin through the SDK. It is still added to options, so save visits it too.
				SettingsOption optionButton = new SettingsOption.Builder()
						.type(SettingsOptionTypeEnum.TYPE_PLUGIN_BUTTON)
						.title(item.getName())
						.description(item.getTooltip() == null ? "" : (item.getTooltip().getBody().isBlank() ? "" : item.getTooltip().getBody()))
						.executeFunction( event -> {
							Sdk.get().sendButtonPressToPlugin(pluginRef, item.getButtonId());	
						})
						.color("#4682d4")
						.build();
				
				// für Optionen hinzufügen
				options.add(optionButton);
				break;
			}
		}
	}
}
