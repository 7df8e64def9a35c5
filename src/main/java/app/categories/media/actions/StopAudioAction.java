/*
 * Stops every playing audio clip when triggered. doAction first posts a RequestStopAudioEvent on
 * the PubSub bus, then asks AudioManager to stop all audio without an id. The action stores no
 * user data, so its JSON carries only its type and enabled flag. Its editor layout is a single
 * fixed label coloured from the current theme.
 */
package app.categories.media.actions;

import app.categories.media.localevents.RequestStopAudioEvent;
import app.core.api.actions.BaseAction;
import app.core.audio.AudioManager;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class StopAudioAction extends BaseAction {
	
	private static final long serialVersionUID = -8591038812987560312L;
	
	/**
	 * Filled once in the static block below, but the set is public and mutable, so any change made
	 * elsewhere affects every StopAudioAction.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public StopAudioAction() {
		setInfo("link_ref", "media_stop_all_audio");
	}

	public static final String TYPE = "OBS_STOP_AUDIO_ACTION";
	
	private static final String PRETTY_TYPE = "Stop Audio";
	
	/**
	 * The same index feeds both getColorPrimary and getColorPrimaryDark, so the normal and dark
	 * colours come from one theme slot.
	 */
	public static final int THEME_COLOR_INDEX = 11;

	@Override
	public void doAction(LocalStates localStates) {
		PubSub.get().post(new RequestStopAudioEvent());
		// Passes null rather than an id; StopAudioByUserIdAction calls the same method with a
		// resolved, non-blank id instead.
		AudioManager.get().stopAllAudio(null);
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", TYPE);
		// fromJsonString ignores KEY_TYPE and reads back only kIEn.
		json.put("kIEn", this.isEnabled());
		return json;
	}

	@Override
	public void fromJsonString(String string) {
		JSONObject json = new JSONObject(string);
		// The enabled flag is optional; keep the current state when it is missing
		if(json.has("kIEn")) {
			// Example: {"kIEn":false} disables the action. The default true applies only when the
			// value cannot be read as a boolean, since has() was checked first.
			setEnabled(json.optBoolean("kIEn", true));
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
		return "Stop all playing audio";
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
		// There is no user data to edit, so the action is marked not editable and its layout is a
		// fixed label.
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		Label ifPrefix = new Label(Messages.getString("StopAudioAction.action_description"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		// The radius arguments are ignored; the label uses a fixed 10px radius, and only the top
		// and bottom margins come from the caller.
		HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
		return line;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

}
