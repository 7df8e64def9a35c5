/*
 * Defines a toggle-button state action whose only data is its type and enabled flag. It has no
 * editable fields, serialises to a two-key JSON object and renders as a fixed coloured label.
 * Colours come from theme slot THEME_COLOR_INDEX, and the layout is built once and cached in line.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicToggleStateButtonAction extends BaseAction {
	
	private static final long serialVersionUID = -3801436214307498614L;
	
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(10);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(9);
    	IS_ALLOWED_IN.add(5);
    	IS_ALLOWED_IN.add(4);
    }
	
	public static final String TYPE = "LOGIC_TOGGLE_BUTTON_STATE_ACTION";
	public static final String PRETTY_TYPE = Messages.getString("LogicToggleStateButtonAction.action_label");

	public static final int THEME_COLOR_INDEX = 1;
	
	public LogicToggleStateButtonAction() {
		super();
		setInfo("link_ref", "toggle_button_state");
	}

	@Override
	public void doAction(LocalStates localStates) {
	
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// Only the type and the kIEn enabled flag are written; fromJsonString reads back just
		// kIEn.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// A missing kIEn leaves the current enabled state as it is; it is not reset.
		if(jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}
	
	@Override
	public String toDetailedString() {
		// getUserDataString is empty, so this yields "[", the localized label, then "] " with a
		// trailing space.
		return "[" + getTypeString() + "] " + getUserDataString();
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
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
	public String getUserDataString() {
		return "";
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// Returns the cached row, so repeated calls share one HBox and any later topMargin or
		// bottomMargin is ignored.
		if(line != null) {
			return line;
		}
		
		line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		// Rounded pill in the theme's primary colour with white text, 36px high and with 20px
		// padding on each side.
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		
		line.getChildren().add(ifPrefix);
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
