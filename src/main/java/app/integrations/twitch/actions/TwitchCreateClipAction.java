/*
 * Asks Twitch to create a clip of the live stream when run and has no settings of its own.
 * Serialization keeps only the type and enabled flag, the category and colors are fixed to 11 and
 * theme slot 10, and the layout is a text-only row.
 */
package app.integrations.twitch.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class TwitchCreateClipAction extends BaseAction{
	
	private static final long serialVersionUID = -960581799915439013L;
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public static final String TYPE = "KEY_TWITCH_CREATE_CLIP";
	private static final String PRETTY_TYPE = "Twitch";
	
	public static final int THEME_COLOR_INDEX = 10;
	
	
	public TwitchCreateClipAction() {
		// The info color index matches THEME_COLOR_INDEX, so both color paths use the same theme
		// slot.
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("link_ref", "twitch-create-clip");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		// The API result is not inspected here, so this action writes nothing to the log or to any
		// state.
		TwitchApi.createClip();
	}
	
	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		// The enabled flag is changed only when the key exists; otherwise the current setting is
		// kept.
		if(jsonObject.has("kIEn"))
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
	
	@Override
	public int getCategoryId() {
		return 11;
	}

	@Override
	public String getUserDataString() {
		return Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip");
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		// A new container is built on every call rather than cached, which is enough because it
		// holds no inputs to keep in sync.
		InlineActionContainer container = new InlineActionContainer(this);
		
		ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
		
		// The row reads "Twitch" followed by the localized create-clip label, with no editable
		// fields.
		builder.addNormal("Twitch");
		builder.addNormal(Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip"));
		
		container.getChildren().add(builder.build());
		
		return container;
	}
}
