/*
 * Clears the whole Twitch chat when run and turns the API's JSON reply into log entries or a
 * missing-scope notification. The action has no settings, so its JSON form holds only its type and
 * enabled flag, and its layout is a single fixed label tinted with theme slot 10.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class TwitchClearChatAction extends BaseAction {

	private static final long serialVersionUID = -118670097897779722L;
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public static final String TYPE = "KEY_TWITCH_CLEAR_CHAT";
	private static final String PRETTY_TYPE = "Twitch Chat";
	
	public static final int THEME_COLOR_INDEX = 10;
	
	
	public TwitchClearChatAction() {
		setInfo("link_ref", "twitch-clear-chat");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		
		// A blank reply is treated as success and produces no output.
		String result  = TwitchApi.clearChat();
		
		if(!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				
				// A reply without a status counts as 200, which matches no case below and is
				// therefore silent.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch(status) {
				case 400 :
					Logger.get().logError("Twitch", "Clearing Chat failed. Bad Request: " + message);
					break;
				case 401 :
					// The missing-scope notification is shown only when the message names the
					// chat-message moderation scope; any other 401 is logged. getString throws
					// when the message field is missing, which the catch below logs.
					if(msg.getString("message").contains("moderator:manage:chat_messages")) {
						TwitchApi.createTwitchAuthMissingScopeNotification();
						break;
					} else {
						Logger.get().logError("Twitch", "Clearing Chat failed. " + message);
					}
					break;
				case 403 :
					Logger.get().logError("Twitch", "Clearing Chat failed. You are not allowed: " + message);
					break;
				case 404 :
					Logger.get().logError("Twitch", "Clearing Chat failed. Chat (message) not found : " + message);
					break;
				case 429 :
					Logger.get().logError("Twitch", "Clearing Chat failed. Too Many requests! : " + message);
					break;
				}
				
			}catch(Exception e) {
				Logger.get().logError("Twitch", "Clearing Chat failed. Something went wrong: " + e.getMessage());
			}
				
		}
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
		
		// The enabled flag is changed only when the key is present, so older JSON without it keeps
		// the current setting.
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
	public String getUserDataString() {
		return "Clear chat";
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
		// The label background uses the theme's primary color for slot 10, the same color
		// getColorPrimary returns.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		
		HBox line = new HBox(0);
		Label ifPrefix = new Label(Messages.getString("TwitchClearChatAction.action_text"));

		ifPrefix.setStyle("-fx-background-color: " + color + 
				";"
				+ "-fx-background-radius: 10 10 10 10; "
				+ "-fx-pref-height: " + (36) + "px;" + "-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		// Only the top and bottom margins passed in are applied; the radius parameters are not
		// used.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
