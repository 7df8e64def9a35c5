/*
 * Defines a stop action that holds no settings, persists only its type and enabled flag, and
 * renders as one fully rounded label. Its constructor sets a link_ref info entry that
 * addDocsLinkIfPresent in the toolbox may use. Like the end-repeat action, it caches its layout in
 * line after the first build.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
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

public class LogicStopButtonExecution extends BaseAction{

	
	private static final long serialVersionUID = 3611860477389384622L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	public static final String TYPE = "LOGIC_STOP_BUTTON_EXECUTION";
	private static final String PRETTY_TYPE = "Stop";

	public static final int THEME_COLOR_INDEX = 0;

	public LogicStopButtonExecution(){
		// Set in the constructor, so every instance carries this link_ref, including ones later
		// filled by fromJsonString.
		setInfo("link_ref", "stop_executing_actions_in_current_flow");
	}
	@Override
	public void doAction(LocalStates local) {
		
	}
	
	@Override
	public boolean isEditable() {
		//has no inner values
		return false;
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
		// Only the enabled flag is restored, and a missing key leaves the current state untouched.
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
		// Fixed text, so toDetailedString always returns "[Stop] Ending executing this button".
		return "Ending executing this button";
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
		// The colour is read before the cache check, but a cached line keeps the colour it was
		// first built with.
		if (line!=null){
			return line;
		}
		line = new HBox(0);
		//has prefix
		Label ifPrefix = new Label(Messages.getString("LogicStopButtonExecution.action_description"));
		// All four corners are rounded because this label stands alone, with no parts before or
		// after it.
		ifPrefix.setStyle("-fx-background-color: "+color+";"
				+ "-fx-background-radius: 10 10 10 10; "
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
		// Toolbox has a visibility toggle plus a docs link for the link_ref set in the
		// constructor.
		HBox tools = new ToolboxBuilder(this)
				.addVisibilityToggle()
				.addDocsLinkIfPresent()
				.build();
		
		return tools;
	}
}
