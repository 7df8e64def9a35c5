/*
 * Marks the end of a file-condition block. It carries no user data, does nothing when run, and
 * saves only its type and enabled flag. Its row is a single label showing PRETTY_TYPE in the theme
 * colour, built once and cached in line. isEditable returns false and getToolBoxCore returns null.
 */
package app.categories.fileio.actions;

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

public class EndIfFileAction extends BaseAction {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -2225437555307498691L;

	/**
	 * Filled once by the static initializer and shared by every instance.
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

	/**
	 * Written under KEY_TYPE by toJson and returned by getActionType.
	 */
	public static final String TYPE = "IF_FILE_END_ACTION";
	public static final String PRETTY_TYPE = "END FILE IF";
	public static final int THEME_COLOR_INDEX = 6;

	/**
	 * Constructor.
	 */
	public EndIfFileAction() {

	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	/**
	 * The body is empty, so running this action has no effect.
	 */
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
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Only the enabled flag is restored; every other key is ignored.
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		// getUserDataString is always empty, so this yields "[END FILE IF] " with a trailing
		// space.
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		// Returns the cached row, so margins passed on later calls are ignored.
		if (line != null) {
			return line;
		}

		line = new HBox(0);

		Label ifPrefix = new Label(getTypeString());
		// Rounds every corner except the top-left with a fixed 10 and ignores the radius and
		// override arguments.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";-fx-background-radius: 0 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Node getToolBoxCore() {
		// No toolbox node is supplied for this action.
		return null;
	}

}
