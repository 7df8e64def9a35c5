/*
 * Action that used to post a tweet on Twitter. The Twitter integration has been removed, but
 * buttons saved with it still hold this action: the action factory builds it from the saved key so
 * those buttons load, and the inherited JSON handling keeps every saved field, so saving the button
 * again loses nothing. Running it only writes to the log that it no longer does anything.
 */
package app.integrations.twitter;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;

import org.json.JSONObject;

public class TwitterTweetAction extends BaseAction {

	private static final long serialVersionUID = 8340027815563019471L;

	public static final String TYPE = "KEY_TWITTER_TWEET";

	/**
	 * Theme slot of the Twitter colour.
	 */
	private static final int THEME_COLOR_INDEX = 8;

	public TwitterTweetAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Tweet");
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", true);
	}

	@Override
	public void doAction(LocalStates localStates) {
		Logger.get().logError(Logger.TAG_TWITTER, "The Twitter integration is no longer available. This action does nothing: " + getUserDataString());
	}

	/**
	 * The saved text fields, joined, so the old content stays visible in the action list.
	 */
	@Override
	public String getUserDataString() {
		StringBuilder text = new StringBuilder();
		JSONObject saved = toJson();
		for (String key : saved.keySet()) {
			Object value = saved.get(key);
			if (key.equals(KEY_TYPE) || !(value instanceof String) || ((String) value).isBlank()) {
				continue;
			}
			if (text.length() > 0) {
				text.append(" | ");
			}
			text.append((String) value);
		}
		return text.length() > 0 ? text.toString() : (String) getInfo("kName");
	}
}
