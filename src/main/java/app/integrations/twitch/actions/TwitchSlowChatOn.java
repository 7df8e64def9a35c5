/*
 * Sets the Twitch chat slow-mode delay through TwitchApi.setSlowMode and logs the error a JSON
 * reply reports. Unlike the other actions it keeps its one setting in the selectedValue field and
 * serializes it itself: toJson and fromJsonString write and read that value, the layout's combo
 * box and setValue change it, and doAction sends it. The choices come from the shared options
 * list, where -1 is shown as off and the numbers run from 3 to 120.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSlowChatOn extends BaseAction {

	private static final long serialVersionUID = -6432546874712406779L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final String TYPE = "KEY_TWITCH_CHAT_SLOW_ON";

	private static final String PRETTY_TYPE = "Twitch Chat";
	private static final String PRETTY_ACTION_INFO = "Turn slow chat on";
	private static final String KEY_VALUE = "kV"; // OLD_KEY
	private static final String KEY_VALUE_NEW = "kV2";

	// Theme
	public static final int THEME_COLOR_INDEX = 10;

	/**
	 * Only set when loading the legacy boolean key, where it picks between 30 and -1.
	 */
	private boolean isOn = true;

	private ComboBox<IntStringPair> valueCombobox;
	/**
	 * Starts at 30 and keeps that value when loaded JSON has neither value key.
	 */
	private int selectedValue = 30;

	/**
	 * Static and shared by all instances; each pair's int key is the exact value sent to
	 * setSlowMode.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<>();
	static {
		options.add(new IntStringPair(-1, Messages.getString("General_off")));
		options.add(new IntStringPair(3, "3"));
		options.add(new IntStringPair(5, "5"));
		options.add(new IntStringPair(10, "10"));
		options.add(new IntStringPair(20, "20"));
		options.add(new IntStringPair(30, "30"));
		options.add(new IntStringPair(60, "60"));
		options.add(new IntStringPair(120, "120"));
	}

	public TwitchSlowChatOn() {
		super();
		setInfo("link_ref", "twitch-switch-slow-chat");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Sends whatever selectedValue holds at this moment, whether it came from the combo box,
		// setValue or loaded JSON.
		String result = TwitchApi.setSlowMode(this.selectedValue);
		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);

				// A reply without a status defaults to 200, which lands in the default branch and
				// logs nothing.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch (status) {
					case 400:
						Logger.get().logError("Twitch", "Setting Followers Only state failed. Bad Request: " + message);
						break;
					case 401:
						// getString throws when the reply has no message key, and the catch below
						// then logs that exception.
						if(msg.getString("message").contains("moderator:manage:chat_settings")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Setting Followers Only state failed. " + message);	
						}

						break;
					case 403:
						Logger.get().logError("Twitch", "Setting Followers Only state failed. You are not allowed: " + message);
						break;
					case 404:
						Logger.get().logError("Twitch", "Setting Followers Only state failed. Chat (message) not found : " + message);
						break;
					case 429:
						Logger.get().logError("Twitch", "Setting Followers Only state failed. Too Many requests! : " + message);
						break;
					default:

						break;
				}

			} catch (Exception e) {
				Logger.get().logError("Twitch", "Setting Followers Only state failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public String toJsonString() {
		JSONObject jsonObject = toJson();

		return jsonObject.toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		// Only the type, the enabled flag and the new value key are written, so a saved action
		// never carries the legacy key again.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_VALUE_NEW, selectedValue);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);

		// The new key wins when both are present; the legacy boolean maps true to 30 and false to
		// -1, so an old saved false reloads as the off option.
		if(jsonObject.has(KEY_VALUE_NEW)) {
			selectedValue = jsonObject.getInt(KEY_VALUE_NEW);
		} else if(jsonObject.has(KEY_VALUE)) {
			// Key 'old'
			isOn = jsonObject.getBoolean(KEY_VALUE);

			if(isOn) {
				selectedValue = 30;
			} else {
				selectedValue = -1;
			}
		}

		// The enabled state is left as it was when kIEn is absent.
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
		// Fixed text, so the detailed string never shows the chosen delay.
		return PRETTY_ACTION_INFO;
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
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// Colors are read from the current theme on every build, so a rebuilt layout follows a
		// theme change.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(Messages.getString("TwitchSlowChat.prefix"));
		// The prefix takes the caller's left corner radii and keeps square right corners, while
		// the value container rounds only its right corners at 10, so the two read as one rounded
		// bar.
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();

		valueContainer.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");

		// Cells are reused, so an empty cell must clear both text and style or it would keep stale
		// content.
		valueCombobox.setCellFactory(listView -> {
			return new ListCell<IntStringPair>() {
				@Override
				protected void updateItem(IntStringPair item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(item.toString());
						setStyle("-fx-background-color: " + colorSecond + ";");
					} else {
						setText(null);
						setStyle(null);
					}
				}
			};
		});

		// The chosen key goes straight into selectedValue; a null value, as when the box is
		// cleared, leaves it unchanged.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (valueCombobox.getValue() != null) {
					selectedValue = valueCombobox.getValue().getKey();
				}
			}
		});

		// The box is recreated on every call and its selection is taken from selectedValue before
		// the items are added, so each new layout starts from the stored value.
		valueCombobox.setValue(IntStringPair.getFromIntValue(selectedValue, options));
		valueCombobox.getItems().addAll(options);
		
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * Set the option, but use the full int value
	 * 
	 * @param value
	 */
	public void setValue(int value) {
		// Any int is accepted without checking it against the option keys, and doAction sends it
		// as given.
		selectedValue = value;
	}
}
