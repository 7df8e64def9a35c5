/*
 * Releases the keys that a hold key press (HoldKeyPressAction or HoldKeyPressMacOsAction) holds
 * down. Both actions share one id, which the editors use to keep their key lists equal and to
 * check that every hold has its end. The keys go up in reverse list order: on macOS as one
 * low-level key-up request to the macOS services, after which the modifier flags the hold set in
 * InputController are cleared again; on Linux as key-up requests to the Linux services; on Windows
 * through the native WindowsFuncJNI library. The keys are saved to JSON as RawKeyInfo strings
 * along with the id and the enabled flag. getActionLayout renders the keys as buttons joined by
 * "+" labels, closing the block that the hold action opened.
 */
package app.categories.input.actions;

import app.WindowsFuncJNI;
import app.categories.input.RawKeyInfo;
import app.categories.input.msg.LinuxLowLevelKeyUpRequest;
import app.categories.input.msg.MacLowLevelKeyUpRequestMsg;
import app.core.InputController;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.PubSub;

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

public class HoldKeyPressEndAction extends BaseAction {

	private static final long serialVersionUID = -8204611706389170243L;

	public static final HashSet<Integer> IS_ALLOWED_IN;
	public static final String TYPE = "KEY_HOLD_END_ACTION";
	private static final String PRETTY_TYPE = "Release Hold Key Press";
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
	 * The id of the hold action this end belongs to; set by the editor when the pair is created
	 * and overwritten by loading JSON that contains KEY_ID.
	 */
	private String id = "";

	public HoldKeyPressEndAction() {
		super();
		setInfo("link_ref", "hold_key_press");
		this.keysToPress = new ArrayList<RawKeyInfo>();
	}

	@Override
	public void doAction(LocalStates localStates) {
		if (keysToPress == null || keysToPress.isEmpty()) {
			Logger.get().logError("Actions", "The release hold key action has no keys and is not executed");
			return;
		}

		if (OSUtils.isMacOs()) {
			String output = "";
			for (int i = keysToPress.size() - 1; i >= 0; i--) {
				int key = keysToPress.get(i).getMacKeyInt();
				output += key + ",";

				// Clears the modifier flags the hold action set for shift (56), control (59),
				// option (58) and command (55).
				if (key == 56) {
					InputController.isModifierShiftEnabled = false;
				} else if (key == 59) {
					InputController.isModifierCtrlEnabled = false;
				} else if (key == 58) {
					InputController.isModifierAltEnabled = false;
				} else if (key == 55) {
					InputController.isModifierMetaEnabled = false;
				}
			}
			// Drops the trailing comma.
			output = output.substring(0, output.length() - 1);
			PubSub.get().post(new MacLowLevelKeyUpRequestMsg(output));
		} else if (OSUtils.isWindowsOs()) {
			if (!WindowsFuncJNI.isLoaded()) {
				Logger.get().logError("Actions", "The Windows native library is not available, the release hold key action is not executed");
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
	 * Returns the live list; the editors clear and refill it when the hold action is edited.
	 */
	public ArrayList<RawKeyInfo> getKeysToPress() {
		return keysToPress;
	}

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
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());

		ArrayList<String> keypresses = new ArrayList<String>();
		for (RawKeyInfo keyInfo : keysToPress) {
			keypresses.add(keyInfo.toString());
		}

		jsonObject.put(KEY_KEYCODES, keypresses);
		jsonObject.put(KEY_ID, id);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String string) {
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(string);

		if (jsonObject.has(KEY_KEYCODES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_KEYCODES);
			for (int i = 0; i < jsonArray.length(); i++) {
				keysToPress.add(RawKeyInfo.fromString(jsonArray.getString(i)));
			}
		}

		if (jsonObject.has(KEY_ID)) {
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
	 * The end is edited together with its hold action, never on its own.
	 */
	@Override
	public boolean isEditable() {
		return false;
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

		// Only the bottom-left corner stays square, closing the block the hold action opened.
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 0 0 10; -fx-pref-height: 44px;-fx-padding: 0 10 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox keyContainer = new HBox();
		keyContainer.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 10 10 0; -fx-pref-height: 44px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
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

			Button keycodeButton = new Button(key.getName().replace("French ", "").replace("German ", ""));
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
