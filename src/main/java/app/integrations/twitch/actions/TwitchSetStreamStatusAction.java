/*
 * Sets the Twitch stream title (status) from text the user enters, and provides the editor row and
 * JSON persistence for it. The text is held in the status field. The editor writes it through
 * setStatus, the JSON methods save and restore it under kCStatus, and doAction expands it against
 * the local states, trims it and hands it to TwitchApi.changeChannelStatus. This class builds its
 * own layout and serialises its own field rather than using addData and a cached container.
 * Depending on a user preference, the editor shows either a tag-style field or a plain tagged text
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

public class TwitchSetStreamStatusAction extends BaseAction {


	private static final long serialVersionUID = 82329987943537910L;


	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}


	public static final String TYPE = "KEY_TWITCH_SET_STATUS";

	/**
	 * Shares its display label with the game name action, so the detailed string tells the two
	 * apart only by the text after the prefix.
	 */
	private static final String PRETTY_TYPE = "Twitch Set Channel Info";

	private static final String KEY_CHANNEL_STATUS = "kCStatus";

	public static final int THEME_COLOR_INDEX = 10;


	/**
	 * Kept as typed. State replacement and trimming happen only in doAction and getUserDataString,
	 * and the stored text is never changed by them.
	 */
	private String status = "";



	/**
	 * Each layout call fills only one of statusField and tfOld, depending on the tags preference.
	 */
	private TextFieldWithVisualTagsSingleRow statusField;
	
	private TextFieldWithTag tfOld;

	public TwitchSetStreamStatusAction() {
		setInfo("link_ref", "twitch-set-stream-title");
	}

	@Override
	public void doAction(LocalStates localState) {

		String statusToSet = getStatus();

		// Replacement runs before the trim, so whitespace at either end is removed even when it
		// comes from a replaced value. For example, " Live now " is sent as "Live now".
		statusToSet = StateStore.formatWithStateReplacement(statusToSet, localState).trim();

		TwitchApi.changeChannelStatus(statusToSet);

	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	// ***** SERIALIZATION PART ******


	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The type marker is written, but fromJsonString never reads it back.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_CHANNEL_STATUS, status);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonData) {
		JSONObject jsonObject = new JSONObject(jsonData);
		// Only keys that are present overwrite the current values. Missing kCStatus keeps the
		// empty default, and missing kIEn keeps the current enabled state.
		if (jsonObject.has(KEY_CHANNEL_STATUS)) {
			this.status = jsonObject.getString(KEY_CHANNEL_STATUS);
		}
		if (jsonObject.has("kIEn")) {
			// A value that cannot be read as a boolean falls back to enabled.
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
		
				
		String msg = "Change Twitch Stream Status to "+ StateStore.formatWithStateReplacement(status, null).trim();
		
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

		// Both colors come from theme index 10. The dark color is passed first to the field's
		// setColor.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// Every call builds a fresh row and replaces the field reference. Nothing here is reused.
		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("TwitchAction.change_channel_status_prefix"));
		// The left corners use the caller's override radii, and the value container rounds only
		// its right side by 10. The label and field join into one rounded row.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 "
				+ overrideRadiusLeftBottom
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();

		idContainer.setStyle("-fx-background-color: " + color
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		if (Pref.get().shouldShowCodesAsTags()) {

			this.statusField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {

				@Override
				public void onValueChanged(String newValue) {
					setStatus(newValue);
				}
			});

			statusField.setColor(colorSecond, color);
			statusField.setValue(getStatus() + "");

			idContainer.getChildren().add(statusField);

		} else {

			this.tfOld = new TextFieldWithTag();
			tfOld.setColor(colorSecond, color);			
			tfOld.setText(getStatus() + "");
			// Writes every edit, one that changes only letter case included, back into status and
			// refits the field.
			tfOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setStatus(newValue);
					tfOld.fit();
				}
			});


			// Runs the first fit later on the JavaFX application thread, after the field has been
			// placed in the container.
			Platform.runLater(
					() -> {

						tfOld.fit();

					});


			idContainer.getChildren().add(tfOld);
		}


		line.getChildren().add(idContainer);

		// The same top and bottom margins keep the label and the field vertically aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
