/*
 * Defines a saved, runnable action that changes the Mac's output volume or controls iTunes by
 * running an AppleScript snippet picked by a numeric code. The code is the action's only state. It
 * is set from a dialog label through setActionByString, from the inline combo box in
 * getActionLayout, or from JSON through fromJsonString, and toJson writes it back next to the type
 * tag. doAction turns the code into script text and shows a message when running it fails, while
 * getStringFromCode gives the display label.
 */
package app.os.macos;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class AppleAction extends BaseAction {
	private static final long serialVersionUID = -1569651334066700693L;

	/**
	 * Codes 1 to 10 are the values stored in JSON, so changing them changes how saved actions
	 * load.
	 */
	public static final int APPLE_SPECIAL_FUNCTION_VOLUME_UP = 1;
	public static final int APPLE_SPECIAL_FUNCTION_VOLUME_DOWN = 2;
	public static final int APPLE_SPECIAL_FUNCTION_VOLUME_MUTE = 3;
	public static final int APPLE_SPECIAL_FUNCTION_VOLUME_20 = 4;
	public static final int APPLE_SPECIAL_FUNCTION_VOLUME_50 = 5;
	public static final int APPLE_SPECIAL_FUNCTION_VOLUME_100 = 6;
	public static final int APPLE_SPECIAL_FUNCTION_ITUNES_PLAY = 7;
	public static final int APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE = 8;
	public static final int APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK = 9;
	public static final int APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK = 10;
	
	/**
	 * These labels are both display text and the keys setActionByString matches, so renaming one
	 * affects both.
	 */
	public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP = "Volume up";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN = "Volume down";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE = "Mute volume";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_20 = "Volume 20%";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_50 = "Volume 50%";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_100 = "Volume 100%";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PLAY = "iTunes Play track";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PAUSE = "iTunes Pause track";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PREVIOUS_TRACK = "iTunes previous track";
	public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_NEXT_TRACK = "iTunes next track";
	
	/**
	 * Written under KEY_TYPE by toJson and returned by getActionType.
	 */
	public static final String TYPE = "KEY_APPLE_SPECIAL";
	private static final String PRETTY_TYPE = "Apple System";
	
	// variables to be saved in json
	private static final String KEY_APPLE_SPECIAL_CODE = "KEY_APPLE_SPECIAL_CODE";
	
	// theme variables	
	public static final int THEME_COLOR_INDEX = 4;
	
	// local variables
	private int appleSpecialCode;
	
	
	@Override
	public void doAction(LocalStates localStates) {
		String script = "";
		// Maps the code to script text. An unknown code, including 0 on a fresh instance, leaves
		// the script empty, and it is still passed to runAppleScript.
		switch (appleSpecialCode) {
			case APPLE_SPECIAL_FUNCTION_VOLUME_UP:
				// Reads the current output volume and sets it ten points higher, for example 45 to
				// 55; the trailing --100% is an AppleScript comment.
				script = "set volume output volume (output volume of (get volume settings) + 10) --100%";
				break;
			case APPLE_SPECIAL_FUNCTION_VOLUME_DOWN:
				script = "set volume output volume (output volume of (get volume settings) - 10) --0%";
				break;
			case APPLE_SPECIAL_FUNCTION_VOLUME_MUTE:
				// Reads the muted flag and sets the opposite state, so two runs restore the
				// original state.
				script = "set curVolume to get volume settings\n" + 
						"if output muted of curVolume is false then\n" + 
						"\tset volume with output muted\n" + 
						"else\n" + 
						"\tset volume without output muted\n" + 
						"end if";
				break;
			case APPLE_SPECIAL_FUNCTION_VOLUME_20:
				// Fixed levels also unmute the output, so a muted system becomes audible at the
				// chosen level.
				script = "set volume without output muted output volume 20 --100%";
				break;
			case APPLE_SPECIAL_FUNCTION_VOLUME_50:
				script = "set volume without output muted output volume 50 --100%";
				break;
			case APPLE_SPECIAL_FUNCTION_VOLUME_100:
				script = "set volume without output muted output volume 100 --100%";
				break;
			case APPLE_SPECIAL_FUNCTION_ITUNES_PLAY:
				script = "tell application \"iTunes\" to play";
				break;		
			case APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE:
				script = "tell application \"iTunes\" to pause";
				break;	
			case APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK:
				script = "tell application \"iTunes\" to previous track";
				break;	
			case APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK:
				script = " tell application \"iTunes\" to next track";
				break;					
			default:
				break;
		}
		// Any failure reported by runAppleScript shows the same missing-AppleScript message,
		// whatever the cause.
		boolean success = AppleFunctions.runAppleScript(script);
		
		if(!success){
			MessageUtil.showInfoMessage("No Apple Script found", "Apple functions can only be used when AppleScript is installed on your mac. Please install AppleScript.");
		}
		
	}
	public void setAppleSpecialCode(int code){
		appleSpecialCode = code;
	}
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_APPLE_SPECIAL_CODE, appleSpecialCode);
		return jsonObject;
	}
	@Override
	public void fromJsonString(String json) {
		// A missing key leaves the current code unchanged; a value that is not an integer makes
		// getInt throw.
		JSONObject jsonObject = new JSONObject(json);
		if(jsonObject.has(KEY_APPLE_SPECIAL_CODE))
			appleSpecialCode = jsonObject.getInt(KEY_APPLE_SPECIAL_CODE);
	}
	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}
	/**
	 * Turns a code into its label for display; codes outside 1 to 10, such as 0, show as Unknown.
	 */
	private String getStringFromCode(int code){
		switch (code) {
		case APPLE_SPECIAL_FUNCTION_VOLUME_UP:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP;
		case APPLE_SPECIAL_FUNCTION_VOLUME_DOWN:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN;
		case APPLE_SPECIAL_FUNCTION_VOLUME_MUTE:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE;
		case APPLE_SPECIAL_FUNCTION_VOLUME_20:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_20;
		case APPLE_SPECIAL_FUNCTION_VOLUME_50:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_50;
		case APPLE_SPECIAL_FUNCTION_VOLUME_100:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_100;
		case APPLE_SPECIAL_FUNCTION_ITUNES_PLAY:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PLAY;
		case APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PAUSE;
		case APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PREVIOUS_TRACK;
		case APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK:
			return AppleAction.APPLE_SPECIAL_FUNCTION_STRING_ITUNES_NEXT_TRACK;

		default:
			return "Unknown";
		}
	}
	/**
	 * The inverse of getStringFromCode for exact label matches; an unmatched label leaves the code
	 * as it was. A null label throws, because a switch on a String dereferences it.
	 */
	public void setActionByString(String selectedAction) {
		switch (selectedAction) {
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_UP;
				break;
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_DOWN;
				break;
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_MUTE;
				break;
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_20:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_20;
				break;
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_50:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_50;
				break;
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_100:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_100;
				break;
			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PLAY:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_ITUNES_PLAY;
				break;	
			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PAUSE:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE;
				break;	
			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PREVIOUS_TRACK:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK;
				break;	
			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_NEXT_TRACK:
				appleSpecialCode = AppleAction.APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK;
				break;
			default:
				break;
		}
	}
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	@Override
	public String getUserDataString() {
		return getStringFromCode(appleSpecialCode);
	}
	@Override
	public Color getColorPrimary() {
		// Both colours come from slot 4 of the current theme, shared by every AppleAction.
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle(	"-fx-background-color: " + color + ";" +
							"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; " +
							"-fx-pref-height: 36px;" +
							"-fx-padding: 0 0 0 20;" +
							"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		// Only the three volume options are offered, the same set the dialog lists.
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_UP, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP));
		options.add(new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_DOWN, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN));
		options.add(new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_MUTE, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE));
		
		StackPane voiceContainer = new StackPane();
		voiceContainer.setStyle("-fx-background-color: " + color + ";" + 
				"\t-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 10 10 0;" + 
				"-fx-text-fill: #ffffff;");
		
		ComboBox<IntStringPair> valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + 
				"-fx-background-radius: 10 10 10 10;" + 
				"-fx-border-width: 0px;" + 
				"-fx-text-fill: #ffffff;");
		// Filled cells are painted in the dark theme colour; empty cells reset their style, so
		// reused cells carry no leftover colour.
		valueCombobox.setCellFactory(listView -> new ListCell<IntStringPair>() {
		    @Override
		    protected void updateItem(IntStringPair item, boolean empty) {
		        super.updateItem(item, empty);
		        if (empty || item == null) {
		            setText(null);
		            setStyle(null); // Reset style for empty cells
		        } else {
		            setText(item.toString());
		            setStyle("-fx-background-color: " + colorSecond + ";");
		        }
		    }
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if(valueCombobox.getValue() != null){
					AppleAction.this.setAppleSpecialCode(valueCombobox.getValue().getKey());
				}
			}
		});
		// The value is set before the items are added, and it is a new pair rather than one of the
		// list items.
		valueCombobox.setValue(getIntStringPairFromId(appleSpecialCode));
		valueCombobox.getItems().addAll(options);
		
		voiceContainer.getChildren().add(valueCombobox);
		
		line.getChildren().add(voiceContainer);
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0,bottomMargin, 0));
		HBox.setMargin(voiceContainer, new Insets(topMargin, 0,bottomMargin, 0));
		return line;
	}
	/**
	 * Codes 1 to 3 give their own pair; every other code, including 0 and 4 to 10, gives the
	 * Volume up pair.
	 */
	private IntStringPair getIntStringPairFromId(int code) {
		switch (code) {
			case APPLE_SPECIAL_FUNCTION_VOLUME_UP:
				return new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_UP, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP);
			case APPLE_SPECIAL_FUNCTION_VOLUME_DOWN:
				return new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_DOWN, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN);
			case APPLE_SPECIAL_FUNCTION_VOLUME_MUTE:
				return new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_MUTE, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE);
			default:
				return new IntStringPair(APPLE_SPECIAL_FUNCTION_VOLUME_UP, APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP);
		}
	}
	@Override
	public String getActionType() {
		return TYPE;
	}

}
