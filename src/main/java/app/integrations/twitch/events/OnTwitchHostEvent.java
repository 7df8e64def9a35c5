/*
 * Defines an event block with no user settings that fires for every TwitchNewHostMessage. Unlike
 * the blocks configured through setInfo, it supplies its type, texts, colors and flags by
 * overriding the getters directly. It also saves and loads itself through its own JSON methods.
 * getActionLayout draws a single colored label, and its color comes from the current theme at
 * THEME_COLOR_INDEX.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class OnTwitchHostEvent extends BaseAction {

	private static final long serialVersionUID = -424444986400131508L;
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}


	public OnTwitchHostEvent() {
		setInfo("link_ref", "twitch-event-host");
	}



	//---------- Action execution ----------

	@Override
	public void doAction(LocalStates localStates) {
		//action is only a trigger condition
	}


	//---------- Check with what to process ----------
	
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		// Any host message matches with no further check; every other trigger returns 2.
		if(trigger instanceof TwitchNewHostMessage) return EVAL_TRIGGERED;
		return EVAL_NOT_TRIGGERED;
	}
	@Override
	public String getActionType() {
		return TYPE;
	}

	//---------- Save / Load ----------
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * The saved form holds only the type under KEY_TYPE and the enabled flag under kIEn, because
	 * the block has no other data.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		jo.put("KEY_TYPE", TYPE);
		jo.put("kIEn", isEnabled());
		return jo;
	}

	@Override
	public void fromJsonString(String jsonObject) {
		JSONObject jo = new JSONObject(jsonObject);
		// If kIEn is absent, the enabled state is left as it was. A value that optBoolean cannot
		// read as a boolean yields true.
		if(jo.has("kIEn")) setEnabled(jo.optBoolean("kIEn", true));
	}

	//---------- Text display ----------
	
	@Override
	public String toDetailedString() {
		return getUserDataString();
	}

	private static final String PRETTY_TYPE = "On Twitch Host event";
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "On Twitch Host Event";
	}

	//---------- UI ----------
	
	public static final String TYPE = "ON_TWITCH_NEW_HOST_EVENT";
	/**
	 * Theme index used for both the primary and the dark color lookups.
	 */
	public static final int THEME_COLOR_INDEX = 0;
	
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
	public boolean isEvent() {
		return true;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		//theme colors
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		//line
		HBox line = new HBox(0);
		
		//text
		Label label = new Label(Messages.getString("OnTwitchHostEvent.event_text"));
		// The primary color fills the label background. The label has rounded top corners, white
		// text, a fixed 36px height and 20px side padding.
		label.setStyle("-fx-background-color: "+color+";-fx-background-radius: 10 10 0 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(label);
		
		//margins
        HBox.setMargin(label, new Insets(topMargin, 0, bottomMargin, 0));

        //set line to be returned...
        return line;
	}

}
