/*
 * Locks the Windows workstation by launching rundll32 with the LockWorkStation entry of
 * user32.dll. The action keeps no data entries. Its JSON holds only its type and enabled flag, and
 * reading JSON restores only the enabled flag. Its descriptive strings, colors and text-only
 * layout are all built from constants. Theme colors come from the fixed index 2, and the action
 * reports itself as not editable.
 */
package app.categories.utility.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * Action that locks Windows.
 *
 */
public class WinLockComputerAction extends BaseAction {

	private static final long serialVersionUID = -6221832056864790065L;

	/** The Constant IS_ALLOWED_IN. */
	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/** The Windows Special Function value for volume up. */
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_UP = 0x1;

	/** The Windows Special Function value for lock computer. */
	public static final String WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER = "Lock Windows";

	/** The Constant TYPE. */
	public static final String TYPE = "KEY_WINDOWS_SPECIAL_LOCK";

	/** The Constant PRETTY_TYPE. */
	private static final String PRETTY_TYPE = "Windows System";

	/** The Constant KEY_WINDOWS_SPECIAL_CODE. */
	private static final String KEY_WINDOWS_SPECIAL_CODE = "KEY_WINDOWS_SPECIAL_CODE";

	/** The Constant THEME_COLOR_INDEX. */
	public static final int THEME_COLOR_INDEX = 2;

	/**
	 * Instantiates a new lock Windows action.
	 */
	public WinLockComputerAction() {
		// Only the docs reference is set; type, name and flags are supplied by the overrides below
		// rather than by info entries.
		setInfo("link_ref", "utility_lock_windows");
	}

	@Override
	public void doAction(LocalStates localStates) {
		try {
			// The executable path is built from the windir environment variable; for example, a
			// windir of C:\Windows gives C:\Windows\System32\rundll32.exe.
			String winDir = System.getenv("windir");
			String rundll32ExecPath = winDir + File.separator + "System32" + File.separator + "rundll32.exe";
			// exec starts the process and returns without waiting, so doAction does not learn
			// whether the lock took effect.
			Runtime.getRuntime().exec(rundll32ExecPath + " user32.dll,LockWorkStation");
		} catch (IOException e) {
			Logger.get().logError("Utilities", "Could not lock the computer: " + e.getMessage());
		}

	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// Only the type and enabled state are written because there is no user data to persist.
		jsonObject.put("kIEn", isEnabled());
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject data = new JSONObject(jsonString);
		// When "kIEn" is absent the current enabled state is kept; when it is present but not a
		// boolean, optBoolean falls back to true.
		if (data.has("kIEn")) {
			setEnabled(data.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		// For example, this yields "[Windows System] Lock Windows".
		return "[" + getTypeString() + "] " + getUserDataString();

	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER;
	}

	@Override
	public Color getColorPrimary() {

		// Uses the fixed THEME_COLOR_INDEX because this class sets no "kColorIndex" info entry.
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

		ColorUtil.getHexStringFromColor(getColorPrimary());
		ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// The layout is a single row holding the type in normal text followed by the lock label in
		// bold.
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
