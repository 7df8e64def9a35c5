/*
 * Holds one or more keys down on macOS by sending their Mac key codes as one low-level key-down
 * request over PubSub. The keys are a list of RawKeyInfo that is saved to JSON as strings and
 * rebuilt with RawKeyInfo.fromString, along with a unique id and the enabled flag. Before posting,
 * doAction sets InputController's shared static modifier flags for any shift, control, option or
 * command key in the list. An externally set errorCode can mark the action invalid, and invalid
 * actions are logged and skipped. getActionLayout renders the keys as buttons joined by "+"
 * labels.
 */
package app.categories.input.actions.macos;

import app.categories.input.RawKeyInfo;
import app.categories.input.msg.MacLowLevelKeyDownRequestMsg;
import app.core.InputController;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoldKeyPressMacOsAction extends BaseAction {

	private static final long serialVersionUID = 1961222748157761195L;

	public static final HashSet<Integer> IS_ALLOWED_IN;
	public static final String TYPE = "MAC_KEY_HOLD_ACTION";
	private static final String PRETTY_TYPE = "Low-level Hold Key Press";
	public static final int THEME_COLOR_INDEX = 4;
	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_ID = "KEY_ID";

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private ArrayList<RawKeyInfo> keysToPress;
	/**
	 * Every new instance gets a fresh id; loading JSON that contains KEY_ID overwrites it.
	 */
	private String id = Api.getUniqueId();
	/**
	 * Set from outside through setErrorCode; any positive value makes isValid fail.
	 */
	private int errorCode = 0;

	public HoldKeyPressMacOsAction() {
		super();
		setInfo("link_ref", "mac_hold_key_press");
		this.keysToPress = new ArrayList<RawKeyInfo>();
	}

	@Override
	public void doAction(LocalStates localStates) {
		// This guard also ensures the key list is non-empty, which the trailing-comma trim below
		// relies on.
		if (!isValid()) {
			Logger.get().logError("Actions", "The hold key action is not valid and is not executed");
			return;
		}
		
		String output = "";
		
		// Collect the mac key codes and flag the held modifiers
		for (int i = 0; i < keysToPress.size(); i++) {
			Logger.get().log("Actions", keysToPress.get(i).toString());
			int key = keysToPress.get(i).getMacKeyInt();
			output += key+",";
			
			// The code treats 56 as shift, 59 as control, 58 as option and 55 as command. It sets
			// only the matching static InputController flag to true, and nothing in this class
			// resets it.
			if(key == 56) {
				InputController.isModifierShiftEnabled = true;
				System.err.println("Shift (6): "+InputController.isModifierShiftEnabled);
			}else if(key == 59) {
				InputController.isModifierCtrlEnabled = true;
			}else if(key == 58) {
				InputController.isModifierAltEnabled = true;
			}else if(key == 55) {
				InputController.isModifierMetaEnabled = true;
			}
		}
		
		// Drops the trailing comma, so Mac codes 56 and 0 give "56,0,", which becomes "56,0".
		output = output.substring(0, output.length()-1);
		PubSub.get().post(new MacLowLevelKeyDownRequestMsg(output));
		// Blocks the calling thread for 50 ms after the request is posted.
		Tools.sleep(50);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	public void addKeyValue(RawKeyInfo key) {
		keysToPress.add(key);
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
		jsonObject.put(KEY_ID, id);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String string) {
		// Clears first so that repeated loads replace the keys instead of appending. JSON without
		// KEY_KEYCODES leaves the list empty, which makes the action invalid.
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(string);

		if (jsonObject.has(KEY_KEYCODES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_KEYCODES);
			for (int i = 0; i < jsonArray.length(); i++) {
				String keyValue = jsonArray.getString(i);
				keysToPress.add(RawKeyInfo.fromString(keyValue));
			}
		}
		
		if(jsonObject.has(KEY_ID)) {
			this.id = jsonObject.getString(KEY_ID);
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
		// Removes the leading " + ", so keys A and B give " + A + B" and then "A + B"; with no
		// keys the result stays empty.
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

	/**
	 * Returns the live list, so changes made by the caller affect what doAction sends.
	 */
	public ArrayList<RawKeyInfo> getKeysToPress() {
		return keysToPress;
	}

	/**
	 * Replaces the list outright; passing null makes isValid and getInvalidMessage report that no
	 * keys are set.
	 */
	public void setKeysToPress(ArrayList<RawKeyInfo> keysToPress) {
		this.keysToPress = keysToPress;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	public void setErrorCode(int code) {
		this.errorCode = code;
	}

	@Override
	public boolean isValid() {
		// An empty key list is checked before the error code, so it takes priority when both
		// apply.
		if (keysToPress == null || keysToPress.size() == 0) {
			return false;
		} else if (errorCode > 0) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		if (keysToPress == null || keysToPress.size() == 0) {
			return Messages.getString("BadAction.not_specified_keys_to_press");
		} else if (errorCode == 30) {
			return Messages.getString("BadAction.hold_key_not_linked_with_end_action");
		}
		return super.getInvalidMessage();
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox();
		line.setSpacing(0);

		Label ifPrefix = new Label(Messages.getString("HoldKeyPressAction.prefix"));
		// The prefix label is fixed at 44px with only its top-left corner rounded, and its top
		// margin is topMargin, the same as the key container.
		ifPrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 10 0 0 0; -fx-pref-height: " + 44
				+ "px;-fx-padding: 0 10 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox keyContainer = new HBox();
		keyContainer.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 10 10 0; -fx-pref-height: " + 44
				+ "px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		boolean isFirst = true;
		for (RawKeyInfo key : keysToPress) {
			// A "+" label goes before every key except the first, so three keys render as K1 + K2
			// + K3.
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}
			
			// Drops any "French " or "German " text from the key name to shorten the button label.
			Button keycodeButton = new Button(key.getName().replace("French ","").replace("German ",""));
			keycodeButton.getStyleClass().add("KeyboardButton");
			keyContainer.getChildren().add(keycodeButton);
			HBox.setMargin(keycodeButton, new Insets(4, 0, 4, 0));
		}

		line.getChildren().add(keyContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(keyContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	@Override
	public Node getToolBoxCore() {
		return new ToolboxBuilder(this)
				.addVisibilityToggle()
				.addDocsLinkIfPresent()
				.build();
	}
}
