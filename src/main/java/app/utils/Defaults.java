/*
 * Fixed control heights shared across the UI, with separate macOS values for the color picker and
 * inform button.
 */
package app.utils;

public class Defaults {

	public static final int CONTROL_COLORPICKER_HEIGHT = 27;
	public static final int CONTROL_COLORPICKER_HEIGHT_MACOS = 29;

	public static final int CONTROL_TEXT_INPUT_HEIGHT = 27;
	
	public static final int CONTROL_INFORM_BUTTON_HEIGHT = 27;
	public static final int CONTROL_INFORM_BUTTON_HEIGHT_MACOS = 29;
	
}
