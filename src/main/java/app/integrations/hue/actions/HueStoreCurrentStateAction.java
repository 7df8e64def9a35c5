/*
 * Captures the current state of a chosen Hue light into a Value so the restore action can replay
 * it later. doAction GETs the light's v2 resource and takes the first element of "data". It keeps
 * on, dimming, color, color_temperature (only with a mirek) and the active effects, and writes the
 * JSON text into the run's local states or the global state manager, depending on the Value id.
 * getActionLayout builds the editor and creates the source combo that reloadSources refills with
 * lights. The target Value is picked in showStateMenu and kept as JSON under "kS1".
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.integrations.hue.HueResult;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * Settings live in BaseAction data under string keys; "kS1" holds the whole serialized target
 * Value.
 */
public class HueStoreCurrentStateAction extends BaseAction {

	private static final long serialVersionUID = 1496522265572273250L;

	// This string is what identifies each separate action type when saved as JSON.
	public static final String TYPE = "HUE_STORE_CURRENT_STATE_ACTION";

	// This allows the action to appear in the Installed Actions list allowing it
	// to show up in all section that are included in this Hashset
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	// This static initializer allows this action to show in the menu of Install
	// Actions of the selected section
	static {
		// Integer section ids in a HashSet, so order and duplicates do not affect where the action
		// is offered.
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
	private static final String KEY_SOURCE_TYPE = "kST";
	/**
	 * Holds only the source's display name; doAction looks the source up by KEY_SOURCE_ID.
	 */
	private static final String KEY_SOURCE = "kSOn";
	private static final String KEY_SOURCE_ID = "kSOi";

	// This is a list of available sources on the selected bridge
	private ArrayList<HueSource> currentSources = new ArrayList<HueSource>();
	/**
	 * Null until getActionLayout assigns it; reloadSources needs it, so the layout must be built
	 * first.
	 */
	private ComboBox<HueSource> sourcesCombobox = null;
	private DropDownMultiLevel stateControl = null;

	// The method that initializes this action with its default info
	public HueStoreCurrentStateAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Hue.menu_item.store_current_state"));
		setInfo("kMN", Messages.getString("Hue.menu_item.store_current_state"));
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
		setInfo("link_ref", "hue-store-current-light-state");
	}

	@Override
	public void doAction(LocalStates localStates) {

		Value state1 = null;

		// Get the value
		try {
			// First get the Value instance the state will be stored in
			state1 = Value.fromJsonString(((String) this.getData("kS1")));
		} catch (Exception ex) {
			// Any exception while parsing the target Value ends the action before the bridge is
			// contacted.
			Logger.get().logError(  "Actions", 
									"Could not run the Store Hue Light Source state action, Value is undefined");
			return;
		}

		// Ensure or create the local states
		if (localStates == null) {
			// Without a run context a fresh LocalStates is used, so a local id written here is not
			// visible outside this call.
			localStates = new LocalStates();
		}

		// Get the selected bridge
		String currentBridge = (String) this.getData(KEY_BRIDGE);
		// Same fallback as the restore action: the saved IP first, then the first known bridge.
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		if (bridge == null) {
			bridge = (PhilipsHueApi.getFirstBridge());
		}

		if (bridge == null) {
			Logger.get().logError(	"Philips Hue",
								 	"Cannot get source information to store in Value. Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}

		// Get the stored source
		String currentSource = (String) this.getData(KEY_SOURCE_ID);
		// Only the id is checked; the request path always uses the light resource.
		if (currentSource == null || currentSource.isBlank()) {
			Logger.get().logError(	"Philips Hue",
									"Cannot get source information to store in Value. No source was selected.");
			return;
		}

		// Prepare the JSON object to be stored
		JSONObject snapshot = new JSONObject();
		String result = "";

		// Prepare the Hue source
		HueSource src = PhilipsHueApi.getSourceFromId(currentSource);
		if (src == null) {
			Logger.get().logError(	"Philips Hue",
									"Cannot get source information to store in Value. The selected source could not be found.");
			return;
		}

		// Do the API request toward Philips Hue. This will return the entire state of the light
		HueResult infoResult = PhilipsHueApiV2.doHttpCall("GET", bridge, "/clip/v2/resource/light/" + src.getIdv2(), null);
		
		// Errors are only logged here; whether the action goes on is decided by the response check
		// below.
		infoResult.logIfError();
		JSONObject response = infoResult.getResultAsJson();
		// A null response, a missing "data" key or an empty array all end the action, so the
		// target Value keeps its previous content.
		if (response == null || !response.has("data") || response.getJSONArray("data").length() == 0) {
			Logger.get().logError(	"Philips Hue",
									"Unexpected response from Hue, can't store the current state of the light.");
			return;
		}

		// Get the object
		JSONObject fullState = response.getJSONArray("data").getJSONObject(0);

		// Only keep the fields needed to restore the light later

		// On
		if (fullState.has("on") && !fullState.isNull("on")) {
			// Fields are copied only when present and non-null, so a light without color support
			// simply yields a snapshot without "color".
			snapshot.put("on", fullState.getJSONObject("on"));
		}

		// dimming
		if (fullState.has("dimming") && !fullState.isNull("dimming")) {
			snapshot.put("dimming", fullState.getJSONObject("dimming"));
		}

		// color
		if (fullState.has("color") && !fullState.isNull("color")) {
			snapshot.put("color", fullState.getJSONObject("color"));
		}

		// color_temperature
		if (fullState.has("color_temperature") && !fullState.isNull("color_temperature")) {
			JSONObject ct = fullState.getJSONObject("color_temperature");
			// The temperature object is kept only when its mirek is set, so the snapshot never
			// holds a color_temperature without a mirek.
			if (ct.has("mirek") && !ct.isNull("mirek")) {
				snapshot.put("color_temperature", ct);
			}
		}

		// effects
		if (fullState.has("effects") && !fullState.isNull("effects")) {
			// Only "effect" is kept: {"effect":X,"other":Y} is stored as {"effect":X}.
			JSONObject effects = fullState.getJSONObject("effects");
			if (effects.has("effect") && !effects.isNull("effect")) {
				JSONObject storedEffects = new JSONObject();
				storedEffects.put("effect", effects.get("effect"));
				snapshot.put("effects", storedEffects);
			}
		}

		// effects_v2
		if (fullState.has("effects_v2") && !fullState.isNull("effects_v2")) {
			JSONObject effectsV2 = fullState.getJSONObject("effects_v2");
			// The active effect is read from status.effect but stored as action.effect, e.g.
			// status {"effect":X} becomes {"action":{"effect":X}}, which is the shape the restore
			// action copies into its PUT body.
			if (effectsV2.has("status") && !effectsV2.isNull("status")) {
				JSONObject status = effectsV2.getJSONObject("status");
				if (status.has("effect") && !status.isNull("effect")) {
					JSONObject storedEffectsV2 = new JSONObject();
					JSONObject action = new JSONObject();
					action.put("effect", status.get("effect"));
					storedEffectsV2.put("action", action);
					snapshot.put("effects_v2", storedEffectsV2);
				}
			}
		}

		result = snapshot.toString();
		if (result == null || result.isBlank()) {
			Logger.get().logError(	"Philips Hue",
							 		"Cannot get source information to store in Value. Failed to retrieve the state from Hue.");
			return;
		}


		// Logs the full snapshot text on every run.
		Logger.get().log("Actions", "Result: " + result);

		// Store the state in the value we want to update
		if (state1.getId().contains("$local{")) {
			// Ids containing "$local{" go to this run's local states and all others to the global
			// state manager; the restore action reads back through the same test.
			localStates.set(state1.getId(), result);
		} else {
			StateAwarenessManager.getInstance().updateState(state1.getId(), result);
		}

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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueStoreCurrentStateAction.prefix"), true);

		// Prepare the list of bridges
		ArrayList<String> bridges = new ArrayList<>();
		// The IP list reflects only the bridges known when the layout is built.
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridges.add(bridge.getIp());
		}

		// Get the current bridge
		String currentBridge = (String) this.getData(KEY_BRIDGE);
		// The first bridge is only shown, not saved; doAction reaches a bridge through its own
		// getFirstBridge fallback.
		if ((currentBridge == null || currentBridge.isBlank()) && bridges.size() > 0) {
			currentBridge = bridges.get(0);
		}

		// This is the ComboBox to select the bridge
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, newValue -> {
			// The data is written before reloadSources, which reads KEY_BRIDGE back from the data.
			updateData(KEY_BRIDGE, (String) newValue);
			reloadSources();
		});

		// Get the current source
		String currentSourceId = (String) this.getData(KEY_SOURCE_ID);
		// Resolved from the saved id so the combo can preselect it before reloadSources fills the
		// list.
		HueSource currentSource = PhilipsHueApi.getSourceFromId(currentSourceId);

		// This is the ComboBox to select the source
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource, currentSources, newValue -> {
			HueSource selectedSource = (HueSource) newValue;
			// Null selections are ignored, so the saved source survives anything that clears the
			// selection.
			if (selectedSource != null) {
				// Save the new selected source
				updateData(KEY_SOURCE, selectedSource.name);
				updateData(KEY_SOURCE_ID, selectedSource.id);
			}
		});

		// The prefix to the state Value selector
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicUrlToStateAction.prefex_to_state"), true);

		// Create the select value button
		Value state1 = null;

		// This is the DropDownMultiLevel menu to select the state Value (the light
		// state)
		try {
			// Get the stored value
			state1 = Value.fromJsonString(((String) this.getData("kS1")));
		} catch (Exception ex) {
		}
		// Empty label when no Value is stored or its JSON fails to parse; the exception is
		// swallowed so the editor still builds.
		String name = "";
		if (state1 != null) {
			name = state1.getPrettyName();
		}

		// this is the DropDown which show the Value to store the state in
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_START, name, (view) -> {
			showStateMenu();
		});

		// Reload the sources later on the FX thread
		Platform.runLater(() -> {
			// Runs on a later FX pulse, after the container has been returned and sourcesCombobox
			// is set.
			reloadSources();
		});

		// Finally return it to the main screen
		return container;
	}

	/**
	 * Always lists the lights of the saved or first bridge; if no bridge is found, the current
	 * items are left as they are.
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

		// Get the Lights and prepare to show them to ComboBox
		for (HueSource light : savedBridge.getLights()) {
			// Items are appended after the clear above, so repeated reloads do not add duplicates.
			sourcesCombobox.getItems().add(light);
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

		// The id comparison ignores case, matching the restore action's check.
		Value state1 = null;

		// Get the associated Value instance
		try {
			String stateString = (String) this.getData("kS1");
			if (stateString == null || stateString.isBlank()) {
				// An empty reference links no Value and never matches.
				return false;
			}
			// Get the raw value string and transform it into a Value instance
			state1 = Value.fromJsonString(stateString);

			// Check if the referenced Value is the same Value as the provided one
			if (!state1.getId().equalsIgnoreCase(value.getId())) {
				// Only the ids are compared; the name and type of the Value play no part.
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
		// Both picker colors derive from the action's color index, 12 by default.
		String colorDark = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(((int) this.getInfo("kColorIndex"))));

		// Open the Value select menu stage
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

			// The stage returns you the Value instance. Store its json string
			updateData("kS1", value.getStateObject().getJson().toString());

			// The prettyname of the Value type string
			String prettyName = value.getStateObject().getPrettyName();
			// Updates only the label; the reference was saved under "kS1" just before.
			stateControl.setText(prettyName);

			// Since the Value is update, re-check the error status of the module.
			reEvaluateErrorLabel(errorLabel);

		});
		// Positions the 400 by 400 picker beside the selector control and ties it to the main
		// stage as owner.
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	// Integrity check methods

	public Value getValue() {
		// Any parse failure, including an unset reference, yields null, so callers must check the
		// result.
		try {
			// Get the stored value
			return Value.fromJsonString(((String) this.getData("kS1")));
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Overwrites the stored reference with the Value's JSON; a null argument throws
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
