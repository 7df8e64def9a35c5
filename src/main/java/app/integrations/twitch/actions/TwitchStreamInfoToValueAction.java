/*
 * Copies one field of a Twitch streamer's current stream info into a chosen Value. The selected
 * Value is stored as a JSON string under KEY_STATE, next to a login name and a field index.
 * doAction parses that selection, resolves the login name to a user id through TwitchApi and
 * fetches the stream info. It then writes title, game name, game id or tags either into the passed
 * LocalStates or into the global StateAwarenessManager. The inline layout is built once and
 * cached; its selector button opens a ValueSelectorStage, which writes the chosen Value's JSON
 * back into the same KEY_STATE entry that getValue, setValue, fixIntegrityValue and
 * hasReferenceToValueId read.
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
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action to fetch Stream info from Streamer and put data into Value
 */
public class TwitchStreamInfoToValueAction extends BaseAction {
	public static String TYPE = "TWITCH_STREAMER_STREAM_INFO_TO_VALUE_ACTION";
	/**
	 * Filled once by the static initializer below; the codes are the same six that
	 * TwitchTimeOutAction registers.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * ********************************* initialize the private data
	 * ********************************
	 */
	private static final String KEY_STATE = "kS";
	private static final String KEY_USER = "kU";
	/**
	 * Holds an index from 0 to 3 that picks title, game name, game id or tags; the dropdown keys
	 * in getActionLayout and the switch cases in doAction must stay in the same order.
	 */
	private static final String KEY_GAME_INFO_SELECTION = "kG";
	
	// UI
	private DropDownMultiLevel stateControl = null;
	
	/**
	 * Registers menu and display metadata and sets default data: no Value selected, an empty login
	 * name and field index 0 (title).
	 */
	public TwitchStreamInfoToValueAction() {
		// init info
		setInfo("kActionType", TYPE);
		setInfo("kName", "Stream Info to Value");
		setInfo("kMN", Messages.getString("TwitchStreamInfoToValueAction.MenuItem_twitch_channel_info_to_value"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 12);
		setInfo("link_ref", "twitch-streamer-channel-info-to-value");
		// init data
		addData(KEY_STATE, "");
		addData(KEY_USER, "");
		addData(KEY_GAME_INFO_SELECTION, 0);
	}
	
	/**
	 * ********************************** the method which implement the work
	 * ********************************
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// If there is no selection or it cannot be parsed, the action stops and logs before any
		// network request is made.
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write Streamers Stream Info to an not existing Value (01)");
			return;
		}
		if (stateValue == null) {
			Logger.get().logError("State System", "Cannot write Streamers Stream Info to an not existing Value (02)");
			return;
		}
		// The index is stored as an Integer by addData and by the dropdown callback, so this
		// unboxing cast matches what those writers put in.
		int streamInfoChoice = (int) getData(KEY_GAME_INFO_SELECTION);
		// replace with states
		String userLoginname = (String) getData(KEY_USER);
		// State placeholders are replaced first, so the login name can come from another value;
		// the blank check runs on the replaced text.
		userLoginname = StateStore.formatWithStateReplacement(userLoginname, localStates);
		if (userLoginname == null || userLoginname.isBlank()) {
			Logger.get().logError("State System", "Cannot get Streamers Stream Info because user login name is empty (04)");
			return;
		}
		// The login name is lowercased before the lookup, and the stream info is requested for the
		// resulting id.
		String userID = TwitchApi.getUserIdByLoginName(userLoginname.toLowerCase());
		String result = TwitchApi.getStreamInfoNotYourSelf(userID);
		try {
			JSONObject response = new JSONObject(result);
			// The response must be an object with a non-empty "data" array, and only its first
			// element is read; an empty array or a missing key is logged and leaves the target
			// value unchanged.
			if (response.has("data")) {
				JSONArray array = response.getJSONArray("data");
				if (array.length() > 0) {
					JSONObject data = array.getJSONObject(0);
					// optString returns an empty string for a missing key, so an absent field
					// writes "" rather than failing.
					String title = data.optString("title");
					String gamename = data.optString("game_name");
					String gameid = data.optString("game_id");
					String tags = "";
					JSONArray arr = data.optJSONArray("tags");
					// Tags are written as the array's JSON text, for example ["a","b"], not as a
					// joined list.
					if (arr != null)
						tags = arr.toString();
					// write to state or local
					if ( stateValue.getId().contains("$local{") ) {
						if (localStates == null) localStates = new LocalStates();
						// Indexes outside 0 to 3 match no case, and nothing is written.
						switch (streamInfoChoice) {
						case 0: localStates.set(stateValue.getId(), title); break;
						case 1: localStates.set(stateValue.getId(), gamename); break;
						case 2: localStates.set(stateValue.getId(), gameid); break;
						case 3: localStates.set(stateValue.getId(), tags); break;
						}
					} else {
						switch (streamInfoChoice) {
						case 0: StateAwarenessManager.getInstance().updateState(stateValue.getId(), title); break;
						case 1: StateAwarenessManager.getInstance().updateState(stateValue.getId(), gamename); break;
						case 2: StateAwarenessManager.getInstance().updateState(stateValue.getId(), gameid); break;
						case 3: StateAwarenessManager.getInstance().updateState(stateValue.getId(), tags); break;
						}
					}
				} else {
					// something went wrong
					Logger.get().logError("Twitch", "Could not retrieve Streamers channel info. Data: " + result);
				}
			} else {
				// something went wrong
				Logger.get().logError("Twitch", "Could not retrieve Streamers channel info. No data found: " + result);
			}
		} catch (JSONException e) {
			// A malformed response clears the target to "" with the same local or global routing,
			// unlike the missing-data paths above, which leave it untouched.
			Logger.get().logError("Twitch", "Cannot write Streamers Channel Info because retrieved data is incorrect (03): " + result);
			// clear state
			if ( stateValue.getId().contains("$local{") ) {
				if (localStates == null) localStates = new LocalStates();
				localStates.set(stateValue.getId(), "");
			} else {
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), "");
			}
		}
	}
	
	/**
	 * ********************************** the Action GUI implementation
	 * ********************************
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// reuse
		// in case more than 1 state input fields are needed: also put initialization of the layout to a
		// function to re-init layout
		if (container != null)
			return container;
		
		// Keys 0 to 3 here are the values that doAction's switch reads back from
		// KEY_GAME_INFO_SELECTION.
		ArrayList<IntStringPair> streamInfoOptions = new ArrayList<>();
		streamInfoOptions.add(new IntStringPair(0, Messages.getString("ChannelInfo.label_title")));
		streamInfoOptions.add(new IntStringPair(1, Messages.getString("ChannelInfo.label_game")));
		streamInfoOptions.add(new IntStringPair(2, Messages.getString("ChannelInfo.label_game_id")));
		streamInfoOptions.add(new IntStringPair(3, Messages.getString("ChannelInfo.label_tags")));
		
		// read state value if possible
		Value stateValue = null;
		// A parse failure is ignored here; stateValue stays null and the selector button shows an
		// empty name.
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
		}
		// build the new layout
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchStreamInfoToValueAction.prefix_info_type"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_GAME_INFO_SELECTION), streamInfoOptions),
				streamInfoOptions, newValue -> updateData(KEY_GAME_INFO_SELECTION, ((IntStringPair) newValue).getKey()));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchStreamInfoToValueAction.userid_prefix"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), newvalue -> updateData(KEY_USER, newvalue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchStreamInfoToValueAction.value_selector_prefix"));
		String name = "";
		if (stateValue != null)
			name = stateValue.getPrettyName();
		// The button is kept in stateControl so showStateMenu can position its stage next to it
		// and update its text after a choice.
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, view -> showStateMenu());
		return container;
	}
	
	// check if provided Value is used in the action
	public boolean hasReferenceToValueId(Value value) {
		// A blank selection returns false and ids are compared case-insensitively; any exception,
		// such as an unparsable string or a null id, returns true, so an unreadable selection
		// counts as a reference.
		Value stateValue = null;
		try {
			String stateString = (String) getData(KEY_STATE);
			if (stateString == null || stateString.isBlank())
				return false;
			stateValue = Value.fromJsonString(stateString);
			// id's need to match
			if (stateValue.getId().equalsIgnoreCase(value.getId())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}
	
	private void showStateMenu() {
		// Both colours come from the current theme using the "kColorIndex" info, which the
		// constructor sets to 10.
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));
		// the state selector stage
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			// save the string
			updateData(KEY_STATE, value.getStateObject().getJson().toString());
			// update the button (try)
			String prettyName = value.getStateObject().getPrettyName();
			// stateControl is set because the menu is only reachable from the button that
			// getActionLayout created.
			stateControl.setText(prettyName);
			// check for errors
			reEvaluateErrorLabel(errorLabel);
		});
		// The stage is placed relative to the selector button and owned by the main stage before
		// it is shown.
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	/**
	 * ********************************** the GUI custom and helper methods
	 * *******************************
	 */
	/**
	 * Get the State Object
	 * @return Value
	 */
	public Value getValue() {
		// Returns null instead of throwing when the stored JSON is missing or cannot be parsed.
		try {
			return Value.fromJsonString((String) getData(KEY_STATE));
		} catch ( Exception e ) {
			return null;
		}
	}
	
	/**
	 * Update State of this Action and set it to the given one
	 * @param val - Value
	 */
	public void setValue(Value val) {
		// val must be non-null; its JSON replaces the stored selection without refreshing the
		// selector button text.
		updateData(KEY_STATE, val.getJson().toString());
	}
	
	/**
	 * React on changes to Values in the system. Potentially update the current selected Value states.
	 */
	public void fixIntegrityValue() {
		// The pretty name, type and default value are copied from the in-memory Value with the
		// same id onto the object that getValue just parsed.
		Value v = getValue();
		if (v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if (valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}
}
