/*
 * Runs one fixed Windows system function chosen by an integer code: media and volume keys through
 * WindowsFuncJNI, and sleep, shutdown or lock through JNI or external commands. The code lives in
 * windowsSpecialCode, which is set directly, by display string, or from JSON. The same code drives
 * execution, the display text and serialization. getStringFromCode and setActionByString translate
 * between code and label, so the code constants and label strings must stay paired. The class
 * serializes itself with its own JSON keys rather than a data map.
 */
package app.categories.utility.actions;

import app.WindowsFuncJNI;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

@Deprecated
public class WindowsAction extends BaseAction {
	private static final long serialVersionUID = -6221832076864790065L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Function codes; 8 and 9 are unused. Each code has a matching label below, used both for
	 * display and for the reverse lookup in setActionByString.
	 */
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_UP = 1;
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_DOWN = 2;
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_MUTE = 3;
	public static final int WIN_SPECIAL_FUNCTION_NEXT_TRACK = 4;
	public static final int WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK = 5;
	public static final int WIN_SPECIAL_FUNCTION_MEDIA_STOP = 6;
	public static final int WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE = 7;
	public static final int WIN_SPECIAL_FUNCTION_SLEEP = 10;
	public static final int WIN_SPECIAL_FUNCTION_POWER_DOWN = 11;
	public static final int WIN_SPECIAL_FUNCTION_LOCK_COMPUTER = 12;

	public static final String WIN_SPECIAL_FUNCTION_STRING_VOLUME_UP = "Volume up";
	public static final String WIN_SPECIAL_FUNCTION_STRING_VOLUME_DOWN = "Volume down";
	public static final String WIN_SPECIAL_FUNCTION_STRING_VOLUME_MUTE = "Mute volume";
	public static final String WIN_SPECIAL_FUNCTION_STRING_NEXT_TRACK = "Media next track";
	public static final String WIN_SPECIAL_FUNCTION_STRING_PREVIOUS_TRACK = "Media previous track";
	public static final String WIN_SPECIAL_FUNCTION_STRING_MEDIA_STOP = "Media stop";
	public static final String WIN_SPECIAL_FUNCTION_STRING_MEDIA_PLAY_PAUSE = "Media play / pause";
	public static final String WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SLEEP = "Computer to sleep mode";
	public static final String WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SHUTDOWN = "Shut down computer";
	public static final String WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER = "Lock Windows";

	/**
	 * Written into the JSON under "KEY_TYPE" so that saved actions can be recognised by type.
	 */
	public static final String TYPE = "KEY_WINDOWS_SPECIAL";
	private static final String PRETTY_TYPE = "Windows System";
	private static final String KEY_WINDOWS_SPECIAL_CODE = "KEY_WINDOWS_SPECIAL_CODE";
	public static final int THEME_COLOR_INDEX = 4;

	/**
	 * Starts at 0, which matches no case. Until it is set, doAction does nothing and the label
	 * reads "Unknown".
	 */
	private int windowsSpecialCode;

	@Override
	public void doAction(LocalStates localStates) {
		// A new WindowsFuncJNI instance is created for each call; a code with no case falls
		// through silently.
		switch (windowsSpecialCode) {
			case WIN_SPECIAL_FUNCTION_VOLUME_UP:
				new WindowsFuncJNI().doMediaVolumeUp();
				break;
			case WIN_SPECIAL_FUNCTION_VOLUME_DOWN:
				new WindowsFuncJNI().doMediaVolumeDown();
				break;
			case WIN_SPECIAL_FUNCTION_VOLUME_MUTE:
				new WindowsFuncJNI().doMediaVolumeMute();
				break;
			case WIN_SPECIAL_FUNCTION_NEXT_TRACK:
				new WindowsFuncJNI().doMediaNextTrack();
				break;
			case WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK:
				new WindowsFuncJNI().doMediaPreviousTrack();
				break;
			case WIN_SPECIAL_FUNCTION_MEDIA_STOP:
				new WindowsFuncJNI().doMediaStop();
				break;
			case WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE:
				new WindowsFuncJNI().doMediaPlayPause();
				break;
			case WIN_SPECIAL_FUNCTION_SLEEP:
				new WindowsFuncJNI().doComputerSleep();
				break;
			case WIN_SPECIAL_FUNCTION_POWER_DOWN:
				try {
					// Starts the Windows shutdown command with a zero-second delay. If the process
					// cannot be started, the IOException is caught and the action ends without
					// logging.
					Runtime.getRuntime().exec("shutdown -s -t 0");
				} catch (IOException e) {
				}
				break;
			case WIN_SPECIAL_FUNCTION_LOCK_COMPUTER:
				try {
					// Builds the rundll32 path from the windir environment variable, then calls
					// user32.dll's LockWorkStation entry. Launch errors are caught and dropped.
					String path = System.getenv("windir") + File.separator + "System32" + File.separator + "rundll32.exe";

					Runtime.getRuntime().exec(path + " user32.dll,LockWorkStation");
				} catch (IOException e) {
				}
		}
	}

	public void setWindowsSpecialCode(int code) {
		this.windowsSpecialCode = code;
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// Writes the type, the enabled flag under "kIEn" and the code; fromJsonString reads back
		// the same keys.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE); // ACTION TYPE
		jsonObject.put("kIEn", this.isEnabled());
		jsonObject.put(KEY_WINDOWS_SPECIAL_CODE, this.windowsSpecialCode);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		// Keys absent from the JSON leave the current fields unchanged. A non-integer code makes
		// getInt throw, while a non-boolean "kIEn" falls back to true through optBoolean.
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(KEY_WINDOWS_SPECIAL_CODE))
			this.windowsSpecialCode = jsonObject.getInt(KEY_WINDOWS_SPECIAL_CODE);
		if (jsonObject.has("kIEn"))
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
	}

	@Override
	public String toDetailedString() {
		// For code 1 this gives "[Windows System] Volume up".
		return "[" + getTypeString() + "] " + this.getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return getStringFromCode(windowsSpecialCode);
	}

	/**
	 * Returns "Unknown" for any code without a label, including the default 0 and the unused 8 and
	 * 9.
	 */
	private String getStringFromCode(int code) {
		switch (code) {
			case WIN_SPECIAL_FUNCTION_VOLUME_UP:
				return WIN_SPECIAL_FUNCTION_STRING_VOLUME_UP;
			case WIN_SPECIAL_FUNCTION_VOLUME_DOWN:
				return WIN_SPECIAL_FUNCTION_STRING_VOLUME_DOWN;
			case WIN_SPECIAL_FUNCTION_VOLUME_MUTE:
				return WIN_SPECIAL_FUNCTION_STRING_VOLUME_MUTE;
			case WIN_SPECIAL_FUNCTION_NEXT_TRACK:
				return WIN_SPECIAL_FUNCTION_STRING_NEXT_TRACK;
			case WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK:
				return WIN_SPECIAL_FUNCTION_STRING_PREVIOUS_TRACK;
			case WIN_SPECIAL_FUNCTION_MEDIA_STOP:
				return WIN_SPECIAL_FUNCTION_STRING_MEDIA_STOP;
			case WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE:
				return WIN_SPECIAL_FUNCTION_STRING_MEDIA_PLAY_PAUSE;
			case WIN_SPECIAL_FUNCTION_SLEEP:
				return WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SLEEP;
			case WIN_SPECIAL_FUNCTION_POWER_DOWN:
				return WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SHUTDOWN;
			case WIN_SPECIAL_FUNCTION_LOCK_COMPUTER:
				return WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER;
			default:
				return "Unknown";
		}
	}

	/**
	 * Matches labels exactly, case included. An unmatched label leaves the current code unchanged,
	 * and a null label makes the String switch throw NullPointerException.
	 */
	public void setActionByString(String selectedAction) {
		switch (selectedAction) {
			case WIN_SPECIAL_FUNCTION_STRING_VOLUME_UP:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_VOLUME_UP;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_VOLUME_DOWN:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_VOLUME_DOWN;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_VOLUME_MUTE:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_VOLUME_MUTE;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_NEXT_TRACK:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_NEXT_TRACK;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_PREVIOUS_TRACK:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_MEDIA_STOP:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_MEDIA_STOP;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_MEDIA_PLAY_PAUSE:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SLEEP:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_SLEEP;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SHUTDOWN:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_POWER_DOWN;
				break;
			case WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER:
				windowsSpecialCode = WIN_SPECIAL_FUNCTION_LOCK_COMPUTER;
				break;
		}
	}

	@Override
	public Color getColorPrimary() {
		// Both colour getters use fixed theme index 4 rather than the kColorIndex info that other
		// actions use.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		// The type label takes the caller's override radii on its left corners only, so it joins
		// flush with the value area to its right.
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; "
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		// The value area rounds only its right corners (0 10 10 0), completing the pill shape that
		// the prefix label starts.
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		Label appPath = new Label(getStringFromCode(windowsSpecialCode));
		appPath.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-padding: 4 20 4 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(appPath);
		valueContainer.getChildren().add(appPath);

		line.getChildren().add(valueContainer);

		// The same top and bottom margins go on both parts so they stay vertically aligned within
		// the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
