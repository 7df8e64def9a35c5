/*
 * Sets the Twitch channel's game name from text the user enters, and provides the editor row and
 * JSON persistence for it. The text lives in the gameName field. The editor writes it through
 * setGameName as the user types, toJson and fromJsonString save and restore it, and doAction
 * expands it against the local states, trims it and passes it to TwitchApi.changeChannelGameName.
 * Unlike actions built on addData, this class serialises its own field and builds its layout by
 * hand. A user preference decides whether the editor uses a tag-style field or a plain tagged text
 * field.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSetStreamGameNameAction extends BaseAction {


	private static final long serialVersionUID = 81129987944947910L;


	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}


	public static final String TYPE = "KEY_TWITCH_SET_GAME_NAME";

	/**
	 * This label appears in toDetailedString as the bracketed prefix.
	 */
	private static final String PRETTY_TYPE = "Twitch Set Channel Info";

	private static final String KEY_CHANNEL_GAMENAME = "kCgn";

	public static final int THEME_COLOR_INDEX = 10;


	/**
	 * Stored exactly as typed. State replacement and trimming are applied only where the value is
	 * used, in doAction and getUserDataString, and never to the stored value.
	 */
	private String gameName = "";



	/**
	 * Each layout build creates only one of gameNameField and tfOld, chosen by
	 * shouldShowCodesAsTags.
	 */
	private TextFieldWithVisualTagsSingleRow gameNameField;
	
	private TextFieldWithTag tfOld;
	

	public TwitchSetStreamGameNameAction() {
		setInfo("link_ref", "twitch-set-stream-cat");
	}

	@Override
	public void doAction(LocalStates localState) {

		String gameNameToSet = getGameName();

		// Trimming runs after replacement, so outer whitespace is never sent. For example, "
		// Chess " becomes "Chess".
		gameNameToSet = StateStore.formatWithStateReplacement(gameNameToSet, localState).trim();

		TwitchApi.changeChannelGameName(gameNameToSet);

	}

	
	/**
	 * @return the gameName
	 */
	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	// ***** SERIALIZATION PART ******


	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// Writes the type marker, the enabled flag and the text. fromJsonString reads back only
		// the last two.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_CHANNEL_GAMENAME, gameName);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonData) {
		JSONObject jsonObject = new JSONObject(jsonData);
		// A key missing from the JSON leaves the current value alone, so data without kCgn keeps
		// the empty default.
		if (jsonObject.has(KEY_CHANNEL_GAMENAME)) {
			this.gameName = jsonObject.getString(KEY_CHANNEL_GAMENAME);
		}
		if (jsonObject.has("kIEn")) {
			// If the stored value cannot be read as a boolean, the action falls back to enabled.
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

		String msg = "Set Twitch Game to " + StateStore.formatWithStateReplacement(gameName, null).trim();

		return msg;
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

		// Both colors come from theme index 10. The primary color fills the row, and the dark one
		// is passed as the field's first color.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// A new row is built on every call. Nothing is cached, and the field reference is replaced
		// each time.
		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("TwitchAction.change_channel_game_name_prefix"));
		// Only the label's left corners use the caller's override radii, and the container below
		// rounds only its right corners. Together the two pieces form one rounded shape.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 "
				+ overrideRadiusLeftBottom
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();

		idContainer.setStyle("-fx-background-color: " + color
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		if (Pref.get().shouldShowCodesAsTags()) {

			this.gameNameField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {

				@Override
				public void onValueChanged(String newValue) {
					setGameName(newValue);
				}
			});

			gameNameField.setColor(colorSecond, color);
			gameNameField.setValue(getGameName() + "");

			idContainer.getChildren().add(gameNameField);

		} else {

			this.tfOld = new TextFieldWithTag();
			tfOld.setColor(colorSecond, color);			
			tfOld.setText(getGameName() + "");
			// Copies each edit into gameName, one that changes only the letter case included, and
			// refits the field.
			tfOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setGameName(newValue);
					tfOld.fit();
				}
			});


			// Defers the first fit to a later run on the JavaFX application thread, after the
			// field has been added to the container.
			Platform.runLater(
					() -> {

						tfOld.fit();

					});


			idContainer.getChildren().add(tfOld);
		}


		line.getChildren().add(idContainer);

		// Both children get the same top and bottom margins, so the label and the field stay
		// level.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
