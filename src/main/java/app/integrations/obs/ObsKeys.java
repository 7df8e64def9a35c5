/*
 * Lists the key ids OBS accepts in a TriggerHotkeyByKeySequence request, in the OBS_KEY_* form
 * that OBS uses for its own hotkeys. ObsSimulateKeyPressAction offers them as its key choices and
 * sends the chosen id unchanged as keyId. These are fixed key names, not the hotkey names that
 * OBS reports for its own functions (Obs.getObsKeys).
 */
package app.integrations.obs;

import java.util.ArrayList;

public class ObsKeys {

	public static final ArrayList<String> hotkeys = new ArrayList<>();

	static {
		// Letters and digits of the main block
		for (char c = 'A'; c <= 'Z'; c++) {
			hotkeys.add("OBS_KEY_" + c);
		}
		for (int i = 0; i <= 9; i++) {
			hotkeys.add("OBS_KEY_" + i);
		}

		// Function keys
		for (int i = 1; i <= 24; i++) {
			hotkeys.add("OBS_KEY_F" + i);
		}

		// Number pad
		for (int i = 0; i <= 9; i++) {
			hotkeys.add("OBS_KEY_NUM" + i);
		}
		hotkeys.add("OBS_KEY_NUMASTERISK");
		hotkeys.add("OBS_KEY_NUMPLUS");
		hotkeys.add("OBS_KEY_NUMMINUS");
		hotkeys.add("OBS_KEY_NUMCOMMA");
		hotkeys.add("OBS_KEY_NUMPERIOD");
		hotkeys.add("OBS_KEY_NUMSLASH");
		hotkeys.add("OBS_KEY_NUMEQUAL");

		// Editing and navigation
		hotkeys.add("OBS_KEY_RETURN");
		hotkeys.add("OBS_KEY_ENTER");
		hotkeys.add("OBS_KEY_ESCAPE");
		hotkeys.add("OBS_KEY_TAB");
		hotkeys.add("OBS_KEY_BACKTAB");
		hotkeys.add("OBS_KEY_BACKSPACE");
		hotkeys.add("OBS_KEY_SPACE");
		hotkeys.add("OBS_KEY_INSERT");
		hotkeys.add("OBS_KEY_DELETE");
		hotkeys.add("OBS_KEY_HOME");
		hotkeys.add("OBS_KEY_END");
		hotkeys.add("OBS_KEY_PAGEUP");
		hotkeys.add("OBS_KEY_PAGEDOWN");
		hotkeys.add("OBS_KEY_LEFT");
		hotkeys.add("OBS_KEY_UP");
		hotkeys.add("OBS_KEY_RIGHT");
		hotkeys.add("OBS_KEY_DOWN");
		hotkeys.add("OBS_KEY_PAUSE");
		hotkeys.add("OBS_KEY_PRINT");
		hotkeys.add("OBS_KEY_SYSREQ");
		hotkeys.add("OBS_KEY_CLEAR");
		hotkeys.add("OBS_KEY_MENU");
		hotkeys.add("OBS_KEY_HELP");

		// Lock keys
		hotkeys.add("OBS_KEY_CAPSLOCK");
		hotkeys.add("OBS_KEY_NUMLOCK");
		hotkeys.add("OBS_KEY_SCROLLLOCK");

		// Punctuation
		hotkeys.add("OBS_KEY_MINUS");
		hotkeys.add("OBS_KEY_EQUAL");
		hotkeys.add("OBS_KEY_PLUS");
		hotkeys.add("OBS_KEY_COMMA");
		hotkeys.add("OBS_KEY_PERIOD");
		hotkeys.add("OBS_KEY_SLASH");
		hotkeys.add("OBS_KEY_BACKSLASH");
		hotkeys.add("OBS_KEY_SEMICOLON");
		hotkeys.add("OBS_KEY_APOSTROPHE");
		hotkeys.add("OBS_KEY_BRACKETLEFT");
		hotkeys.add("OBS_KEY_BRACKETRIGHT");
		hotkeys.add("OBS_KEY_ASCIITILDE");
		hotkeys.add("OBS_KEY_QUOTELEFT");

		// Media and volume keys
		hotkeys.add("OBS_KEY_VK_VOLUME_MUTE");
		hotkeys.add("OBS_KEY_VK_VOLUME_DOWN");
		hotkeys.add("OBS_KEY_VK_VOLUME_UP");
		hotkeys.add("OBS_KEY_VK_MEDIA_NEXT_TRACK");
		hotkeys.add("OBS_KEY_VK_MEDIA_PREV_TRACK");
		hotkeys.add("OBS_KEY_VK_MEDIA_STOP");
		hotkeys.add("OBS_KEY_VK_MEDIA_PLAY_PAUSE");

		// Mouse buttons
		for (int i = 1; i <= 5; i++) {
			hotkeys.add("OBS_KEY_MOUSE" + i);
		}
	}
}
