/*
 * Reads the broadcaster's channel information from Twitch and writes one chosen field (title, game
 * name, game id or tags) into a selected value when the action runs. The target value is kept as
 * JSON under one data key and the chosen field index under another. getActionLayout builds the
 * editor once: a drop-down writes the index, and a selector opens showStateMenu, which stores the
 * picked value and refreshes the selector text. doAction parses both keys, fetches the channel
 * info and routes the field either to the local state container or to the global state manager.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchChannelInfoToValueAction extends BaseAction {

	public static String TYPE = "TWITCH_GAME_INFO_TO_VALUE_ACTION";
	/**
	 * Filled once in the static block when the class loads and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Data key holding the target value as a JSON string; empty until a value is picked.
	 */
	private static final String KEY_STATE = "kS";
	/**
	 * Data key holding the field index 0 to 3, matching the drop-down options built in
	 * getActionLayout.
	 */
	private static final String KEY_CHANNEL_INFO_SELECTION = "kG";
	
	/**
	 * Created by getActionLayout and updated by showStateMenu after a pick; showStateMenu is only
	 * reached through this control's callback, so it is set by then.
	 */
	private DropDownMultiLevel stateControl = null;

	public TwitchChannelInfoToValueAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Channel Info to Value");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_channel_info_to_value"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 12);
		setInfo("link_ref", "twitch-channel-info-to-value");

		addData(KEY_STATE, "");
		addData(KEY_CHANNEL_INFO_SELECTION, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {

		Value stateValue = null;
		
		// An empty or unparsable stored string lands here, so the action stops before any Twitch
		// request is made.
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write Stream Info to an not existing Value (01)");
			return;
		}
		
		if (stateValue == null) {
			Logger.get().logError("State System", "Cannot write Stream Info to an not existing Value (02)");
			return;
		}
		
		int streamInfoChoice = (int)getData(KEY_CHANNEL_INFO_SELECTION);
		
		// Only the first entry of the response's data array is read; every other case logs the raw
		// response and leaves the target unchanged.
		String result = TwitchApi.getChannelInfo();
		
		try {
			JSONObject response = new JSONObject(result);
			if(response.has("data")) {
				JSONArray array = response.getJSONArray("data");
				if(array.length() > 0) {
					JSONObject data = array.getJSONObject(0);
					
					String title = data.optString("title");
					String gamename = data.optString("game_name");
					String gameid = data.optString("game_id");
					
					// Tags are written as the JSON text of the array, e.g. ["a","b"], and as an
					// empty string when the field is absent.
					String tags = "";
					JSONArray arr = data.optJSONArray("tags");
					if(arr != null) {
						tags = arr.toString();
					}
					
					// Ids containing the $local{ marker go to the per-run local states; all others
					// update the global state manager.
					if(stateValue.getId().contains("$local{")) {
						if(localStates == null ) localStates = new LocalStates();
						
						// An index outside 0 to 3 matches no case and writes nothing.
						switch(streamInfoChoice) {
						case 0 : localStates.set(stateValue.getId(), title); break;
						case 1 : localStates.set(stateValue.getId(), gamename); break;
						case 2 : localStates.set(stateValue.getId(), gameid); break;
						case 3 : localStates.set(stateValue.getId(), tags); break;
						}
					} else {
						switch(streamInfoChoice) {
						case 0 : StateAwarenessManager.getInstance().updateState(stateValue.getId(), title); break;
						case 1 : StateAwarenessManager.getInstance().updateState(stateValue.getId(), gamename); break;
						case 2 : StateAwarenessManager.getInstance().updateState(stateValue.getId(), gameid); break;
						case 3 : StateAwarenessManager.getInstance().updateState(stateValue.getId(), tags); break;
						}
					}

				} else {
					Logger.get().logError("Twitch", "Could not retrieve channel info. Data: " + result);
				}
			} else {
				Logger.get().logError("Twitch", "Could not retrieve channel info. No data found: " + result);
			}
		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Cannot write Channel Info because retrieved data is incorrect (03): " + result);
			// Incorrect data -> set state to empty
			if(stateValue.getId().contains("$local{")) {
				if(localStates == null ) localStates = new LocalStates();
				localStates.set(stateValue.getId(), "");
			} else {			
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), "");
			}
		}

	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The editor is built once and the same pane is returned on later calls, so the callbacks
		// below keep writing to this action's data.
		if (container != null)
			return container;

		ArrayList<IntStringPair> channelInfoOptions = new ArrayList<IntStringPair>();
		channelInfoOptions.add(new IntStringPair(0, Messages.getString("ChannelInfo.label_title")));
		channelInfoOptions.add(new IntStringPair(1, Messages.getString("ChannelInfo.label_game")));
		channelInfoOptions.add(new IntStringPair(2, Messages.getString("ChannelInfo.label_game_id")));
		channelInfoOptions.add(new IntStringPair(3, Messages.getString("ChannelInfo.label_tags")));
		
		Value stateValue = null;
		
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));	
		} catch(Exception e) {}

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchChannelInfoToValueAction.channel_info_selector_prefix"));
		// The option whose key equals the stored index is preselected, e.g. a stored 2 shows the
		// game-id entry.
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_CHANNEL_INFO_SELECTION), channelInfoOptions),
				channelInfoOptions, newValue -> {
					updateData(KEY_CHANNEL_INFO_SELECTION, ((IntStringPair) newValue).getKey());
				});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchChannelInfoToValueAction.value_selector_prefix"));
		
		// The selector shows an empty label when no value is stored or it cannot be parsed.
		String name = "";
		if(stateValue != null)
			name = stateValue.getPrettyName();
		
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END,name, view -> {
			showStateMenu();
		});

		return container;
	}

	public boolean hasReferenceToValueId(Value value) {
		Value stateValue = null;
		
		try {
			String stateString = (String)getData(KEY_STATE);
			// A blank stored value means no target yet, so it references nothing.
			if(stateString == null || stateString.isBlank()) return false;
			
			stateValue = Value.fromJsonString(stateString);
		
			// Ids are compared case-insensitively, so "Score" and "score" count as the same value.
			if(!stateValue.getId().equalsIgnoreCase(value.getId())){
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
		}
		return true; // just incase
	}

	private void showStateMenu() {
		// Both colors come from the theme slot in kColorIndex, the same index the constructor sets
		// to 10.
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			// The picked value's state object is stored as JSON, replacing the previous target;
			// the error label is re-checked afterwards so it reflects the new selection.
			updateData(KEY_STATE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Parses the stored target afresh on each call and returns null on any parse failure,
	 * including an empty string.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			return null;
		}
	}

	public void fixIntegrityValue() {
		Value v = getValue();
		if(v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if(valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());			
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}

	/**
	 * Stores the value's JSON as the new target; a null argument throws before anything is
	 * written.
	 */
	public void setValue(Value val) {
		updateData(KEY_STATE, val.getJson().toString());
	}
}
