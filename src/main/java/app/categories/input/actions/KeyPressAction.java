/*
 * Presses a combination of keys given as AWT virtual key codes, the older form of the key press
 * action that AddKeyPressActionStage creates and edits. doAction presses the keys in list order
 * through an AWT Robot, together with any modifiers InputController marks as held, keeps them down
 * for the press duration and releases them in reverse order. The key codes and the duration are
 * saved to JSON with the enabled flag. getActionLayout renders the keys as buttons joined by "+"
 * labels, followed by the duration.
 */
package app.categories.input.actions;

import app.core.InputController;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyPressAction extends BaseAction {

	private static final long serialVersionUID = 4772015640362411832L;

	public static final HashSet<Integer> IS_ALLOWED_IN;
	public static final String TYPE = "KEY_PRESS_ACTION";
	private static final String PRETTY_TYPE = "Key Press";
	public static final int THEME_COLOR_INDEX = 4;
	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_PRESS_DURATION = "KEY_PRESS_DURATION";

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * AWT virtual key codes in the order they are pressed.
	 */
	private ArrayList<Integer> keysToPress;
	/**
	 * Time in milliseconds the keys are held down.
	 */
	private int pressDuration = 100;

	public KeyPressAction() {
		super();
		setInfo("link_ref", "key_press");
		this.keysToPress = new ArrayList<Integer>();
	}

	@Override
	public void doAction(LocalStates localStates) {
		if (keysToPress == null || keysToPress.isEmpty()) {
			Logger.get().logError("Actions", "The key press action has no keys to press and is not executed");
			return;
		}

		Robot robot = null;
		try {
			robot = new Robot();
		} catch (AWTException | SecurityException e) {
			Logger.get().logError("Actions", "Can't load the key press emulator. Key press is not executed.");
			return;
		}

		// Held modifiers, for instance from a hold key press on macOS, are pressed first so they
		// apply to the keys below.
		InputController.doPressModifiersIfRequiredAwt(robot);

		// Only the keys that went down are released again.
		ArrayList<Integer> pressed = new ArrayList<>();
		for (Integer key : keysToPress) {
			try {
				robot.keyPress(key);
				pressed.add(key);
			} catch (IllegalArgumentException e) {
				Logger.get().logError("Actions", "Key code " + key + " can not be pressed on this system.");
			}
		}

		Tools.waitBlockingFor(pressDuration);

		for (int i = pressed.size() - 1; i >= 0; i--) {
			robot.keyRelease(pressed.get(i));
		}

		InputController.doReleaseModifiersIfRequiredAwt(robot);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	public void addKeyValue(Integer key) {
		keysToPress.add(key);
	}

	/**
	 * Returns the live list, so changes made by the caller affect what doAction presses.
	 */
	public ArrayList<Integer> getKeysToPress() {
		return keysToPress;
	}

	public void setKeysToPress(ArrayList<Integer> keysToPress) {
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
		jsonObject.put(KEY_KEYCODES, new JSONArray(keysToPress));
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
				keysToPress.add(jsonArray.getInt(i));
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
		for (Integer value : keysToPress) {
			buttons += " + " + getKeyName(value);
		}
		// Removes the leading " + "; with no keys the result stays empty.
		if (buttons.length() > 2) {
			buttons = buttons.substring(3);
		}
		return buttons + " (" + pressDuration + "ms)";
	}

	/**
	 * The same labels AddKeyPressActionStage shows for a key code.
	 */
	public static String getKeyName(int key) {
		String keyName = java.awt.event.KeyEvent.getKeyText(key);
		switch (key) {
			case java.awt.event.KeyEvent.VK_META:
				// For Linux the SUPER key has two different values assigned.
				if (OSUtils.isLinuxOs()) {
					keyName = "Super (variant A)";
				}
				break;
			case 524:
				keyName = "Super (variant B)";
				break;
			case java.awt.event.KeyEvent.VK_KP_UP:
				keyName = "Up (keypad)";
				break;
			case java.awt.event.KeyEvent.VK_KP_DOWN:
				keyName = "Down (keypad)";
				break;
			case java.awt.event.KeyEvent.VK_KP_LEFT:
				keyName = "Left (keypad)";
				break;
			case java.awt.event.KeyEvent.VK_KP_RIGHT:
				keyName = "Right (keypad)";
				break;
			case 768:
				keyName = "Cmd";
				break;
			default:
				break;
		}
		return keyName;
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox();
		line.setSpacing(0);

		Label ifPrefix = new Label(Messages.getString("TouchObjectFrame.MenuItem_key_press"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 44px;-fx-padding: 0 10 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox keyContainer = new HBox();
		keyContainer.setStyle("-fx-background-color: " + color
				+ "; -fx-pref-height: 44px;-fx-padding: 0 10 0 0;-fx-text-fill: #ffffff;");
		boolean isFirst = true;
		for (Integer key : keysToPress) {
			// A "+" label goes before every key except the first.
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}

			Button keycodeButton = new Button(getKeyName(key));
			keycodeButton.getStyleClass().add("KeyboardButton");
			keyContainer.getChildren().add(keycodeButton);
			HBox.setMargin(keycodeButton, new Insets(4, 0, 4, 0));
		}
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

}
