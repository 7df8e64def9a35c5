/*
 * Marks the end of a repeat block. It carries no value of its own, saves only its type and enabled
 * flag, and draws a single END label. Its layout is built once and cached in line, and it offers
 * no toolbox.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicRepeatAmountEndAction extends BaseAction{

	
	/**
	 * Holds the same six codes as the repeat action, so a start and its end are allowed in the
	 * same places.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	public static final String TYPE = "LOGIC_REPEAT_AMOUNT_END_ACTION";
	public static final String PRETTY_TYPE = "END REPEAT";
	public static final int THEME_COLOR_INDEX = 0;
	private static final long serialVersionUID = -1235037935457498611L;

	
	@Override
	public boolean isEditable() {
		//has no inner values
		return false;
	}
	@Override
	public void doAction(LocalStates local) {
		
	}
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonData = new JSONObject();
		jsonData.put("KEY_TYPE", TYPE);
		jsonData.put("kIEn", this.isEnabled());
		return jsonData;
	}
	
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonData = new JSONObject(jsonString);
		// Only the enabled flag is restored, and only when the key is present; other keys are
		// ignored.
		if (jsonData.has("kIEn")){
			setEnabled(jsonData.optBoolean("kIEn", true));
		}
	}
	@Override
	public String toDetailedString() {
		return "["+getTypeString() +"] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	@Override
	public String getUserDataString() {
		// Returns no user data, so toDetailedString yields "[END REPEAT] " with a trailing space.
		return "";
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// Returns the cached layout as it is, so later calls ignore new margins or theme colours
		// until line is cleared.
		if (line!=null){
			return line;
		}
		
		line = new HBox(0);
		
		//has prefix
		Label ifPrefix = new Label(Messages.getString("LogicRepeatAmountEndAction.end"));
		ifPrefix.setStyle("-fx-background-color: "+color+";"
				+ "-fx-background-radius: 0 10 10 10; "
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;"
				);
		line.getChildren().add(ifPrefix);
		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	
	@Override
	public Node getToolBoxCore() {
		// Returns null instead of a toolbox, so this action has neither a visibility toggle nor a
		// docs link.
		return null;
	}
}
