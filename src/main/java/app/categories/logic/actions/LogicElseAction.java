/*
 * Inert ELSE marker: running it does nothing, it serializes only its type and enabled flag, and it
 * renders as a single label. Its validity depends on errorCode, which other code sets through
 * setErrorCode. Any positive code makes isValid false, and code 10 selects the message for an ELSE
 * that is not inside an if statement.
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

public class LogicElseAction extends BaseAction {

	private static final long serialVersionUID = -2225037935307498611L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String TYPE = "LOGIC_ELSE_ACTION";
	public static final String PRETTY_TYPE = "ELSE";
	public static final int THEME_COLOR_INDEX = 0;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * 0 means no error; it changes only through setErrorCode and is never reset by this class.
	 */
	private int errorCode = 0;
	private HBox line;

	public LogicElseAction() {
		super();
		setInfo("link_ref", "logic_else");
	}

	@Override
	public void clearVisuals() {
		// Only this class's row is cleared: its children are removed before the reference is
		// dropped.
		if (line != null) {
			line.getChildren().clear();
			line = null;
		}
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
		jsonObject.put("KEY_TYPE", LogicElseAction.TYPE);
		jsonObject.put("kIEn", isEnabled());
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Other keys are ignored; a missing "kIEn" leaves the enabled state as constructed, and a
		// non-boolean value becomes true.
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		// getUserDataString is empty, so this yields "[ELSE] " with a trailing space.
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
	public boolean isValid() {
		// Any positive code fails validation, including codes other than 10 that have no dedicated
		// message; zero or negative codes defer to the base check.
		if (errorCode > 0) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Example: errorCode 10 gives the not-in-if message; errorCode 3 is still invalid but
		// falls back to the base class message.
		if (errorCode == 10) {
			return Messages.getString("BadAction.logic_else_action_not_in_if_statement");
		}
		return super.getInvalidMessage();
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// Cached: later calls return the first row regardless of new margins or colours.
		if (line != null) {
			return line;
		}
		line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public Node getToolBoxCore() {
		return new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().build();
	}

}
