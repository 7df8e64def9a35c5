/*
 * Replaces the Twitch stream's tags with a list typed one tag per line, sending them as a JSON
 * "tags" array through TwitchApi.changeChannelData. The text is stored under KEY_TAGS, edited in a
 * text area inside a cached inline container, and expanded against the local states when the
 * action runs. Blank input clears all tags. Otherwise every line is checked, and the update is
 * sent whole or not at all.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchSetStreamTagsAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SET_TAGS";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_TAGS = "kTags";

	public TwitchSetStreamTagsAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Set Stream Tags");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_set_stream_tags"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-set-stream-tags");
		setInfo("orderNr", 4);

		addData(KEY_TAGS, "");
	}

	@Override
	public void doAction(LocalStates localState) {

		String txt = (String) getData(KEY_TAGS);
		txt = StateStore.formatWithStateReplacement(txt, localState);

		if(txt.isBlank()) {
			// Remove all tags
			
			Logger.get().log("Twitch", "No tags specified, remove all tags from stream.");
			
			// An empty array is sent, giving {"tags":[]}, instead of skipping the call. A blank
			// field therefore actively removes existing tags.
			String finalData = new JSONObject().put("tags", new JSONArray()).toString();			
			TwitchApi.changeChannelData(finalData);
			return;
		}
		
		// \R matches any line break. The -1 limit keeps trailing empty entries, which the blank
		// check below then skips.
		String[] lines = txt.split("\\R",-1);

		JSONArray tagArray = new JSONArray();

		for(String line: lines) {
			if(! line.isBlank()) {
				
				String newItem = line.trim();
				
				// some checks
				if(newItem.contains(" ")) {
					Logger.get().logError("Twitch", "Your collection of tags contains a tag with a space which is not allowed. Tags are not updated. Tag: "+newItem);
					return;
				}

				// some checks
				if(newItem.length()>25) {
					Logger.get().logError("Twitch", "Your collection of tags contains a tag with a length of more than 25 characters, which is not allowed. Tags are not updated. Tag: "+newItem);
					return;
				}
				
				tagArray.put(newItem);
				
				if(tagArray.length()==10) {
					break;
				}
			}
		}

		String finalData = new JSONObject().put("tags", tagArray).toString();
		TwitchApi.changeChannelData(finalData);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchSetStreamTagsAction.prefix_tags_msg"));

		// The text area sits in row 3 and writes every change straight into KEY_TAGS. The height
		// callback does nothing.
		container.addTextArea(InlineActionContainer.SECTION_END, (String) getData(KEY_TAGS), newvalue -> updateData(KEY_TAGS, (String) newvalue), newHeight -> {
		}, true);

		return container;
	}

}
