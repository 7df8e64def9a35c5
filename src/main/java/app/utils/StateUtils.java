/*
 * Replays a button's stored list of events and actions against the states the application
 * currently holds, and starts flow threads for the actions whose governing event matches. It also
 * evaluates If actions and pushes a formatted button title to connected devices. The list is read
 * as blocks: each event opens a block, and the non-event actions that follow belong to it until
 * the next event. An event's check sets a single flag that gates recording of its actions, and it
 * may add values to a LocalStates object that travels with the recorded actions into an
 * ExecuteFlowThread. Current values come from the StateStore and StateAwarenessManager singletons
 * and from the Hue APIs.
 */
package app.utils;

import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.categories.media.events.OnWindowsDefaultAudioSourceMuteEvent;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.ChangePageBackgroundAction;
import app.categories.visuals.PluginVisualsChangeAction;
import app.categories.visuals.SetIconWithUrlAction;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.frames.Messages;
import app.integrations.hue.HueBaseObject;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueStates;
import app.integrations.hue.events.HueLightBrightnessChangedEvent;
import app.integrations.hue.events.HueLightColorChangeEvent;
import app.integrations.hue.events.HueLightOnOffEvent;
import app.integrations.hue.events.HueSensorLightLevelEvent;
import app.integrations.hue.events.HueSensorTemperatureEvent;
import app.integrations.obs.v2.events.OnOBSPreviewSceneChangedEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerLockedChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolHardnessChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;
import app.integrations.slobs.v2.events.OnSlobsSceneCollectionSelected;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestOnOffEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestVideoEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestWidgetShowHideEvent;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.sdk.PluginEvent;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * Stateless helper with only static methods, so callers never create an instance and the methods
 * share no fields.
 */
public class StateUtils {
	
	/**
	 * Walks touchObject's events in list order and returns before the started flows finish,
	 * because each flow runs on its own thread. Example list [E1, A1, A2, E2, A3] where E1 matches
	 * and E2 does not: A1 and A2 are recorded, E2 starts a flow with them, and A3 is never
	 * recorded. If no event matches, no thread is started.
	 */
	public static void redoVisualStateChanges(TouchObject touchObject, TemplatePage page, GridLocation gridIndex, MobileConnection mobileConnection) {
		// Set by the current block's event check and read for every following non-event entry, so
		// one event's result gates all the actions up to the next event.
		boolean runActions = false;
		// Becomes true only once an action has actually been recorded, which lets the flushes
		// below skip blocks that recorded nothing.
		boolean isRecordingFlow = false;
		ArrayList<BaseAction> recordedActions = new ArrayList<>();
		// The same list of visual-change action classes is handed to every ExecuteFlowThread
		// started here, together with the recorded actions.
		ArrayList<Class<?>> supportedClasses = new ArrayList<>();
		supportedClasses.add(ChangeButtonVisualsAction.class);
		supportedClasses.add(PluginVisualsChangeAction.class);
		supportedClasses.add(ChangeGraphicsUpgradeSettingsAction.class);
		supportedClasses.add(ChangeGuPageSettingsAction.class);
		supportedClasses.add(SetIconWithUrlAction.class);
		supportedClasses.add(ChangePageBackgroundAction.class);
		
		// Collects the values that event checks add, such as Hue colour or brightness, and is
		// given to the flow that runs the block's actions.
		LocalStates ls = new LocalStates();
		
		for(BaseAction testEvent : touchObject.getEvents()) {
			if(testEvent.isEvent()) {
				// Cleared at every event, so a disabled event, or an event of a type none of the
				// checks below handle, leaves its whole block unrecorded.
				runActions = false;
				
				// a new event ends the previous block: run the actions collected for it
				if(isRecordingFlow) {
					ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, supportedClasses, page.getTitle(), gridIndex.copy(), touchObject.isInitialBooleanState(), ls, mobileConnection, page.getPath());
					flow.start();
					
					
					// A fresh list is needed because the started thread keeps a reference to the
					// old one. Appending to that list would change a flow that is already running.
					recordedActions = new ArrayList<>();
					isRecordingFlow = false;
					
					// ls is replaced only after a flow was started. Values added by an event whose
					// block recorded nothing therefore stay in ls and are handed to the next flow.
					ls = new LocalStates();
				}
			}
			
			// Matches only when the light id is non-blank and known and the light reports a
			// non-blank colour hex. The hex is stored as a local state before the block's actions run.
			if(testEvent instanceof HueLightColorChangeEvent && testEvent.isEnabled()) {
				runActions = false;
				String hueSourceId = ((HueLightColorChangeEvent) testEvent).getSourceId();
				if(hueSourceId != null && !hueSourceId.isBlank() && PhilipsHueApi.getSourceFromId(hueSourceId) != null) {
					String currentColorHex = PhilipsHueApi.getSourceFromId(hueSourceId).getColorHex();
					if(currentColorHex != null && !currentColorHex.isBlank()) {
						ls.add(PhilipsHueStates.LOCAL_STATE_COLOR_EVENT_NEW_COLOR_HEX.code, currentColorHex);
						runActions = true;
					}
				}
			}
			
			if(testEvent instanceof HueLightOnOffEvent && testEvent.isEnabled()) {
				runActions = false;
				// The event object decides on its own. No local state is added for on/off changes.
				runActions = ((HueLightOnOffEvent) testEvent).shouldTrigger();
			}
			
			if(testEvent instanceof HueLightBrightnessChangedEvent && testEvent.isEnabled()) {
				runActions = false;
				String hueSourceId = ((HueLightBrightnessChangedEvent) testEvent).getSourceId();
				if(hueSourceId != null && !hueSourceId.isBlank() && PhilipsHueApi.getSourceFromId(hueSourceId) != null) {
					double brightness = PhilipsHueApi.getSourceFromId(hueSourceId).getBrightness();
					// Stores the brightness twice, raw and rounded. For example, 54.6 is stored as
					// "54.6" and as "55", because Math.round returns a long that prints without
					// decimals. Any known source id then triggers, whatever the level.
					ls.add(PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS.code, "" + brightness);
					ls.add(PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS_ROUNDED.code, "" + Math.round(brightness));
					
					runActions = true;
				}
			}
			
			if(testEvent instanceof HueSensorLightLevelEvent && testEvent.isEnabled()) {
				runActions = false;
				HueSensorLightLevelEvent listener = (HueSensorLightLevelEvent) testEvent;
				String hueSourceId = listener.getSourceId();
				if(hueSourceId != null && !hueSourceId.isBlank()) {
					// Sensors are read through the V2 API. An unknown id returns null here and
					// leaves the block unrecorded.
					HueBaseObject sensor = PhilipsHueApiV2.getSensor(hueSourceId);
					if(sensor != null) {
						int ll = sensor.getCurrentLightLevel();
						
						ls.add(PhilipsHueStates.LOCAL_STATE_SENSOR_LIGHTLEVEL_EVENT.code, "" + ll);
						// The reading is stored in ls before shouldTrigger is called, so the
						// listener receives both the raw value and the local states that already
						// hold it.
						runActions = listener.shouldTrigger(ll, ls);
					}
				}
			}
			
			if(testEvent instanceof HueSensorTemperatureEvent && testEvent.isEnabled()) {
				runActions = false;
				HueSensorTemperatureEvent listener = (HueSensorTemperatureEvent) testEvent;
				String hueSourceId = listener.getSourceId();
				if(hueSourceId != null && !hueSourceId.isBlank()) {
					HueBaseObject sensor = PhilipsHueApiV2.getSensor(hueSourceId);
					if(sensor != null) {
						double temp = sensor.getCurrentTemp();
						
						// Stored under the temperature key, then shouldTrigger gets the same value
						// and ls, as in the light-level branch.
						ls.add(PhilipsHueStates.LOCAL_STATE_SENSOR_TEMPERATURE_EVENT.code, "" + temp);
						runActions = listener.shouldTrigger(temp, ls);
					}
				}
			}
			
			if(testEvent instanceof OnSlobsSceneSelected && testEvent.isEnabled()) {
				runActions = false;
				// Passing null for local states restricts the comparison to the global store.
				boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", ((OnSlobsSceneSelected)testEvent).getSceneName(), null);
				boolean isNotEqual = ((OnSlobsSceneSelected)testEvent).isDoesNotEqual();
				
				// The expression is an exclusive or, equivalent to currentState != isNotEqual. For
				// example, if the scene name matches (true) and doesNotEqual is false, the result
				// is true. If the scene matches and doesNotEqual is true, the result is false.
				runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
				
			}
			
			if(testEvent instanceof OnSlobsSceneCollectionSelected && testEvent.isEnabled()) {
				runActions = false;
				// Compares against the selected collection's name, not the collection object.
				boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED", ((OnSlobsSceneCollectionSelected)testEvent).getSceneCollection().getName(), null);
				boolean isNotEqual = ((OnSlobsSceneCollectionSelected)testEvent).isDoesNotEqual();
				
				runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
				
			}
			
			if(testEvent instanceof XSplitOnSceneChangeEvent && testEvent.isEnabled()) {
				runActions = false;
				// Same exclusive-or rule as the Streamlabs scene check, applied to the XSplit
				// scene state.
				boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED", ((XSplitOnSceneChangeEvent)testEvent).getSceneName(), null);
				boolean isNotEqual = ((XSplitOnSceneChangeEvent)testEvent).isDoesNotEqual();
				
				runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
				
			}
			
			if(testEvent instanceof OnOBSPreviewSceneChangedEvent && testEvent.isEnabled()) {
				runActions = false;
				boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED", ((OnOBSPreviewSceneChangedEvent)testEvent).getScene(), null);
				// This event stores its mode as a number: compare state 2 means "not equal", and
				// any other value means "equal".
				boolean isNotEqual = ((OnOBSPreviewSceneChangedEvent)testEvent).getCompareState() == 2;
				
				runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
			
			}
			
			if(testEvent instanceof OnStateChangeEvent && testEvent.isEnabled()) {
				runActions = false;
				String id = ((OnStateChangeEvent)testEvent).getStateId();
				boolean isNotEqual = ((OnStateChangeEvent)testEvent).isDoesNotEqual();
				
				// Only these four state ids are recognised, compared without regard to case. Any
				// other id leaves runActions false. Each branch uses the same exclusive-or rule
				// with the event's doesNotEqual flag.
				if(id.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
					boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_RECORDING_STATE", ((OnStateChangeEvent)testEvent).getStateValue(), null);

					
					runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
					
				}else if(id.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
					boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_STREAMING_STATE", ((OnStateChangeEvent)testEvent).getStateValue(), null);

					
					runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
					
				}else if(id.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
					boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_SCENE_CHANGED", ((OnStateChangeEvent)testEvent).getStateValue(), null);

					
					runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
					
				}else if(id.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
					boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED", ((OnStateChangeEvent)testEvent).getStateValue(), null);

					
					runActions = (isNotEqual && !currentState) || (!isNotEqual && currentState);
					
				}		
			}
			
			if(testEvent instanceof OnObsSourceVisibilityEvent && testEvent.isEnabled()) {
				runActions = false;
				OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent)testEvent;	
				// The state id is the fixed prefix followed directly by the source name, with no
				// separator. The stored value must be exactly "visible" or "invisible" (matched
				// through checkStringState) for the event's chosen visibility.
				String constructedId = "STATE_ID_OBS_PREFIX" + action.getSourceName();
				
				runActions = StateStore.getInstance().checkStringState(constructedId, (action.isVisible() ? "visible" : "invisible"), null);
				
			}
			
			if(testEvent instanceof OnObsSourceMutedEvent && testEvent.isEnabled()) {
				runActions = false;
				OnObsSourceMutedEvent action = (OnObsSourceMutedEvent)testEvent;
				
				// The muted-state id is the States prefix plus the source name. A source with no
				// registered state leaves the block unrecorded.
				String constructedId = States.STATE_OBS_SOURCE_MUTED.id + ((OnObsSourceMutedEvent)testEvent).getSourceName();
				
				
				if(constructedId != null && StateAwarenessManager.getInstance().getStateById(constructedId) != null) {
					String state = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
					
					// Any stored value other than the muted or unmuted constants keeps runActions
					// false, whatever the event asks for.
					if(state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) 
						runActions = true;
					else if(state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted())
						runActions = true;
					else
						runActions = false;
				}
				
			}
			
			if(testEvent instanceof OnButtonChangeEvent && testEvent.isEnabled()) {
				runActions = false;
				OnButtonChangeEvent action = (OnButtonChangeEvent)testEvent;	
				// Compares this button's own toggle state, looked up by page path and grid
				// position with the initial state as fallback, against the value the event
				// expects.
				runActions = StateStore.getInstance().checkBoolState(page.getPath(), gridIndex, touchObject.isInitialBooleanState()) == action.isValueSet();
			}
			
			if(testEvent instanceof StreamElementsOnAlertMuteEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.alerts-mute");
				
				if(currentStateObject != null) {
					StreamElementsOnAlertMuteEvent action = (StreamElementsOnAlertMuteEvent) testEvent;
					// The option "kO" must hold an Integer because the cast unboxes it. Option 1
					// pairs with a stored "on" (any case) and option 2 with any other value.
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					// For example, kO = 1 and a stored "ON" give 1 == 1, so the alert-mute block
					// runs. A stored "off" maps to 2 and does not match.
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 1 : 2);
					
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof StreamElementsOnMediaRequestOnOffEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request");
				
				if(currentStateObject != null) {
					StreamElementsOnMediaRequestOnOffEvent action = (StreamElementsOnMediaRequestOnOffEvent) testEvent;
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 1 : 2);
					
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof StreamElementsOnAlertPauseEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.alerts-pause");
				
				if(currentStateObject != null) {
					StreamElementsOnAlertPauseEvent action = (StreamElementsOnAlertPauseEvent) testEvent;
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 1 : 2);
					
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof StreamElementsOnMediaRequestMuteEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-mute");
				
				if(currentStateObject != null) {
					StreamElementsOnMediaRequestMuteEvent action = (StreamElementsOnMediaRequestMuteEvent) testEvent;
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 1 : 2);
					
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof StreamElementsOnMediaRequestWidgetShowHideEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-show-on-stream");
				
				if(currentStateObject != null) {
					StreamElementsOnMediaRequestWidgetShowHideEvent action = (StreamElementsOnMediaRequestWidgetShowHideEvent) testEvent;
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					// Here the mapping is reversed: "on" maps to 2 and anything else maps to 1. So
					// kO = 1 matches when the media-request widget is not shown on stream.
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 2 : 1);
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof StreamElementsOnMediaRequestVideoEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-video");
				
				if(currentStateObject != null) {
					StreamElementsOnMediaRequestVideoEvent action = (StreamElementsOnMediaRequestVideoEvent) testEvent;
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					// Reversed as for the widget show/hide event: a stored "on" requires kO = 2.
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 2 : 1);
					
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof StreamElementsOnMediaRequestPauseEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-play-pause");
				
				if(currentStateObject != null) {
					StreamElementsOnMediaRequestPauseEvent action = (StreamElementsOnMediaRequestPauseEvent) testEvent;
					int userDefinedState = (int) action.getData("kO");
					String currentState = (String)currentStateObject.get();
					// Back to the usual mapping, where "on" pairs with option 1.
					int currentStateInt = ((currentState.equalsIgnoreCase("on")) ? 1 : 2);
					
					runActions = userDefinedState == currentStateInt;
				}
			}
			
			if(testEvent instanceof PhotoShopOnToolChangedEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("ps_current_tool");
				
				if(currentStateObject != null) {
					PhotoShopOnToolChangedEvent action = (PhotoShopOnToolChangedEvent) testEvent;
					// "kC" chooses the comparison: 0 means the tool must equal "kT", and 1 means
					// it must differ (both ignore case). Any other value leaves runActions false.
					int compareType = (int) action.getData("kC");
					String toolId = (String) action.getData("kT");
					String currentState = (String) currentStateObject.get();
					
					if(compareType == 0) {						
						runActions = currentState.equalsIgnoreCase(toolId);
					}else if(compareType == 1) {						
						runActions = !currentState.equalsIgnoreCase(toolId);
					}
				}
			}
			
			if(testEvent instanceof OnWindowsDefaultAudioSourceMuteEvent && testEvent.isEnabled()) {
				runActions = false;

				
				OnWindowsDefaultAudioSourceMuteEvent eventObj = (OnWindowsDefaultAudioSourceMuteEvent) testEvent;
				String sourceType = (String) eventObj.getData("kST");
				String state = (String) eventObj.getData("kMS");
				
				// The source type is compared with the localized output label. Every other value,
				// including an input type, selects the input mute state.
				if(sourceType.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_output"))) {
					
					StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("(Windows Audio Current OUT Mute State)");
					
					if(currentStateObject != null) {
						String currentState = (String) currentStateObject.get();
						
						// Matches only when the stored mute text equals the event's "kMS" value,
						// ignoring case.
						runActions = currentState.equalsIgnoreCase(state);
					}
				} else {
					
					StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("(Windows Audio Current IN Mute State)");
					
					if(currentStateObject != null) {
						String currentState = (String) currentStateObject.get();
						
						runActions = currentState.equalsIgnoreCase(state);
					}
				}
				
				
				
			}
			
			if(testEvent instanceof OnWindowsAudioSourceMuteEvent && testEvent.isEnabled()) {
				runActions = false;

				
				OnWindowsAudioSourceMuteEvent eventObj = (OnWindowsAudioSourceMuteEvent) testEvent;
				String sourceType = (String) eventObj.getData("kST");
				String state = (String) eventObj.getData("kMS");
				String source = (String) eventObj.getData("kSrc");
				
				
				if(sourceType.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_output"))) {
					
	
					// Per-source ids are the fixed label, " - ", and the source name, so the name
					// in "kSrc" must match the registered name exactly.
					StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("(Windows Audio Source OUT isMuted) - " + source);
					
					if(currentStateObject != null) {
						String currentState = (String) currentStateObject.get();
						
						runActions = currentState.equalsIgnoreCase(state);
					}
				} else {					
					StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("(Windows Audio Source IN isMuted) - " + source);
					
					if(currentStateObject != null) {
						String currentState = (String) currentStateObject.get();
						
						runActions = currentState.equalsIgnoreCase(state);
					}
				}
				
				
				
			}
			
			if(testEvent instanceof PhotoshopOnCurrentToolRadiusChangeEvent && testEvent.isEnabled()) {
				runActions = false;
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("ps_brush_radius_value");
				
				
				
				if(currentStateObject != null) {
					PhotoshopOnCurrentToolRadiusChangeEvent action = (PhotoshopOnCurrentToolRadiusChangeEvent) testEvent;
					int compareType = (int) action.getData("kC");
					int radius = (int) action.getData("kT");
					String currentState = (String) currentStateObject.get();
					
					if(compareType == 0) {						
						// The integer radius is turned into text before comparing, so the match is
						// textual. For example, 12 matches a stored "12" but not "12.0".
						runActions = currentState.equalsIgnoreCase("" + radius);
					}else if(compareType == 1) {						
						runActions = !currentState.equalsIgnoreCase("" + radius);
					}
				}
			}
			
			if(testEvent instanceof PhotoshopOnCurrentToolHardnessChangeEvent && testEvent.isEnabled()) {
				runActions = false;
				
			
				
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("ps_brush_hardness_value");
				
				
				if(currentStateObject != null) {
					PhotoshopOnCurrentToolHardnessChangeEvent action = (PhotoshopOnCurrentToolHardnessChangeEvent) testEvent;
					int compareType = (int) action.getData("kC");
					int hardness = (int) action.getData("kT");
					String currentState = (String) currentStateObject.get();
					
					if(compareType == 0) {						
						// Textual match like the radius check: the stored hardness must print
						// exactly as the integer.
						runActions = currentState.equalsIgnoreCase("" + hardness);
					}else if(compareType == 1) {						
						runActions = !currentState.equalsIgnoreCase("" + hardness);
					}
				}
			}
			
			if(testEvent instanceof PhotoshopOnCurrentLayerVisibilityChangeEvent && testEvent.isEnabled()) {
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("ps_current_layer_visibility");
				
				
				if(currentStateObject != null) {
					PhotoshopOnCurrentLayerVisibilityChangeEvent action = (PhotoshopOnCurrentLayerVisibilityChangeEvent) testEvent;
					String selectedState = (String) action.getData("kC");
					String currentState = (String) currentStateObject.get();
					
					// Passes when the stored visibility text equals the option "kC", ignoring
					// case. Any other text leaves runActions as it was.
					runActions = currentState.equalsIgnoreCase(selectedState);
				}
			}
			
			if(testEvent instanceof PhotoshopOnCurrentLayerLockedChangeEvent && testEvent.isEnabled()) {
				StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("ps_current_layer_lockedstate");
				
				
				if(currentStateObject != null) {
					PhotoshopOnCurrentLayerLockedChangeEvent action = (PhotoshopOnCurrentLayerLockedChangeEvent) testEvent;
					String selectedState = (String) action.getData("kC");
					String currentState = (String) currentStateObject.get();
					
					// Same rule as layer visibility, applied to the locked state of the current
					// layer.
					runActions = currentState.equalsIgnoreCase(selectedState);
				}
			}
			
			if(testEvent instanceof OnStateAwarenessChangedEvent && testEvent.isEnabled()) {
				runActions = false;
				OnStateAwarenessChangedEvent action = (OnStateAwarenessChangedEvent)testEvent;
				
				
	            
	            // A null or blank state id leaves the block unrecorded. The stored value must be a
	            // String because of the cast below.
	            if(action.getStateId() != null && !action.getStateId().trim().isEmpty()) {
					StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById(action.getStateId());
					
					if(stateObject != null) {
						String state = (String) stateObject.get();
						
						
						// Only custom-state, plugin-state and Windows volume events use the
						// compare types. All other modes use plain case-insensitive equality.
						if(action.isCustomStateMode() || action.isPluginStateMode() || action.isWindowsAudioSourceVolumeChangeEvent()) {
							String newState = state;
							String valueString = action.getStateValue();
							
							int comparetype = action.getCompareType();
							
							// Compare types: 0 equal, 1 not equal, 2 greater than, 3 less than, 4
							// contains, 5 does not contain, 6 starts with, 7 ends with, 8 regex.
							// Types 4 to 8 are case-sensitive. Any number outside 0 to 8 leaves
							// runActions false.
							switch(comparetype) {
								case 0:			
									runActions = state.equalsIgnoreCase(action.getStateValue());
								break;
									
								case 1:			
									runActions = !state.equalsIgnoreCase(action.getStateValue());
								break;
									
								case 2:
									try {
										// Both values are parsed as doubles. For example, a user
										// value "50" and a state "72.5" give 72.5 > 50, which is
										// true. If either side fails to parse, the exception is
										// swallowed and runActions stays false.
										double userSetValue = Double.parseDouble(valueString);
										double eventValue = Double.parseDouble(newState);
										
										if(eventValue > userSetValue)
											runActions = true;
									}catch(NumberFormatException e) {
										
									}
								
								break;
								case 3:
									try {
										// Mirror of type 2. If either value is not a number,
										// runActions stays false instead of an error being raised.
										double userSetValue = Double.parseDouble(valueString);
										double eventValue = Double.parseDouble(newState);
										
										if(eventValue < userSetValue)
											runActions = true;
									}catch(NumberFormatException e) {
										
									}
								
								break;
								
								case 4:
									runActions = (state.contains(action.getStateValue()));
								
								break;
								
								case 5:
									runActions = !(state.contains(action.getStateValue()));
								
								break;
								
								case 6:
									runActions = (state.startsWith(action.getStateValue()));
								
								break;
								
								case 7:
									runActions = (state.endsWith(action.getStateValue()));
								
								break;
								
								case 8:
									// String.matches requires the whole state to match the
									// pattern, not just a part of it. A malformed pattern never
									// matches.
									try {
										runActions = (state.matches(action.getStateValue()));
									}catch(PatternSyntaxException e) {
										
									}
								
								break;
								
							}
							
							
						}else {
							runActions = state.equalsIgnoreCase(action.getStateValue());
						}
					}
				}
			}
			
			if(testEvent instanceof OnObsSourceFilterVisibilityEvent && testEvent.isEnabled()) {
				runActions = false;
				OnObsSourceFilterVisibilityEvent action = (OnObsSourceFilterVisibilityEvent)testEvent;
				
				
	            
				// The id is the filter-visibility prefix, the source name and the filter name
				// joined with no separator. The event's isSameAsState makes the final decision on
				// the stored value.
				String constructedId = States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + action.getSourceName() + action.getFilterName();
				
				
				if(StateAwarenessManager.getInstance().getStateById(constructedId) != null) {
				
					String value = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
					
					if(value != null)
						runActions = action.isSameAsState(constructedId, value);
				}
				
			}
			
			if(testEvent instanceof OnObsSceneFilterVisibilityEvent && testEvent.isEnabled()) {
				runActions = false;
				OnObsSceneFilterVisibilityEvent action = (OnObsSceneFilterVisibilityEvent)testEvent;
				
				
	            
				// Scene filters use the same prefix as source filters, with the scene name in
				// place of the source name.
				String constructedId = States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + action.getSceneName() + action.getFilterName();
				
				
				if(StateAwarenessManager.getInstance().getStateById(constructedId) != null) {
				
					String value = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
					
					if(value != null)
						runActions = action.isSameAsState(constructedId, value);
				}
				
			}
			
			if(testEvent instanceof PluginEvent && testEvent.isEnabled()) {
				runActions = false;
				// Plugin events are checked only when the session has the pro flag. Otherwise they
				// never match and their actions are skipped.
				if(MultiConnectionManager.get().hasProThisSession()) {
					PluginEvent action = (PluginEvent)testEvent;
					StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(action.getValueStateId());
					
					if(state != null) {
						
						String val = (String)state.get();
						
						if(action != null && action.getUserValue() != null) {
							// The user value is compared with the plugin's stored state without
							// regard to case. A missing state or user value leaves runActions
							// false.
							runActions = action.getUserValue().equalsIgnoreCase(val);
						}
						
					}
					
				}
				
			}
			
			
			
			
			
			
			
			// Only non-event entries are recorded. An event entry can set runActions but is never
			// itself added to a flow.
			if(runActions && !testEvent.isEvent()) {
				isRecordingFlow = true;
				recordedActions.add(testEvent);
			}
		}
		
		// run the actions collected after the last matching event
		if(isRecordingFlow) {
			// The final block has no following event to trigger a flush, so it is started here
			// with the ls its event filled.
			ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, supportedClasses, page.getTitle(), gridIndex.copy(), touchObject.isInitialBooleanState(), ls, mobileConnection, page.getPath());
			flow.start();
		}
	}
	
	/**
	 * Evaluates an If action: string states are compared with the action's string value,
	 * otherwise the button's boolean state is compared with the action's set value.
	 */
	public static boolean checkIfStatement(LogicIfAction action, GridLocation buttonIndex, String pageId, boolean initialState, LocalStates localStates) {
		// Only the state id, expected boolean and expected string are used. Which one is compared
		// depends on the value type.
		String id = action.getStateId();
        action.getStateComparison();
        boolean value = action.isValueSet();
        String stringValue = action.getStringValue();
        
        // Value type 1 selects the string comparison, which can also consult the given local
        // states. Every other value type falls through to the boolean check.
        if(action.getValueType() == 1) {
        	return StateStore.getInstance().checkStringState(id, stringValue, localStates);
        }else {
        	// The button is looked up by page id and grid position. initialState is the value used
        	// when the button has no stored state.
        	if(StateStore.getInstance().checkBoolState(pageId, buttonIndex, initialState) == value) {
        		return true;
        	}
        }
		
		return false;
	}

	/**
	 * Resolves state placeholders in the title, sends the result to connected devices, and then
	 * records it on the button. The send runs on its own thread, so the local title may be updated
	 * before or after devices receive the package.
	 */
	public static void doChangeButtonTextWith(TemplatePage page, GridLocation loc, String unformattedTitle) {
		// Null local states mean only global state values are substituted into the title.
		String formattedTitle = StateStore.formatWithStateReplacement(unformattedTitle, null);
		
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		
		// The package carries the grid coordinates and the page title, which together identify the
		// button on the receiving side. The key names must match what devices expect for an
		// "updateButtonTitle" message.
		JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonTitle");
			changeObject.put("btnX", loc.x);
			changeObject.put("btnY", loc.y);
			changeObject.put("btnTitle", formattedTitle);
			changeObject.put("pageTitle", page.getTitle());
 	
		updateThread.addPackage(changeObject);
		updateThread.start();

		if(page != null) {
			TouchObject to = page.getTouchObject(loc);
			
			// A missing touch object at this location is skipped silently. The device update has
			// already been sent either way.
			if(to != null) {
				to.setCurrentTitle(formattedTitle);
			}
		}
	}
	
	/**
	 * Prefixes each message with the class tag and writes it to standard output.
	 */
	private static void log(String msg) {
		System.out.println("State Utils - " + msg);
	}
}
