/*
 * Presses a combination of low-level keys, each a RawKeyInfo, for a set duration. The keys go out
 * the way the system takes them: on macOS their Mac key codes are sent as one key press request to
 * the macOS services, on Linux each key is sent down and later up through the Linux services, and
 * on Windows each key goes down and up through the native WindowsFuncJNI library. Keys go down in
 * list order and come up in reverse order. As an on-hold action the keys go down on button down
 * and come up on button up. The keys are saved to JSON as RawKeyInfo strings together with the
 * duration and the enabled flag. getActionLayout renders the keys as buttons joined by "+" labels.
 */
package app.categories.input.actions;

import app.WindowsFuncJNI;
import app.categories.input.RawKeyInfo;
import app.categories.input.msg.LinuxLowLevelKeyDownRequest;
import app.categories.input.msg.LinuxLowLevelKeyUpRequest;
import app.categories.input.msg.MacLowLevelKeyDownRequestMsg;
import app.categories.input.msg.MacLowLevelKeyPressRequest;
import app.categories.input.msg.MacLowLevelKeyUpRequestMsg;
import app.core.InputController;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyPressActionV2 extends BaseAction {

	private static final long serialVersionUID = -3156309251795632548L;

	public static final HashSet<Integer> IS_ALLOWED_IN;
	public static final String TYPE = "KEY_PRESS_ACTION_V2";
	private static final String PRETTY_TYPE = "Low-level Key Press";
	public static final int THEME_COLOR_INDEX = 4;
	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_PRESS_DURATION = "KEY_PRESS_DURATION";

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private ArrayList<RawKeyInfo> keysToPress;
	/**
	 * Time in milliseconds the keys are held down by doAction.
	 */
	private int pressDuration = 100;

	public KeyPressActionV2() {
		super();
		setInfo("link_ref", "key_press_v2");
		this.keysToPress = new ArrayList<RawKeyInfo>();
	}

	@Override
	public void doAction(LocalStates localStates) {
		if (!isValid()) {
			Logger.get().logError("Actions", "The key press action is not valid and is not executed");
			return;
		}

		if (OSUtils.isMacOs()) {
			// The macOS services press and release the keys themselves and hold them for the
			// duration; modifiers held by a hold key press are passed along.
			PubSub.get().post(new MacLowLevelKeyPressRequest(getMacKeySequence(), pressDuration,
					InputController.isModifierAltEnabled, InputController.isModifierCtrlEnabled,
					InputController.isModifierShiftEnabled, InputController.isModifierMetaEnabled));
		} else {
			pressKeys();
			Tools.waitBlockingFor(pressDuration);
			releaseKeys();
		}
	}

	/**
	 * On hold the keys stay down until the button is released.
	 */
	@Override
	public void doButtonDown() {
		if (!isValid()) {
			Logger.get().logError("Actions", "The key press action is not valid and is not executed");
			return;
		}

		if (OSUtils.isMacOs()) {
			PubSub.get().post(new MacLowLevelKeyDownRequestMsg(getMacKeySequence()));
		} else {
			pressKeys();
		}
		super.doButtonDown();
	}

	@Override
	public void doButtonUp() {
		if (!isValid()) {
			return;
		}

		if (OSUtils.isMacOs()) {
			PubSub.get().post(new MacLowLevelKeyUpRequestMsg(getMacKeySequence()));
		} else {
			releaseKeys();
		}
		super.doButtonUp();
	}

	/**
	 * The Mac key codes joined by commas, e.g. "56,0".
	 */
	private String getMacKeySequence() {
		String output = "";
		for (int i = 0; i < keysToPress.size(); i++) {
			if (i > 0) {
				output += ",";
			}
			output += keysToPress.get(i).getMacKeyInt();
		}
		return output;
	}

	/**
	 * Sends every key down, in list order (Linux and Windows).
	 */
	private void pressKeys() {
		if (OSUtils.isWindowsOs()) {
			if (!WindowsFuncJNI.isLoaded()) {
				Logger.get().logError("Actions", "The Windows native library is not available, key press is not executed");
				return;
			}
			WindowsFuncJNI jni = new WindowsFuncJNI();
			for (RawKeyInfo key : keysToPress) {
				jni.doKeyDown(key.getKeyCode(), key.getKeyType());
			}
		} else if (OSUtils.isLinuxOs()) {
			for (RawKeyInfo key : keysToPress) {
				PubSub.get().post(new LinuxLowLevelKeyDownRequest(key.getKeyCode(), key.getName(), key.getKeyType()));
			}
		}
	}

	/**
	 * Sends every key up, in reverse list order (Linux and Windows).
	 */
	private void releaseKeys() {
		if (OSUtils.isWindowsOs()) {
			if (!WindowsFuncJNI.isLoaded()) {
				return;
			}
			WindowsFuncJNI jni = new WindowsFuncJNI();
			for (int i = keysToPress.size() - 1; i >= 0; i--) {
				jni.doKeyUp(keysToPress.get(i).getKeyCode(), keysToPress.get(i).getKeyType());
			}
		} else if (OSUtils.isLinuxOs()) {
			for (int i = keysToPress.size() - 1; i >= 0; i--) {
				RawKeyInfo key = keysToPress.get(i);
				PubSub.get().post(new LinuxLowLevelKeyUpRequest(key.getKeyCode(), key.getName(), key.getKeyType()));
			}
		}
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	public void addKeyValue(RawKeyInfo key) {
		keysToPress.add(key);
	}

	/**
	 * Returns the live list, so changes made by the caller affect what doAction sends.
	 */
	public ArrayList<RawKeyInfo> getKeysToPress() {
		return keysToPress;
	}

	public void setKeysToPress(ArrayList<RawKeyInfo> keysToPress) {
		this.keysToPress = keysToPress;
	}

	public int getPressDuration() {
		return pressDuration;
	}

	public void setPressDuration(int pressDuration) {
		this.pressDuration = pressDuration;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());

		ArrayList<String> keypresses = new ArrayList<String>();
		// Each key is stored through RawKeyInfo.toString, and fromJsonString parses it back with
		// RawKeyInfo.fromString.
		for (RawKeyInfo keyInfo : keysToPress) {
			keypresses.add(keyInfo.toString());
		}

		jsonObject.put(KEY_KEYCODES, keypresses);
		jsonObject.put(KEY_PRESS_DURATION, pressDuration);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String string) {
		// Clears first so that repeated loads replace the keys instead of appending.
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(string);

		if (jsonObject.has(KEY_KEYCODES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_KEYCODES);
			for (int i = 0; i < jsonArray.length(); i++) {
				keysToPress.add(RawKeyInfo.fromString(jsonArray.getString(i)));
			}
		}

		if (jsonObject.has(KEY_PRESS_DURATION)) {
			pressDuration = jsonObject.optInt(KEY_PRESS_DURATION, 100);
		}

		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		String buttons = "";
		for (RawKeyInfo value : keysToPress) {
			buttons += " + " + value.getName();
		}
		// Removes the leading " + "; with no keys the result stays empty.
		if (buttons.length() > 2) {
			buttons = buttons.substring(3);
		}
		return buttons;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public boolean isValid() {
		if (keysToPress == null || keysToPress.size() == 0) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		if (keysToPress == null || keysToPress.size() == 0) {
			return Messages.getString("BadAction.not_specified_keys_to_press");
		}
		return super.getInvalidMessage();
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox();
		line.setSpacing(0);

		Label ifPrefix = new Label(Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 44px;-fx-padding: 0 10 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox keyContainer = getKeysContainer(color);
		line.getChildren().add(keyContainer);

		Label duration = new Label(Messages.getString("KeyPress.duration") + " " + pressDuration + "ms");
		duration.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 10 10 0; -fx-pref-height: 44px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(duration);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(keyContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(duration, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * The on-hold row has no duration, since the keys stay down while the button is held.
	 */
	@Override
	public HBox getHoldLayout() {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"));
		ifPrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 44px;-fx-padding: 0 10 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox keyContainer = getKeysContainer(color);
		keyContainer.setStyle(keyContainer.getStyle() + "-fx-background-radius: 0 10 10 0;-fx-padding: 0 20 0 0;");
		line.getChildren().add(keyContainer);

		return line;
	}

	/**
	 * The keys as buttons, with a "+" label before every key but the first.
	 */
	private HBox getKeysContainer(String color) {
		HBox keyContainer = new HBox();
		keyContainer.setStyle("-fx-background-color: " + color
				+ "; -fx-pref-height: 44px;-fx-padding: 0 10 0 0;-fx-text-fill: #ffffff;");
		boolean isFirst = true;
		for (RawKeyInfo key : keysToPress) {
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}

			// Drops any "French " or "German " text from the key name to shorten the button label.
			Button keycodeButton = new Button(key.getName().replace("French ", "").replace("German ", ""));
			keycodeButton.getStyleClass().add("KeyboardButton");
			keyContainer.getChildren().add(keycodeButton);
			HBox.setMargin(keycodeButton, new Insets(4, 0, 4, 0));
		}
		return keyContainer;
	}

}
