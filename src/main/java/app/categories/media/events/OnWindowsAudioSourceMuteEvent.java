/*
 * Fires when a chosen Windows audio input or output device changes to a chosen mute state. The
 * editor row holds three lists: source type, device name and mute state. Picking a type reloads
 * the device names from WindowsAudioApi into the second list. At run time, evaluate takes a
 * StateAwareChangeEvent and returns 1 only when three things match: the event id carries the
 * marker for the chosen direction, the device name after that marker equals the stored source, and
 * the event value equals the stored state. Names and states are compared ignoring case.
 */
package app.categories.media.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.core.states.States;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

public class OnWindowsAudioSourceMuteEvent extends BaseAction {

	private static final long serialVersionUID = 1495643261123408450L;

	public static final String TYPE = "ON_WINDOWS_AUDIO_SOURCE_MUTE_EVENT";
	
	@Override
	public String getActionType() {
		// Reports the shared state-awareness type, not TYPE, which is only stored under
		// "kActionType". This matches evaluate, which reacts only to StateAwareChangeEvent
		// triggers.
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
	public static final String KEY_SOURCE = "kSrc";
	
	// tmp comboboxes
	private ComboBox<String> sourceTypeCombobox;
	/**
	 * Both boxes are assigned only in getActionLayout. loadWindowsSource dereferences them, so it
	 * must not run before a layout has been built.
	 */
	private ComboBox<String> sourcesCombobox;
	
	// storage
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();
	
	public OnWindowsAudioSourceMuteEvent() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Windows Audio Source Muted Event");
		setInfo("kMN", Messages.getString("Action.windows_audio_source_muted_event"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "when_windows_audio_source_mute_state_changes");
		//traits
		addData(KEY_SOURCE_TYPE, Messages.getString("WindowsAudio.source_type_output"));
		addData(KEY_MUTE_STATE, States.VALUE_MUTED);
		addData(KEY_SOURCE, "");
	}

	@Override
	public String getDescription(int type) {
		String sourceType = (String) getData(KEY_SOURCE_TYPE);
		String source = (String) getData(KEY_SOURCE);
		String state = (String) getData(KEY_MUTE_STATE);
		return "When Windows Audio " + sourceType + " " + source + " becomes " + state;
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

		lineContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnWindowsAudioSourceMuteEvent.prefix"), true);
		
		// The new type is stored first and the device list is then reloaded. loadWindowsSource
		// reads the type from this box, not from the stored data.
		sourceTypeCombobox = lineContainer.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String)getData(KEY_SOURCE_TYPE), sourceTypesList,
				newValue -> {
					updateData(KEY_SOURCE_TYPE, newValue);
					loadWindowsSource();
				});
		
		// Starts with no items and is filled later by loadWindowsSource. The stored source name is
		// still passed in as the current value.
		sourcesCombobox = lineContainer.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String)getData(KEY_SOURCE), new ArrayList<String>(),
				newValue -> updateData(KEY_SOURCE, newValue));
	
		lineContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceVisibilityAction.source_postfix"), true);
		
		lineContainer.addList(InlineActionContainer.SECTION_END, String.class, (String)getData(KEY_MUTE_STATE), muteStates,
				newValue -> updateData(KEY_MUTE_STATE, newValue));
		

		// Placed after both boxes are created, because loadWindowsSource reads the type box and
		// fills the sources box.
		loadWindowsSource();
		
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
	
	private void loadWindowsSource() {
		
		// Only the localized input label selects input devices. Every other value falls back to
		// the output devices.
		if(sourceTypeCombobox.getValue().equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			winAudioSources = WindowsAudioApi.get().getSourcesIn();
		} else {
			winAudioSources = WindowsAudioApi.get().getSourcesOut();
		}
		
		// The device list is fetched on the calling thread, and the box items are then replaced on
		// the JavaFX thread. Clearing first stops repeated type changes from piling up duplicate
		// names.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				sourcesCombobox.getItems().clear();
				for(WindowsAudioSource source: winAudioSources){
					sourcesCombobox.getItems().add(source.getName());
				}
			}
		});
	}
	
	/**
	 * Checks whether the state change concerns the configured source and mute state.
	 */
	public boolean evaluate(StateAwareChangeEvent event) {
		
		String sourceType = (String) getData(KEY_SOURCE_TYPE);
		String state = (String) getData(KEY_MUTE_STATE);
		String source = (String) getData(KEY_SOURCE);
		

		// check if we have IN or OUT source
		if(sourceType.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_output"))) {

			if(event.getId().contains("(Windows Audio Source OUT isMuted) - ")) {
				// Removing the marker leaves the device name. For example, the id "(Windows Audio
				// Source OUT isMuted) - Speakers" gives "Speakers", which matches a stored "
				// speakers" after trimming and ignoring case.
				String eventSource = event.getId().replace("(Windows Audio Source OUT isMuted) - ", "");
				if(eventSource.trim().equalsIgnoreCase(source.trim())) {
					String eventState = event.getStringValue();
					// The device alone is not enough: the event value must also equal the stored
					// mute state, ignoring case. Otherwise the method falls through to false.
					if(eventState.equalsIgnoreCase(state)) {
						return true;
					}
				}
			}
			
		} else { // Windows audio source is IN
			
			if(event.getId().contains("(Windows Audio Source IN isMuted) - ")) {
				String eventSource = event.getId().replace("(Windows Audio Source IN isMuted) - ", "");
				if(eventSource.trim().equalsIgnoreCase(source.trim())) {
					String eventState = event.getStringValue();
					if(eventState.equalsIgnoreCase(state)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

}
