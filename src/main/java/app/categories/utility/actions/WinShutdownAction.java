/*
 * Runs the system shutdown command when triggered, and otherwise supplies the fixed label, theme
 * colors, layout and toolbox the editor shows for this action. The action holds no user settings.
 * toJson writes only the type tag and the enabled flag under "kIEn", and fromJsonString reads back
 * only that flag, so a round trip keeps just those two.
 */
package app.categories.utility.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class WinShutdownAction extends BaseAction {

	private static final long serialVersionUID = -6221832056864790065L;

	/**
	 * Static set shared by every instance and filled once when the class loads.
	 * WindowGetInfoAction declares the same six codes.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final int WIN_SPECIAL_FUNCTION_VOLUME_UP = 1;
	public static final String WIN_SPECIAL_FUNCTION_STRING_SHUT_DOWN_COMPUTER = "Shut down computer";

	public static final String TYPE = "KEY_WINDOWS_SPECIAL_SHUTDOWN";
	private static final String PRETTY_TYPE = "Windows System";
	public static final int THEME_COLOR_INDEX = 2;

	public WinShutdownAction() {
		setInfo("link_ref", "utility_shutdown_windows");
	}

	@Override
	public void doAction(LocalStates localStates) {
		try {			
			// The standard Windows shutdown command with "-s" (shut down) and "-t 0" (no delay).
			// The process is started but not waited on, and doAction returns normally whether or
			// not the command could be launched.
			Runtime.getRuntime().exec("shutdown -s -t 0");
		} catch (IOException e) {
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", TYPE);
		json.put("kIEn", isEnabled());
		return json;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject obj = new JSONObject(json);

		// Optional values
		if (obj.has("kIEn"))
			setEnabled(obj.optBoolean("kIEn", true));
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
		return WIN_SPECIAL_FUNCTION_STRING_SHUT_DOWN_COMPUTER;
	}

	@Override
	public Color getColorPrimary() {
		// The color slot is read from the current theme on every call, so a theme change shows up
		// the next time the colors are fetched.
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

		// The radius and margin arguments are not used. The result is one line with the type label
		// in normal weight followed by the fixed user-data text in bold.
		HBox line = new HBox(0);
		ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
		builder.addNormal(getTypeString());
		builder.addBold(getUserDataString());
		line.getChildren().add(builder.build());
		return line;
	}

	@Override
	public Node getToolBoxCore() {
		return new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().build();
	}

}
