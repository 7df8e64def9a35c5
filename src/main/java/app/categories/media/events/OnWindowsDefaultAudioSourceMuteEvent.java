/*
 * Fires when the current default Windows audio input or output changes to a chosen mute state.
 * Unlike the per-device event, there is no device name to pick. The editor row offers only a
 * source type and a mute state, and both are written straight into the data. evaluate accepts a
 * StateAwareChangeEvent and returns 1 when its id contains the "Current" marker for the chosen
 * direction and its value equals the stored state, ignoring case. Every other trigger gives 2.
 */
package app.categories.media.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.core.states.States;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class OnWindowsDefaultAudioSourceMuteEvent extends BaseAction {

	private static final long serialVersionUID = 1495673261123408450L;

	public static final String TYPE = "ON_WINDOWS_DEFAULT_AUDIO_MUTE_EVENT";
	
	@Override
	public String getActionType() {
		// Reports the shared state-awareness type rather than TYPE. TYPE lives only under
		// "kActionType", and evaluate handles StateAwareChangeEvent triggers.
		return "ON_STATE_AWARENESS_CHANGE";
	}
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	// traits
	public static final String KEY_SOURCE_TYPE = "kST";
	public static final String KEY_MUTE_STATE = "kMS";
	
	public OnWindowsDefaultAudioSourceMuteEvent() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Windows Default Audio Muted Event");
		setInfo("kMN", Messages.getString("Action.windows_default_audio_muted_event"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "when_current_windows_audio_source_mute_state_changes");
		//traits
		addData(KEY_SOURCE_TYPE, Messages.getString("WindowsAudio.source_type_output"));
		addData(KEY_MUTE_STATE, States.VALUE_MUTED);
	}

	@Override
	public String getDescription(int type) {
		String sourceType = (String) getData(KEY_SOURCE_TYPE);
		String state = (String) getData(KEY_MUTE_STATE);
		return "When Windows Default Audio " + sourceType + "  becomes " + state;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		ArrayList<String> sourceTypesList = new ArrayList<String>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));
		ArrayList<String> muteStates = new ArrayList<String>();
		muteStates.add(States.VALUE_MUTED);
		muteStates.add(States.VALUE_UNMUTED);
		
		InlineActionContainer lineContainer = new InlineActionContainer(this);

		lineContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnWindowsDefaultAudioSourceMuteEvent.prefix"), true);
		
		// Only the choice is stored here. With no device list to refresh, nothing else has to be
		// reloaded.
		lineContainer.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String)getData(KEY_SOURCE_TYPE), sourceTypesList,
				newValue -> updateData(KEY_SOURCE_TYPE, newValue));
		
		lineContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceVisibilityAction.source_postfix"), true);
		
		lineContainer.addList(InlineActionContainer.SECTION_END, String.class, (String)getData(KEY_MUTE_STATE), muteStates,
				newValue -> updateData(KEY_MUTE_STATE, newValue));
		
		return lineContainer;
	}

	@Override
	public void doAction(LocalStates localStates) {

	}
	
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y,
			LocalStates localStates, MobileConnection mobileConnection) {
    	
		if(trigger instanceof StateAwareChangeEvent) {
    		StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;
    		if(triggerEvent == null) {
    			return EVAL_NOT_TRIGGERED;
    		} else {
    			if(evaluate(triggerEvent)) {
    				return EVAL_TRIGGERED;
    			} else {
    				return EVAL_NOT_TRIGGERED;
    			}
    		}
    	}
		
		return EVAL_NOT_TRIGGERED;
	}
	
	/**
	 * Checks whether the state change concerns the configured default source type and mute state.
	 */
	public boolean evaluate(StateAwareChangeEvent event) {
		
		String sourceType = (String) getData(KEY_SOURCE_TYPE);
		String state = (String) getData(KEY_MUTE_STATE);
		
		// check if we have IN or OUT source
		if(sourceType.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_output"))) {

			// Only the presence of the marker is checked and no device name is compared. Any id
			// containing it counts, whatever text surrounds it.
			if(event.getId().contains("(Windows Audio Current OUT Mute State)")) {
				String eventState = event.getStringValue();
				// The state must also match, ignoring case, so a stored state and an event value
				// that differ only in letter case still fire. A mismatch falls through to false.
				if(eventState.equalsIgnoreCase(state)) {
					return true;
				}
			}
			
		} else { // Windows audio source is IN
			
			if(event.getId().contains("(Windows Audio Current IN Mute State)")) {
				String eventState = event.getStringValue();
				if(eventState.equalsIgnoreCase(state)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
