/*
 * Lists the kinds of settings entry; within SettingsOption only TYPE_PLUGIN_BUTTON changes save
 * behaviour.
 */
package app.section.settings;

public enum SettingsOptionTypeEnum {
	
	TYPE_TEXTFIELD,
	TYPE_DROPDOWNBOX,
	TYPE_SWITCH,
	TYPE_TEXT_DROPDOWNBOX,
	TYPE_FILE,
	TYPE_FILESAVE,
	TYPE_FOLDER,
	TYPE_PASSWORD,
	TYPE_BUTTON,
	TYPE_TEXT,
	TYPE_BUTTON_TEXTFIELD, 
	TYPE_TEXT_LIST_ITEM,
	TYPE_MULTILINE_TEXT, 
	TYPE_PLUGIN_BUTTON, 

}
