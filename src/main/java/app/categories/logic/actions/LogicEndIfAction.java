/*
 * Inert END IF marker: running it does nothing, it stores only its type and enabled flag, it
 * offers no toolbox, and it draws a single label row. It shares the placement codes and theme
 * colour index used by the other logic actions.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicEndIfAction extends BaseAction {

	private static final long serialVersionUID = -2225037935307498611L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	/**
	 * This is the value toJson stores under KEY_TYPE.
	 */
	public static final String TYPE = "LOGIC_IF_END_ACTION";
	public static final String PRETTY_TYPE = "END IF";
	public static final int THEME_COLOR_INDEX = 0;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public LogicEndIfAction() {
		super();
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Nothing
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", LogicEndIfAction.TYPE);
		jsonObject.put("kIEn", isEnabled());
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// A missing key keeps the constructed enabled state; a non-boolean value becomes true
		// through optBoolean.
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		// Produces "[END IF] " because the user data string is empty.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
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
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// line is not declared in this class, so this is the inherited field; the row is built
		// once and reused while it is non-null.
		if (line != null) {
			return line;
		}
		line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		// Radii 0 10 10 10 leave only the top-left corner square.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 10; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Node getToolBoxCore() {
		// No toolbox node is provided for this action.
		return null;
	}

}
