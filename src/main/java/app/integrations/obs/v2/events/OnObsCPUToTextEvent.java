/*
 * Deprecated event that rewrites a button's title with user-supplied text whenever the
 * STATE_OBS_CPU state changes. Its constructor fills no info entries; instead the type, enabled
 * flag and text are serialized by hand in toJson and restored in fromJsonString, and the type
 * name, colors and editability come from overridden getters. evaluate makes the title change
 * itself as a side effect and then reports no match.
 */
package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.localevents.StateChangeEvent;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.StateUtils;

import java.awt.Color;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * This action is deprecated
 * 
 * When OBS CPU statistics changes, set the button title
 */
@Deprecated
public class OnObsCPUToTextEvent extends BaseAction {

	/** SerialVersionUID **/
	private static final long serialVersionUID = -3815236215307417046L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public static final String TYPE = "ON_OBS_CPU_TO_TEXT";
	public static final String PRETTY_TYPE = Messages.getString("OBSActions.when_obs_statistics_change");
	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_TEXT = "KEY_TEXT";
	/**
	 * Title written on each CPU state change; stays "error" until setText or fromJsonString
	 * supplies another value.
	 */
	private String text = "error";

	/**
	 * Constructor
	 */
	public OnObsCPUToTextEvent() {

	}

	public void doAction(LocalStates localStates) {
	}

	/*
	 * Sets the button text when the OBS CPU state changes
	 * 
	 * @return always 2
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof StateChangeEvent) {
			StateChangeEvent event = (StateChangeEvent) trigger;

			String id = event.getId();
			// Only the STATE_OBS_CPU id, compared ignoring case, changes the title; other state
			// changes are ignored.
			if (event != null && id.equalsIgnoreCase("STATE_OBS_CPU")) {
				// Targets the button at the x, y position of the page passed to evaluate.
				StateUtils.doChangeButtonTextWith(page, new GridLocation(x, y), getText());
			}

		}
		// Returns 2 on every path, even after the title has changed.
		return EVAL_NOT_TRIGGERED;
	}

	/*
	 * Return a valid JSON String that represents this action
	 */
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/*
	 * Return a valid JSON object that represents this action
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		// fromJsonString does not read KEY_TYPE back; it restores only the text and the enabled
		// flag.
		jo.put("KEY_TYPE", TYPE);
		jo.put("kIEn", isEnabled());
		jo.put(KEY_TEXT, this.text);
		return jo;
	}

	public void fromJsonString(String jsonString) {
		JSONObject jo = new JSONObject(jsonString);
		// Missing keys leave current values untouched, so a fresh instance read from JSON without
		// KEY_TEXT keeps "error".
		if (jo.has(KEY_TEXT)) this.text = jo.getString(KEY_TEXT);
		// optBoolean falls back to true when the value cannot be read as a boolean.
		if (jo.has("kIEn")) setEnabled(jo.optBoolean("kIEn", true));
	}

	public String toDetailedString() {
		// For text "CPU: 12%" this yields the localized type name in brackets, a space, then "CPU:
		// 12%".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	public String getTypeString() {
		return PRETTY_TYPE;
	}

	public String getUserDataString() {
		return text;
	}

	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	// UI
	public boolean isEditable() {
		return false;
	}

	public boolean isEvent() {
		return true;
	}

	/*
	 * ##################################
	 * #####TOOLBOX - GETTERS/SETTERS ###
	 * ##################################
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
