/*
 * Clicks a mouse button at a set screen location, or wherever the pointer is, as set up in
 * AddMouseClickActionStage. The button is stored as the AWT button mask (1024 left, 2048 middle,
 * 4096 right) or 99 for a left double click. The default method (1) moves the pointer and clicks
 * through MouseUtils with the AWT robot; on macOS the modifiers InputController marks as held are
 * pressed around the click. The low-level method (2), offered on Windows only, posts a
 * MouseClickEventMessage that the Windows services carry out. All settings are saved to JSON with
 * the enabled flag, and getActionLayout shows them as one row.
 */
package app.categories.input.actions;

import app.categories.input.msg.MouseClickEventMessage;
import app.core.InputController;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class MouseClickAction extends BaseAction {

	private static final long serialVersionUID = 2369120838187766415L;

	public static final HashSet<Integer> IS_ALLOWED_IN;
	public static final String TYPE = "KEY_MOUSE_CLICK_ACTION";
	private static final String PRETTY_TYPE = "Mouse Click";
	public static final int THEME_COLOR_INDEX = 4;

	/**
	 * Method ids as the stage offers them.
	 */
	public static final int METHOD_DEFAULT = 1;
	public static final int METHOD_LOW_LEVEL = 2;

	/**
	 * Button values as the stage stores them.
	 */
	public static final int BUTTON_LEFT = 1024;
	public static final int BUTTON_MIDDLE = 2048;
	public static final int BUTTON_RIGHT = 4096;
	public static final int BUTTON_LEFT_DOUBLE = 99;

	private static final String KEY_MOUSE_BUTTON = "KEY_MOUSE_BUTTON";
	private static final String KEY_CLICK_DURATION = "KEY_CLICK_DURATION";
	private static final String KEY_CLICK_X = "KEY_CLICK_X";
	private static final String KEY_CLICK_Y = "KEY_CLICK_Y";
	private static final String KEY_USE_MOUSE_LOCATION = "KEY_USE_MOUSE_LOCATION";
	private static final String KEY_METHOD = "KEY_METHOD";

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private int mouseButton = BUTTON_LEFT;
	private int clickDuration = 100;
	private Point clickLocation = new Point(0, 0);
	private boolean useMouseLocation = false;
	private int method = METHOD_DEFAULT;

	public MouseClickAction() {
		super();
		setInfo("link_ref", "mouse_click");
	}

	@Override
	public void doAction(LocalStates localStates) {
		int buttonType = getMouseUtilsButtonType();

		// The low-level method exists only through the Windows services; elsewhere the default
		// method is used.
		if (method == METHOD_LOW_LEVEL && OSUtils.isWindowsOs()) {
			PubSub.get().post(new MouseClickEventMessage(clickLocation.x, clickLocation.y, buttonType, useMouseLocation));
			return;
		}

		if (!useMouseLocation) {
			MouseUtils.setPos(clickLocation.x, clickLocation.y, MouseUtils.METHOD_AWT_ROBOT);
		}

		if (OSUtils.isMacOs()) {
			Robot robot = null;
			try {
				robot = new Robot();
			} catch (AWTException | SecurityException e) {
				Logger.get().logError("Actions", "Can't load the click emulator. Mouse click is not executed.");
				return;
			}
			InputController.doPressModifiersIfRequiredAwt(robot);
			MouseUtils.click(buttonType, clickDuration, MouseUtils.METHOD_AWT_ROBOT);
			InputController.doReleaseModifiersIfRequiredAwt(robot);
		} else {
			MouseUtils.click(buttonType, clickDuration, MouseUtils.METHOD_AWT_ROBOT);
		}
	}

	/**
	 * The button in the form MouseUtils and the Windows services take: 0 left, 1 middle, 2 right,
	 * 3 left double click.
	 */
	private int getMouseUtilsButtonType() {
		switch (mouseButton) {
			case BUTTON_MIDDLE:
				return 1;
			case BUTTON_RIGHT:
				return 2;
			case BUTTON_LEFT_DOUBLE:
				return 3;
			default:
				return 0;
		}
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	public int getMouseButton() {
		return mouseButton;
	}

	public void setMouseButton(int mouseButton) {
		this.mouseButton = mouseButton;
	}

	public int getClickDuration() {
		return clickDuration;
	}

	public void setClickDuration(int clickDuration) {
		this.clickDuration = clickDuration;
	}

	public Point getClickLocation() {
		return clickLocation;
	}

	public void setClickLocation(Point clickLocation) {
		this.clickLocation = clickLocation;
	}

	public boolean isUseMouseLocation() {
		return useMouseLocation;
	}

	public void setUseMouseLocation(boolean useMouseLocation) {
		this.useMouseLocation = useMouseLocation;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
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
		jsonObject.put(KEY_MOUSE_BUTTON, mouseButton);
		jsonObject.put(KEY_CLICK_DURATION, clickDuration);
		jsonObject.put(KEY_CLICK_X, clickLocation.x);
		jsonObject.put(KEY_CLICK_Y, clickLocation.y);
		jsonObject.put(KEY_USE_MOUSE_LOCATION, useMouseLocation);
		jsonObject.put(KEY_METHOD, method);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Every key is optional; a missing key keeps the current field.
		if (jsonObject.has(KEY_MOUSE_BUTTON))
			mouseButton = jsonObject.optInt(KEY_MOUSE_BUTTON, BUTTON_LEFT);
		if (jsonObject.has(KEY_CLICK_DURATION))
			clickDuration = jsonObject.optInt(KEY_CLICK_DURATION, 100);
		if (jsonObject.has(KEY_CLICK_X) || jsonObject.has(KEY_CLICK_Y))
			clickLocation = new Point(jsonObject.optInt(KEY_CLICK_X, 0), jsonObject.optInt(KEY_CLICK_Y, 0));
		if (jsonObject.has(KEY_USE_MOUSE_LOCATION))
			useMouseLocation = jsonObject.optBoolean(KEY_USE_MOUSE_LOCATION, false);
		if (jsonObject.has(KEY_METHOD))
			method = jsonObject.optInt(KEY_METHOD, METHOD_DEFAULT);
		if (jsonObject.has("kIEn"))
			setEnabled(jsonObject.optBoolean("kIEn", true));
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	/**
	 * For example "Left click, 100,200 (100ms)" or, at the pointer, the current-position label.
	 */
	@Override
	public String getUserDataString() {
		String location = useMouseLocation ? Messages.getString("General.current_mouse_position")
				: clickLocation.x + "," + clickLocation.y;
		return getButtonName() + ", " + location + " (" + clickDuration + "ms)";
	}

	private String getButtonName() {
		switch (mouseButton) {
			case BUTTON_MIDDLE:
				return Messages.getString("Option.Click_type_middle");
			case BUTTON_RIGHT:
				return Messages.getString("Option.Click_type_right");
			case BUTTON_LEFT_DOUBLE:
				return Messages.getString("Option.Click_type_left_double");
			default:
				return Messages.getString("Option.Click_type_left");
		}
	}

	@Override
	public String writeLogLine() {
		return "[Mouse Click] " + getUserDataString() + (method == METHOD_LOW_LEVEL ? " low-level" : "");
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
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		// The type label takes the override radii on its left corners, the value area rounds its
		// right corners, so both read as one pill.
		Label ifPrefix = new Label(Messages.getString("TouchObjectFrame.MenuItem_mouse_click"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; "
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		Label value = new Label(getUserDataString());
		value.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-padding: 4 20 4 20;"
				+ "-fx-text-fill: #ffffff;");
		valueContainer.getChildren().add(value);

		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
