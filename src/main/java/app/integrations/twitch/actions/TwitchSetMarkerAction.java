/*
 * Creates a Twitch stream marker whose description may contain state codes, which are replaced
 * each time the action runs. Unlike the sibling actions, it keeps the description in its own field
 * and serializes itself through toJson and fromJsonString with its own keys. getActionLayout
 * builds a fresh coloured row on every call. A preference decides whether that row uses a
 * tag-aware field or a plain text field. Both kinds of field push edits straight into description,
 * which doAction and getUserDataString read.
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

public class TwitchSetMarkerAction extends BaseAction {
	private static final long serialVersionUID = -1379834248021841287L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final String TYPE = "KEY_TWITCH_SET_MARKER";
	private static final String PRETTY_TYPE = "Twitch Set Marker";
	private static final String KEY_DEFAULT_DESCRIPTION = "KEY_DEFAULT_DESCRIPTION";
	public static final int THEME_COLOR_INDEX = 10;

	/**
	 * The one piece of state shared by the editor, serialization and doAction; it stays null until
	 * set or loaded.
	 */
	private String description;

	private TextFieldWithVisualTagsSingleRow markerDescriptionField;
	private TextFieldWithTag tfOld;

	public TwitchSetMarkerAction() {
		setInfo("link_ref", "twitch-set-marker");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Replacement works on a copy for each run, so the stored description keeps its codes.
		TwitchApi.setStreamMarker(StateStore.formatWithStateReplacement(description, localStates));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toJsonString() { return toJson().toString(); }

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// These three keys are exactly the ones fromJsonString reads back.
		jsonObject.put("KEY_TYPE", TwitchSetMarkerAction.TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_DEFAULT_DESCRIPTION, description);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// Keys are read only when present, so a missing description keeps the current value and a
		// missing kIEn leaves the enabled flag unchanged.
		if(jsonObject.has(KEY_DEFAULT_DESCRIPTION)) {
			description = jsonObject.getString(KEY_DEFAULT_DESCRIPTION);
		}
		if(jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() { return "["+getTypeString()+"] "+getUserDataString(); }

	@Override
	public String getTypeString() { return PRETTY_TYPE; }

	@Override
	public String getUserDataString() {
		// Descriptions shorter than 35 characters are shown whole, and longer ones are cut to 25
		// characters plus "...". Example: a 34-character text is shown in full, while a
		// 40-character text becomes its first 25 characters followed by "...".
		int size = 25;
		String post_fix = "...";
		String description = this.description == null ? "" : this.description;
		if(description.length() < 35) {
			size = description.length();
			post_fix = "";
		}
		return description.substring(0, size) +post_fix;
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
	public boolean isEditable() { return false; }

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("TwitchSetMarkerAction.prefix"));
		// The prefix label takes the caller's left corner radii, while the value container always
		// rounds its right side by 10, so the two pieces join into one rounded row.
		ifPrefix.setStyle("-fx-background-color: "+color+";-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+"; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: "+color+";"
				+ "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		// The preference is read on every build, so changing it affects the next layout that is
		// built.
		if(Pref.get().shouldShowCodesAsTags()) {
			markerDescriptionField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
				@Override
				public void onValueChanged(String value) {
					// Edits are written to description at once; this class has no separate save
					// step.
					TwitchSetMarkerAction.this.setDescription(value);
				}
			});
			markerDescriptionField.setColor(colorSecond, color);
			markerDescriptionField.setValue(getDescription());
			valueContainer.getChildren().add(markerDescriptionField);
		} else {
			tfOld = new TextFieldWithTag();
			tfOld.setColor(colorSecond, color);
			tfOld.setText(getDescription());
			tfOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				// Every edit is stored, also one that only changes letter case, such as "goal" to
				// "Goal".
				if(!oldValue.equals(newValue)){
					setDescription(newValue);
					tfOld.fit();
				}
			});

			// fit is queued on the JavaFX application thread, so it runs after this method returns
			// and the field is already in its container; the listener calls fit again on each
			// stored change.
			Platform.runLater(() -> {
				tfOld.fit();
			});
			valueContainer.getChildren().add(tfOld);
		}

		line.getChildren().add(valueContainer);
		// Both children get the same top and bottom margins so they line up vertically.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
