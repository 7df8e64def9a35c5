/*
 * Restores a Hue light to a state that was saved earlier as JSON text inside a Value. doAction
 * reads the Value reference from "kS1" and resolves a bridge. It reads the Value's current text
 * from the run's local states (ids containing "$local{") or from the global state manager. It then
 * copies only the on, dimming, color, color_temperature and effect fields into a new body and
 * sends it with a PUT to the light's v2 resource. getActionLayout builds the inline editor and
 * creates the source combo that reloadSources later refills, so reloadSources must only run after
 * the layout exists.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * All settings live in BaseAction data under string keys; "kS1" holds the whole serialized Value,
 * not just its id, and is parsed again on every use.
 */
public class HueRestoreStateFromValueAction extends BaseAction {

	private static final long serialVersionUID = 1496524165575213250L;

	// This string is what identifies each separate action type when saved as JSON.
	public static final String TYPE = "HUE_RESTORE_STATE_WITH_VALUE_ACTION";

	// This allows the action to appear in the Installed Actions list allowing it
	// to show up in all section that are included in this Hashset
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	// This static initializer allows this action to show in the menu of Install
	// Actions of the selected section
	static {
		// Entries are integer section ids in a HashSet, so their order and any duplicates make no
		// difference to where the action is offered.
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Data keys (used in jsonObject data).
	 * Prefix: "k" stands for key, "kS" stands for state key of alter keys
	 */
	private static final String KEY_BRIDGE = "kB";
	/**
	 * Saved as an Integer and read back with an (int) cast in getActionLayout and reloadSources,
	 * so storing any other type here would throw ClassCastException.
	 */
	private static final String KEY_SOURCE_TYPE = "kST";
	/**
	 * Holds only the display name of the chosen source; doAction resolves the source through
	 * KEY_SOURCE_ID alone.
	 */
	private static final String KEY_SOURCE = "kSOn";
	private static final String KEY_SOURCE_ID = "kSOi";
	private static final String KEY_TRANSITION_TIME = "kTT";

	// This is a list of available sources on the selected bridge
	private ArrayList<HueSource> currentSources = new ArrayList<HueSource>();
	/**
	 * Stays null until getActionLayout assigns it; reloadSources dereferences it once a bridge is
	 * found, so it must not be called before a layout has been built.
	 */
	private ComboBox<HueSource> sourcesCombobox = null;
	/**
	 * Assigned in getActionLayout and relabelled by the showStateMenu callback after a new Value
	 * is picked.
	 */
	private DropDownMultiLevel stateControl = null;

	// The method that initializes this action with its default info
	public HueRestoreStateFromValueAction() {
		// Defaults for a new action; KEY_SOURCE_TYPE starts at 1, which reloadSources maps to
		// lights.
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Hue.menu_item.restore_state_from_value"));
		setInfo("kMN", Messages.getString("Hue.menu_item.restore_state_from_value"));
		setInfo("kCI", 15);
		setInfo("kColorIndex", 12);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		addData("kS1", ""); // Associated Value
		addData(KEY_BRIDGE, ""); // Selected bridge
		addData(KEY_SOURCE, ""); // Selected source
		addData(KEY_SOURCE_TYPE, Integer.valueOf(HueSource.SOURCE_TYPE_LIGHT)); // Selected source type
		addData(KEY_SOURCE_ID, ""); // Selected source
		addData(KEY_TRANSITION_TIME, "400"); // Transition time in milliseconds
		setInfo("link_ref", "hue-restore-light-state");
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Any exception while parsing the stored Value JSON ends the action here, before any
		// bridge is looked up or contacted.
		Value state1 = null;

		// Get the value
		try {
			// First get the Value instance which has the state we need to rollback to
			state1 = Value.fromJsonString(((String) this.getData("kS1")));
		} catch (Exception ex) {
			Logger.get().logError(  "Actions", 
									"Could not run the Restore Hue Light State action, Value is undefined");
			return;
		}

		// Get the selected bridge
		String currentBridge = (String) this.getData(KEY_BRIDGE);
		// The saved IP is tried first; when it matches no known bridge, the first known bridge is
		// used instead, so an action saved against a bridge that has gone sends to another one.
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		if (bridge == null) {
			bridge = (PhilipsHueApi.getFirstBridge());
		}

		// Still null only when no bridge is known at all.
		if (bridge == null) {
			Logger.get().logError(	"Philips Hue",
								 	"Cannot restore state from Value. Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}

		// Get the stored source
		String currentSource = (String) this.getData(KEY_SOURCE_ID);
		// Only the id is checked; the source type is not consulted here because the request path
		// is always built from the light resource.
		if (currentSource == null || currentSource.isBlank()) {
			Logger.get().logError(	"Philips Hue",
									"Cannot restore state from Value. No source was selected.");
			return;
		}

		// Get the transition time and format it
		String transitionRaw = (String) this.getData(KEY_TRANSITION_TIME);
		transitionRaw = StateStore.formatWithStateReplacement(transitionRaw, localStates);

		Integer userTransitionValue = 400;	// Default the transition time at 400ms
		int transitionTime = 4;	// Default the transition time at 400ms
		try {
			// Get the transition time and its multiplier for the API. 
			// This will give 4 for 400ms, 5 for 500ms, 25 for 2500ms etc.
			userTransitionValue = Integer.parseInt(transitionRaw);
			transitionTime = Math.round(userTransitionValue / 100f);
		} catch (Exception ex) {
			Logger.get().logWarning("Philips Hue", "The given transition time is not a valid number. 400 ms will be used.");
		}

		// First get the stored state from the Value
		String stateString = "";
		// Generic case where we dont retrieve a State Value but a Local Value
		if (state1.getId().contains("$local{")) {
			// Ids containing "$local{" are read from this run's local states, the same test the
			// store action uses when writing, so both actions look for the snapshot in the same
			// place.
			stateString = localStates.get(state1.getId());
		} else {
			// The value is given by its Id, find it in the states list to get its current value
			StateAwareness stateObj = StateAwarenessManager.getInstance().getStateById(state1.getId());
			// An id unknown to the manager leaves stateString empty, which the blank check below
			// rejects.
			if (stateObj != null) {
				stateString = (String)stateObj.get();
			}
		}
		
		// Message (1) covers a missing or empty state; message (2) below covers text that is
		// present but not valid JSON.
		if (stateString == null || stateString.isBlank()) {
			Logger.get().logError(	"Actions",
									"Could not run the Restore Hue Light State action (1), Value is not a proper formatted Hue Light Source State JSON object.");
			return;
		}

		// Try to convert the string to JSONObject to access its properties
        JSONObject storedStateObject = null;
		// A parse failure is logged and ends the action, so nothing is sent for malformed text.
		try {
        	storedStateObject = new JSONObject(stateString);
		} catch (Exception ex) {
			Logger.get().logError(	"Actions",
									"Could not run the Restore Hue Light State action (2), Value is not a proper formatted Hue Light Source State JSON object.");
			return;
		}
		
		// Then build the body from the stored state, keeping only the fields to restore.

		// Prepare the actual body object that will be sent to Hue
		JSONObject restoreObject = new JSONObject();

		// On
		if (storedStateObject.has("on") && !storedStateObject.isNull("on")) {
			// Each field is copied only when present and not JSON null; getJSONObject requires the
			// value to be an object, and a JSONException from it is not caught in this method.
			restoreObject.put("on", storedStateObject.getJSONObject("on"));
		}

		// dimming
		if (storedStateObject.has("dimming") && !storedStateObject.isNull("dimming")) {
			restoreObject.put("dimming", storedStateObject.getJSONObject("dimming"));
		}

		// color
		if (storedStateObject.has("color") && !storedStateObject.isNull("color")) {
			restoreObject.put("color", storedStateObject.getJSONObject("color"));
		}

		// color_temperature
		if (storedStateObject.has("color_temperature") && !storedStateObject.isNull("color_temperature")) {
			restoreObject.put("color_temperature", storedStateObject.getJSONObject("color_temperature"));
		}

		// effects
		if (storedStateObject.has("effects") && !storedStateObject.isNull("effects")) {
			// Only the "effect" member is forwarded: a stored {"effect":X,"other":Y} becomes
			// {"effect":X} in the body.
			JSONObject storedEffects = storedStateObject.getJSONObject("effects");
			if (storedEffects.has("effect") && !storedEffects.isNull("effect")) {
				JSONObject effects = new JSONObject();
				effects.put("effect", storedEffects.get("effect"));
				restoreObject.put("effects", effects);
			}
		}

		// effects_v2
		if (storedStateObject.has("effects_v2") && !storedStateObject.isNull("effects_v2")) {
			// Reads effects_v2.action.effect, the exact shape the store action writes after moving
			// the value out of the light's status object.
			JSONObject storedEffectsV2 = storedStateObject.getJSONObject("effects_v2");
			if (storedEffectsV2.has("action") && !storedEffectsV2.isNull("action")) {
				JSONObject storedAction = storedEffectsV2.getJSONObject("action");
				if (storedAction.has("effect") && !storedAction.isNull("effect")) {
					JSONObject effectsV2 = new JSONObject();
					JSONObject action = new JSONObject();
					action.put("effect", storedAction.get("effect"));
					effectsV2.put("action", action);
					// Added only when all three levels exist and are non-null; otherwise the body
					// carries no effects_v2 and that part of the light is left as it is.
					restoreObject.put("effects_v2", effectsV2);
				}
			}
		}

		// Transition time in milliseconds
		JSONObject dynamics = new JSONObject();
		dynamics.put("duration", userTransitionValue);
		restoreObject.put("dynamics", dynamics);

        // Look up the stored source to get its API v2 ID
		HueSource src = PhilipsHueApi.getSourceFromId(currentSource);
		if (src == null) {
			Logger.get().logError(	"Philips Hue",
									"Cannot restore state from Value. The selected source could not be found.");
			return;
		}

		// Do the actual request
		PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/light/" + src.getIdv2(), restoreObject.toString());
	}

	/**
	 * This method is used to show the minimalist layout for each action in
	 * the mainscreen.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// Our container which helps us to keep code short and streamline the way all
		// sub modules are plugged together.
		InlineActionContainer container = new InlineActionContainer(this);

		// Next we have the labels which explains what you will do here
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueRestoreStateFromValueAction.prefix"), true);

		// Prepare the list of bridges
		ArrayList<String> bridges = new ArrayList<>();
		// The IP list is built from the bridges known when the layout is built; bridges found
		// later appear only after a rebuild.
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridges.add(bridge.getIp());
		}

		// Get the current bridge
		String currentBridge = (String) this.getData(KEY_BRIDGE);
		// The first bridge is only preselected in the combo, not written to KEY_BRIDGE; doAction
		// and reloadSources reach a bridge through their own getFirstBridge fallback.
		if ((currentBridge == null || currentBridge.isBlank()) && bridges.size() > 0) {
			currentBridge = bridges.get(0);
		}

		// This is the ComboBox to select the bridge
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, newValue -> {
			// The data is updated before reloadSources because reloadSources reads KEY_BRIDGE back
			// from the data, not from the combo.
			updateData(KEY_BRIDGE, (String) newValue);
			reloadSources();
		});

		// Get the stored source type
		int sourceType = (int) this.getData(KEY_SOURCE_TYPE);

		// This is the type of source ComboBox
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(sourceType, PhilipsHueApi.sourceTypes),
				PhilipsHueApi.sourceTypes, newValue -> {
					// Stores the integer key of the chosen pair, which reloadSources then switches
					// on.
					updateData(KEY_SOURCE_TYPE, ((IntStringPair) newValue).getKey());
					reloadSources();
				});

		// Get the current source
		String currentSourceId = (String) this.getData(KEY_SOURCE_ID);
		// Resolved from the saved id so the combo can preselect the stored source before
		// reloadSources fills its items.
		HueSource currentSource = PhilipsHueApi.getSourceFromId(currentSourceId);

		// This is the ComboBox to select the source
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource, currentSources, newValue -> {
			HueSource selectedSource = (HueSource) newValue;
			// Null selections are ignored, so the saved name and id stay unless a real source is
			// chosen.
			if (selectedSource != null) {
				// Save the new selected source
				updateData(KEY_SOURCE, selectedSource.name);
				updateData(KEY_SOURCE_ID, selectedSource.id);
			}
		});

		// The prefix to the state Value selector
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueRestoreStateFromValueAction.prefex_to_state"), true);

		// Create the select value button
		Value state1 = null;

		// This is the DropDownMultiLevel menu to select the state Value (the light
		// state)
		try {
			// Get the stored value
			state1 = Value.fromJsonString(((String) this.getData("kS1")));
		} catch (Exception ex) {
		}
		// Falls back to an empty label when no Value is stored or its JSON cannot be parsed; the
		// parse exception above is swallowed so the editor still builds.
		String name = "";
		if (state1 != null) {
			name = state1.getPrettyName();
		}

		// this is the DropDown which show the Value to apply
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, (view) -> {
			showStateMenu();
		});

		// Prefix to the transition time box
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Hue.action_label.transition_time"));
		// Insert a text box to input the transition time
		container.addText(InlineActionContainer.SECTION_END, (String) this.getData(KEY_TRANSITION_TIME), (newValue) -> {
			// Saved as raw text, so it may contain state placeholders that doAction replaces at
			// run time.
			this.updateData(KEY_TRANSITION_TIME, newValue);
		});

		// Reload the sources later on the FX thread
		Platform.runLater(() -> {
			// Deferred to a later FX pulse, so the source list is filled after the container has
			// been returned; by then sourcesCombobox has been assigned.
			reloadSources();
		});

		// Finally return it to the main screen
		return container;
	}

	/**
	 * Refills the source combo for the saved bridge and source type; it leaves the current items
	 * untouched when no bridge can be found.
	 */
	private void reloadSources() {

		// Get the current bridge
		String currentBridge = (String) this.getData(KEY_BRIDGE);
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);

		// Use first bridge if none detected
		if (savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}

		if (savedBridge == null) {
			return;
		}

		// Clear the current sources
		sourcesCombobox.getItems().clear();

		// Get the source type number
		int sourceType = (int) this.getData(KEY_SOURCE_TYPE);

		// Prepare to add specified type of source
		switch (sourceType) {
		// Each case is associated with a source type Id as displayed in the available
		// source types ComboBox
		case HueSource.SOURCE_TYPE_LIGHT: // Lights
			// Get the list of lights and prepare to show them to ComboBox
			for (HueSource light : savedBridge.getLights()) {
				sourcesCombobox.getItems().add(light);
			}

			break;
		// Each case fills the list from the matching bridge collection; the numbers match the keys
		// offered in the source-type combo.
		case HueSource.SOURCE_TYPE_ROOM: // Rooms

			// Get the list of rooms and prepare to show them to ComboBox
			for (HueSource room : savedBridge.getRooms()) {
				sourcesCombobox.getItems().add(room);
			}

			break;
		case HueSource.SOURCE_TYPE_ZONE: // Zones

			// Get the list of zones and prepare to show them to ComboBox
			for (HueSource zone : savedBridge.getZones()) {
				sourcesCombobox.getItems().add(zone);
			}

			break;

		// Unknown source types leave the list empty, because the items were already cleared above.
		default:
			break;
		}
	}

	/**
	 * Checks if this action references the provided Value.
	 * It will return false if it doesn't use it,
	 * else true.
	 * 
	 * @param value which Value needs to be checked against this action.
	 * @return true if action uses it, otherwise false.
	 */
	public boolean hasReferenceToValueId(Value value) {

		// The comparison ignores case, so "ABC" and "abc" count as the same Value.
		Value state1 = null;

		// Get the associated Value instance
		try {
			String stateString = (String) this.getData("kS1");
			if (stateString == null || stateString.isBlank()) {
				// An empty reference means no Value is linked, so it never matches.
				return false;
			}
			// Get the raw value string and transform it into a Value instance
			state1 = Value.fromJsonString(stateString);

			// Check if the referenced Value is the same Value as the provided one
			if (!state1.getId().equalsIgnoreCase(value.getId())) {
				return false;
			}
		} catch (Exception ex) {
			// Leads to assume all is missing
			return true;
		}
		return true;
	}

	// This shows the DropDown list of the value you want to change the content of
	private void showStateMenu() {

		// Colors of the selector, taken from the action's color index
		String colorLight = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(((int) this.getInfo("kColorIndex"))));
		// Both colors come from the action's color index (12 by default), so the picker matches
		// the action's theme.
		String colorDark = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(((int) this.getInfo("kColorIndex"))));

		// Open the Value select menu stage
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

			// The stage returns you the Value instance. Store its json string
			updateData("kS1", value.getStateObject().getJson().toString());

			// The prettyname of the Value type string
			String prettyName = value.getStateObject().getPrettyName();
			// Only the label changes here; the reference itself was already saved under "kS1" on
			// the line above.
			stateControl.setText(prettyName);

			// Since the Value is update, re-check the error status of the module.
			reEvaluateErrorLabel(errorLabel);

		});
		// Places the 400 by 400 picker next to the selector control, and owning it by the main
		// stage ties the window to that stage.
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	// Integrity check methods

	public Value getValue() {
		// Returns null for any parse failure, including a reference that was never set, so callers
		// must check for null.
		try {
			// Get the stored value
			return Value.fromJsonString(((String) this.getData("kS1")));
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * The Value's JSON replaces the stored reference completely; a null argument throws
	 * NullPointerException.
	 */
	public void setValue(Value val) {

		// Link the new Value instance to the action
		this.updateData("kS1", val.getJson().toString());

	}

	// Integrity check. This will try to synchronise the action state Value to Value
	// Manager if found
	public void fixIntegrityValue() {

		// Get the associated value
		Value v = getValue();
		if (v != null) {

			// The Value exists, check if its ID also exists in the manager
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if (valInMem != null) {

				// The same ID exists in the manager, use the data from the manager as the
				// Value stored in this action may be outdated
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}

}
