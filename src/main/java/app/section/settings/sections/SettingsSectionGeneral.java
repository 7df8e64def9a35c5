/*
 * Builds and manages the General settings page: port fields, language, navigation and editor
 * switches, startup and firewall options, and maintenance buttons, each wrapped in a
 * SettingsOption created once by createOptions. attachSettingControls lays those options out in a
 * VBox. save() writes user edits back through each option's saveValue, which runs the option's
 * saveCondition first and then its saveFunction or onFailedSave. reset() restores the stored
 * values. The startup and firewall options exist only off Linux, so every method that touches them
 * checks the OS first.
 */
package app.section.settings.sections;

import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupYesNo;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.CleanDataStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.LanguageUtil;
import app.utils.OSUtils;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.VBox;

public class SettingsSectionGeneral extends SettingsSection {

	private SettingsOption optionWifiPort = null;
	private SettingsOption optionUsbPort = null;
	private SettingsOption optionLanguage = null;
	private SettingsOption optionBackButton = null;
	private SettingsOption optionContentCounter = null;
	private SettingsOption optionValueCode = null;
	private SettingsOption optionEditPageMode = null;
	private SettingsOption optionSecondMainConnectionMode = null;
	private SettingsOption optionStartupOptions = null;
	private SettingsOption optionDisableFirewallCheck = null;
	private SettingsOption optionSettingsControlBarLocation = null;
	private SettingsOption optionSettingsCloseOnEscape = null;
	private SettingsOption optionClearCache = null;
	private SettingsOption optionCleanData = null;
	private SettingsOption optionResetAll = null;
	private AtomicBoolean needsReboot = new AtomicBoolean(false);
	
	/**
	 * Builds every option right away, so save, reset and attachSettingControls can dereference the
	 * option fields.
	 */
	public SettingsSectionGeneral() {
		super(2, 0, Messages.getString("Settings.option.general"), "cat_general.png");
		createOptions();
	}
	
	/**
	 * Unlike the no-argument constructor, this builds no options; every option field stays null
	 * until createOptions runs. The type argument is not passed on, and the superclass always
	 * receives 2 and 0.
	 */
	public SettingsSectionGeneral(int type, String title, String iconName) {
		super(2, 0, title, iconName);
	}
	
	/**
	 * Saves options in a fixed order and stops at the first one whose saveValue returns false.
	 * Options earlier in the order are already written by then, and later ones are left unsaved.
	 * Returns true only when every option saved.
	 */
	@Override
	public boolean save() {
		if (!optionWifiPort.saveValue())
			return false;
		if (!optionUsbPort.saveValue())
			return false;
		if (!optionLanguage.saveValue())
			return false;
		
		if (!optionBackButton.saveValue())
			return false;
		
		if (!optionContentCounter.saveValue())
			return false;
		
		if (!optionValueCode.saveValue())
			return false;
		
		if (!optionEditPageMode.saveValue())
			return false;
		
		if (!optionSecondMainConnectionMode.saveValue())
			return false;
		
		// The startup and firewall options are never created on Linux, so these fields are null
		// there and must be skipped.
		if (!OSUtils.isLinuxOs()) {
			if (!optionStartupOptions.saveValue())
				return false;
			
			if (!optionDisableFirewallCheck.saveValue())
				return false;
		}
		
		if (!optionSettingsControlBarLocation.saveValue())
			return false;
		
		if(!optionSettingsCloseOnEscape.saveValue())
			return false;
		
		
		// Show reboot message
		if (needsReboot.get())
			MessageUtil.showInfoMessage(Messages.getString("Settings.general.msg_need_reboot"));
		
		
		return true;
	}

	/**
	 * Calls reset on each editable option. The three maintenance buttons hold no value and are
	 * left out, and the Linux guard matches the one in createOptions.
	 */
	@Override
	public void reset() {
		optionWifiPort.reset();
		optionUsbPort.reset();
		optionLanguage.reset();
		optionBackButton.reset();
		optionContentCounter.reset();
		optionValueCode.reset();
		optionEditPageMode.reset();
		optionSecondMainConnectionMode.reset();
		
		if (!OSUtils.isLinuxOs()) {
			optionStartupOptions.reset();
			optionDisableFirewallCheck.reset();
		}
		
		optionSettingsControlBarLocation.reset();
		optionSettingsCloseOnEscape.reset();
	}

	/**
	 * Adds the options in three titled groups. The order of the addOption calls is the order they
	 * appear on screen.
	 */
	@Override
	public void attachSettingControls(VBox parent) {
		//========== COMMUNICATION SETTINGS ================//
		addSectionTitle(parent, Messages.getString("SettingsFrame.Title_communication_settings"), null, true, null); //$NON-NLS-1$
		addOption(parent, optionWifiPort);
		addOption(parent, optionUsbPort);
		addOption(parent, optionLanguage);
		addOption(parent, optionSecondMainConnectionMode);
		
		//=========== APP SETTINGS ===========//
		addCustomTitle(parent, Messages.getString("SettingsFrame.Title_tp_application_Settings")); //$NON-NLS-1$
		addOption(parent, optionBackButton);
		addOption(parent, optionContentCounter);
		addOption(parent, optionValueCode);
		addOption(parent, optionEditPageMode);
		// Shown only on Windows, while they are built and saved on every OS except Linux. On any
		// other OS they are saved with their stored values but never appear on screen.
		if (OSUtils.isWindowsOs()) {
			addOption(parent, optionStartupOptions);
			addOption(parent, optionDisableFirewallCheck);
		}
		addOption(parent, optionSettingsControlBarLocation);
		addOption(parent, optionSettingsCloseOnEscape);
		
		addCustomTitle(parent, Messages.getString("Settings.title.misc_settings"));
		addOption(parent, optionCleanData);
		addOption(parent, optionClearCache);
		addOption(parent, optionResetAll);
	}
	
	/**
	 * The Wifi and USB port options must both exist before either is validated, because each one's
	 * saveCondition reads the other's current user value. Both are built here before any save can
	 * run.
	 */
	@Override
	protected void createOptions() {
		createOptionWifiPort();
		createOptionUsbPort();
		createOptionLanguageSelector();
		createOptionGoToMainButton();
		createOptionButtonContentCounter();
		createOptionShowValueTags();
		createOptionEditPageMode();
		createOptionSecondMainConnectionMode();
		if (!OSUtils.isLinuxOs()) {
			createOptionBootOptions();
			createOptionFirewallCheck();
		}
		createOptionResetAll();
		createOptionClearCache();
		createOptionCleanData();
		createOptionSettingsControlBarLocation();
		createOptionCloseOnEscape();
	}
	
	/**
	 * Dropdown key 0 means right and 1 means left. The key read from Pref selects the initial
	 * entry, and the chosen key is written back unchanged.
	 */
	private void createOptionSettingsControlBarLocation() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("TextAlignment.right")));
		options.add(new IntStringPair(1, Messages.getString("TextAlignment.left")));
		
		// Get stored value
		int key = Pref.get().getSettingsControlBarLocation();
		optionSettingsControlBarLocation = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
				.title(Messages.getString("Settings.title_controlbar_location"))
				.storedValue(key)
				.optionsIntStringPair(options)
				.saveFunction((value) -> {
					Pref.get().setSettingsControlBarLocation((int) value);
				})
				.build();
	}
	
	/**
	 * Builds the button held in optionCleanData, which opens the CleanDataStage window on
	 * MainStage.ref.
	 */
	private void createOptionCleanData() {
		optionCleanData = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_BUTTON)
				.title(Messages.getString("SettingsFrame.btn_clean_data"))
				.color("#ff8040")
				.executeFunction((event) -> {
					CleanDataStage stage = new CleanDataStage(MainStage.ref);
					stage.show();
				})
				.build();
	}
	
	/**
	 * Builds the button held in optionResetAll. It asks for confirmation, then resets all
	 * preferences to their defaults and restarts the application.
	 */
	private void createOptionResetAll() {
		optionResetAll = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_BUTTON)
				.title(Messages.getString("SettingsFrame.btn_reset_to_defaults"))
				.color("#bb2222")
				.executeFunction((event) -> {
					// The popup title is the button label with every period removed and a question
					// mark added, e.g. "Reset to defaults." becomes "Reset to defaults?".
					// showAndWait blocks until the user answers.
					TpPopupYesNo p = new TpPopupYesNo(MainStage.ref,
							Messages.getString("SettingsFrame.btn_reset_to_defaults").replace(".", "")+"?",
							Messages.getString("SettingsFrame.are_you_sure_to_reset_settings"),
							() -> {
								Pref.get().resetToDefault();
								Tools.restartTouchPortal();
							}, () -> {
								// Nothing to do on cancel
								});
					p.showAndWait();
				})
				.build();
	}
	
	/**
	 * Asks for confirmation, then clears the cache through Pref and restarts the application.
	 * Cancelling changes nothing.
	 */
	private void createOptionClearCache() {
		optionClearCache = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_BUTTON)
				.title(Messages.getString("SettingsFrame.btn_clear_cache"))
				.color("#bb2222")
				.executeFunction((event) -> {
					TpPopupYesNo p = new TpPopupYesNo(MainStage.ref,
							Messages.getString("SettingsFrame.btn_clear_cache").replace(".", "")+"?",
							Messages.getString("SettingsFrame.are_you_sure_to_reset_cache"),
							() -> {
								Pref.get().clearCache();
								Tools.restartTouchPortal();
							}, () -> {
								// Nothing to do on cancel
								});
					p.showAndWait();
				})
				.build();
	}
	
	/**
	 * A switch that is on stores true, meaning the firewall check is skipped.
	 */
	private void createOptionFirewallCheck() {
		optionDisableFirewallCheck = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_SWITCH)
				.title(Messages.getString("SettingsFrame.Checkbox_dont_do_firewall_check"))
				.storedValue(Pref.get().isSkipFirewallCheck())
				.saveFunction((value) -> {
					Pref.get().setSkipFirewallCheck((Boolean) value);
				})
				.build();
	}
	
	/**
	 * Merges the two stored boot flags into one dropdown key. Key 0 means no boot start, 1 means
	 * start at boot, and 2 means start at boot minimized.
	 */
	private void createOptionBootOptions() {
		// Populate list of options
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Settings.boot.option.no_boot")));
		options.add(new IntStringPair(1, Messages.getString("Settings.boot.option.boot")));
		options.add(new IntStringPair(2, Messages.getString("Settings.boot.option.boot_and_minimize")));
		
		// Get current options
		boolean isBootStart = Pref.get().isStartAtBoot();
		boolean isBootMinimizedStart = Pref.get().isStartAtBootMinimized();
		// The minimized flag wins over the boot flag. For example, startAtBoot=false with
		// minimized=true gives key 2, and startAtBoot=true with minimized=false gives key 1.
		int key = isBootMinimizedStart ? 2 : 0;
		if (key == 0)
			key = isBootStart ? 1 : 0;
		
		optionStartupOptions = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
				.title(Messages.getString("SettingsFrame.Title_Windows_boot_Settings"))
				.storedValue(key)
				.optionsIntStringPair(options)
				.saveFunction((value) -> {
					// Splits the key back into two flags: 0 gives (false, false), 1 gives (true,
					// false), and 2 gives (true, true).
					int selectedOption = (int) value;
					boolean newStartAtBoot = selectedOption != 0; // if selected value is anything else then 0 the we need to set "start at boot" 
					boolean newStartMinimized = selectedOption == 2; // if selected then also need to set minimize;
					
					
					// The preferences are stored before the system change is tried. If the call
					// below throws, Pref keeps the new values; the failure is only logged and
					// shown to the user, and the option still counts as saved.
					Pref.get().setStartAtBoot(newStartAtBoot);
					Pref.get().setStartAtBootMinimized(newStartMinimized);
					
					// Apply the selected startup behaviour to the system
					try {
						Tools.setRunOnStartUpWindows(newStartAtBoot, newStartMinimized);
					} catch (Exception e) {
						Logger.get().logError("System", "Failed to set startup settings on your desktop, reason: "+e.getMessage());
						TpPopup.createErrorMessageAndShow(
								MainStage.ref,
								Messages.getString("SettingsFrame.ErrMessage_failed_to_change_startup_Setting"));
					}
				})
				.onFailedSave((value) -> {
					// Nothing needs to happen here!
				})
				.build();
	}
	
	/**
	 * Key 0 rejects and key 1 accepts an incoming connection. The integer is stored as-is in Pref.
	 */
	private void createOptionSecondMainConnectionMode() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		
		options.add(new IntStringPair(0, 
				Messages.getString("Settings.incoming_connection_handler_option_reject")));
		options.add(new IntStringPair(1,
				Messages.getString("Settings.incoming_connection_handler_option_accept")));
		
		optionSecondMainConnectionMode = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
				.title(Messages.getString("Settings.incoming_connection_handler_title"))
				.description(Messages.getString("Settings.incoming_connection_handler_explanation"))
				.storedValue(Pref.get().getHandleIncomingConnectionMode())
				.optionsIntStringPair(options)
				.saveFunction((value) -> {
					Pref.get().setHandleIncomingConnectionMode((Integer) value);
				})
				.onFailedSave((value) -> {
					// Nothing to do
				})
				.build();
	}
	
	/**
	 * Like the other switches below, this one uses only a description and no title. The Boolean
	 * toggle value is cast and stored directly.
	 */
	private void createOptionGoToMainButton() {
		optionBackButton = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_SWITCH)
				.description(Messages.getString("SettingsFrame.Checkbox_auto_create_buttons"))
				.storedValue(Pref.get().shouldAutoCreateBackButtons())
				.saveFunction((value) -> {
					Pref.get().setAutoCreateBackButtons((Boolean) value);
				}).build();
	}
	
	private void createOptionButtonContentCounter() {
		optionContentCounter = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_SWITCH)
				.description(Messages.getString("SettingsFrame.Checkbox_show_button_content_counters"))
				.storedValue(Pref.get().shouldShowButtonContentCounters())
				.saveFunction((value) -> {
					Pref.get().setShowButtonContentCounters((Boolean) value);
				}).build();
	}
	
	private void createOptionShowValueTags() {
		optionValueCode = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_SWITCH)
				.description(Messages.getString("SettingsFrame.Checkbox_show_codes_as_tags"))
				.storedValue(Pref.get().shouldShowCodesAsTags())
				.saveFunction((value) -> {
					Pref.get().setShowCodesAsTags((Boolean) value);
				}).build();
	}
	
	private void createOptionCloseOnEscape() {
		optionSettingsCloseOnEscape = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_SWITCH)
				.description(Messages.getString("SettingsFrame.Checkbox_should_editor_close_on_esc"))
				.storedValue(Pref.get().shouldEditorsCloseWithEsc())
				.saveFunction((value) -> {
					Pref.get().setShouldEditorsCloseWithEsc((Boolean) value);
				}).build();
	}
	
	/**
	 * Keys 2 and 3 are offered only on Windows. On other platforms the dropdown holds just 0 and
	 * 1, even if Pref holds a higher key.
	 */
	private void createOptionEditPageMode() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_off")));
		options.add(new IntStringPair(1, Messages.getString("Navigate.Auto.when_page_editting_edit_only")));
		if (OSUtils.isWindowsOs()) {
			options.add(new IntStringPair(2, Messages.getString("Navigate.Auto.when_page_editting_always")));
			options.add(new IntStringPair(3, Messages.getString("Navigate.Auto.when_page_editting_always_but_not_ignore_block")));
		}
		
		optionEditPageMode = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
				.title(Messages.getString("Navigate.Auto.when_page_editting_title"))
				.description(Messages.getString("Navigate.Auto.when_page_editting_description"))
				.storedValue(Pref.get().getAutoNavigateWhenEditingMode())
				.optionsIntStringPair(options)
				.saveFunction((value) -> {
					// Besides storing the mode, the save pushes it to PageManager right away, so
					// the new navigation behaviour takes effect without a restart.
					Pref.get().setAutoNavigateWhenEditingMode((Integer) value);
					PageManager.get().switchAutoNavigateForEditing((Integer) value);
				})
				.onFailedSave((value) -> {
					// Nothing to do on fail save
				}).build();
	}
	
	/**
	 * The dropdown works with display names. LanguageUtil turns the stored language string into
	 * one of these names to preselect it, and turns the selected name back into a Locale when
	 * saving.
	 */
	private void createOptionLanguageSelector() {
		ArrayList<String> options = new ArrayList<>();
		options.add("Deutsch");
		options.add("English");
		options.add("Espanol");
		options.add("Francais");
		options.add("Nederlands");
		options.add("Português");
		options.add("Türkçe");
		options.add("Italiano");
		options.add("Suomalainen");
		
		String langObjectString = Pref.get().getLanguage();
		 
		optionLanguage = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
				.title(Messages.getString("SettingsFrame.Label_language"))
				.storedValue(LanguageUtil.getStringFromLocaleString(langObjectString))
				.optionsString(options)
				.saveFunction((val) -> {
					String value = (String) val;
					// The locale's language tag is the form stored in Pref, so it is also the form
					// compared against the stored value.
					String langTag = LanguageUtil.getLocaleFromString(value).toLanguageTag();
					// The comparison ignores case. If the tag is unchanged, nothing is written and
					// no restart prompt appears.
					if (!langTag.equalsIgnoreCase(Pref.get().getLanguage())) {
						
						// if language is not the same, change both current locale & stored
						Messages.currentLocale = LanguageUtil.getLocaleFromString(value);
						Pref.get().setLanguage(langTag);
								
						TpPopup.createInfoMessageAndShow(MainStage.ref, 
								Messages.getString("SettingsFrame.please_restart_touch_portal"));
					}
				})
				.onFailedSave((value) -> {
					// Nothing to do on fail save
				})
				.build();
	}

	/**
	 * A text field validated by saveCondition, which returns a code. 0 means valid, 1 means not a
	 * number, 2 means out of range, 3 means the rejected port 12134, and 4 means equal to the Wifi
	 * port. onFailedSave receives any nonzero code and shows the matching error.
	 */
	private void createOptionUsbPort() {
		optionUsbPort = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
				.title(Messages.getString("SettingsFrame.Label_Port_usb"))
				.storedValue(""+Pref.get().getPortUsb())
				.saveCondition((value) ->  {
					try {
						// Only this field's text is trimmed: "  8080 " parses to 8080. Text that
						// is not an integer, or is outside the int range, throws and is reported
						// as code 1.
						int port = Integer.parseInt(((String) value).trim());
						// Both bounds are exclusive, so 1000 and 65536 return 2, while 1001 and
						// 65535 pass.
						if (port > 1000 && port < 65536) {
							// This is the port the "old" TP client uses, we don't allow this port!
							if (port == 12134)
								return 3;
							else {
								// Compare to Wifi port
								Object cmpr = optionWifiPort.getUserValueCurrent();
								if (cmpr instanceof Integer) {
									if (port == (int)cmpr) {
										return 4;
									}
								} else if (cmpr instanceof String) {
									// The text is compared to the decimal form of the port, so
									// "8080" matches 8080.
									if (((String)cmpr).equalsIgnoreCase(""+port)) {
										return 4;
									}
								}
								return 0;//"success";
							}
						} else
							return 2;// "Portnumber incorrect";
					} catch (NumberFormatException nfe) {
						return 1;//"Portnumber is not a number";
					}
				})
				.saveFunction((value) ->  {
					try {
						// The same text already passed saveCondition, so it parses here again
						// without error.
						int port = Integer.parseInt(((String) value).trim());
						// a new port is set
						if (Pref.get().getPortUsb() != port) {
							Pref.get().setPortUsb(port);
							TpPopup.createInfoMessageAndShow(MainStage.ref, 
									Messages.getString("SettingsFrame.Message_restart_app_after_port_number_change"));
						}
					} catch (NumberFormatException ignore) {
						// Will never happen
					}
				})
				.onFailedSave((value) -> {
					// Code 0 never reaches here, since it means the value was accepted.
					switch (value) {
					case 1:
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_is_not_number"));
						break;
					case 2:
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
						break;
					case 3:
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Settings.err.cannot_use_port_as_it_is_old"));
						break;
					case 4:
						TpPopup.createErrorMessageAndShow(MainStage.ref,Messages.getString("SettingsFrame.ErrMessage_portnumber_same"));
						break;
					}
				}).build();
	}
	
	/**
	 * Mirrors the USB port option with the roles swapped. The same codes 0 to 4 apply, and code 4
	 * now means the port equals the USB field's current entry.
	 */
	private void createOptionWifiPort() {
		optionWifiPort = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
				.title(Messages.getString("SettingsFrame.Label_Port"))
				.storedValue(""+Pref.get().getPortWifi())
				.saveCondition((value) ->  {
					try {
						int port = Integer.parseInt(((String) value).trim());
						if (port > 1000 && port < 65536) {
							// This is the port the "old" TP client uses, we don't allow this port!
							if (port == 12134)
								return 3;
							else {
								// Compare to USB port
								Object cmpr = optionUsbPort.getUserValueCurrent();
								if (cmpr instanceof Integer) {
									if (port == (int)cmpr) {
										return 4;
									}
								} else if (cmpr instanceof String) {
									if (((String)cmpr).equalsIgnoreCase(""+port)) {
										return 4;
									}
								}
								return 0;//"success";
							}
						} else
							return 2;// "Portnumber incorrect";
					} catch (NumberFormatException nfe) {
						return 1;//"Portnumber is not a number";
					}
				})
				.saveFunction((value) ->  {
					try {
						int port = Integer.parseInt(((String) value).trim());
						// a new port is set
						if (port != Pref.get().getPortWifi()) {
							Pref.get().setPortWifi(port);
							TpPopup.createInfoMessageAndShow(MainStage.ref, 
									Messages.getString("SettingsFrame.Message_restart_app_after_port_number_change"));
						}
					} catch (NumberFormatException ignore) {
						// Will never happen
					}
				})
				.onFailedSave((value) -> {
					// Shows one error popup per failure code, using the same messages as the USB
					// field.
					switch (value) {
					case 1:
						TpPopup.createErrorMessageAndShow(MainStage.ref, 
								Messages.getString("SettingsFrame.ErrMessage_portnumber_is_not_number"));
						break;
					case 2:
						TpPopup.createErrorMessageAndShow(MainStage.ref, 
								Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
						break;
					case 3:
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Settings.err.cannot_use_port_as_it_is_old"));
						break;
					case 4:
						TpPopup.createErrorMessageAndShow(MainStage.ref, 
								Messages.getString("SettingsFrame.ErrMessage_portnumber_same"));
						break;
					}
				}).build();
	}
}
