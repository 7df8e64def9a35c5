/*
 * Mutes, unmutes or toggles a Windows input or output audio device. The action data holds the mode
 * (kSt), the device type (kSrcT), the device display name (kS) and the device id (kSi). The inline
 * layout lets the user pick these from lists, and the device list is reloaded from WindowsAudioApi
 * whenever the type changes. When run, doAction re-resolves the stored id by name until a lookup
 * succeeds. It then posts a ToggleMuteWindowsAudioSourceMsg carrying the id, type and mode on the
 * PubSub bus.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.ToggleMuteWindowsAudioSourceMsg;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class ToggleMuteWindowsAudioSource extends BaseAction {

	public static String TYPE = "OBS_WINDOWS_SOURCE_MUTE_ACTION";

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
	 * Mode codes stored under kSt. They map to and from the muteStateList entries by label text,
	 * not by list position.
	 */
	private static final int STATE_VOLUME_TOGGLE = 0;
	private static final int STATE_VOLUME_MUTE = 1;
	private static final int STATE_VOLUME_UNMUTE = 2;
	
	private static final int AUDIO_TYPE_OUTPUT = 0;
	private static final int AUDIO_TYPE_INPUT = 1;

	/**
	 * The device list last loaded by loadSource; getIdFromName searches it, so a name picked from
	 * the combo box resolves against this same list.
	 */
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<WindowsAudioSource>();
	
	private ComboBox<Object> winAudioSourcesComboBox = new ComboBox<Object>();
	
	/**
	 * Per instance. Once an id lookup returns a non-blank id, later runs skip the lookup; a blank
	 * result leaves the flag false, so the lookup is retried next time.
	 */
	private boolean hasUpdatedSourceId = false;

	public ToggleMuteWindowsAudioSource() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Windows Audio Source Mute");
		setInfo("kMN", Messages.getString("Action.media_toggle_mute_windows_audio_source"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("link_ref", "media_toggle_mute_state_windows_audio_source");
		addData("kS", "");
		addData("kSi", "");
		addData("kSt", STATE_VOLUME_TOGGLE);
		addData("kSrcT", AUDIO_TYPE_OUTPUT);
	}


	@Override
	public void doAction(LocalStates localStates) {
		// Resolve the stored device id against the current devices once, by name
		if(!hasUpdatedSourceId) {
			String sourceId = (String) getData("kSi");
			String source = (String) getData("kS");
			int sourceType = (int) getData("kSrcT");
			String audioId = WindowsAudioApi.get().getAudioIdByName(sourceType, source, sourceId);
			// Example: kSi holds "a" but the lookup finds "b" for the name in kS, so kSi is
			// rewritten to "b". An id that matches, ignoring case, is kept as it is.
			if(!audioId.isBlank() && !audioId.equalsIgnoreCase(sourceId)) {
				updateData("kSi", audioId);
				hasUpdatedSourceId = true;
			}else if(!audioId.isBlank()){
				hasUpdatedSourceId = true;
			}
		}
		// Reads kSi after the possible update above, so the message carries the refreshed id.
		PubSub.get().post(new ToggleMuteWindowsAudioSourceMsg((String) getData("kSi"), (int) getData("kSrcT"), (int) getData("kSt")));
	}

	/**
	 * Empty, so press and release events do no work here.
	 */
	@Override
	public void doButtonDown() {}

	@Override
	public void doButtonUp() {}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {	
		
		ArrayList<Object> muteStateList = new ArrayList<Object>();
		muteStateList.add(Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		muteStateList.add(Messages.getString("General.mute"));
		muteStateList.add(Messages.getString("General.unmute"));
		
		ArrayList<Object> sourceTypesList = new ArrayList<Object>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		// The stored mode code is shown as its label, and a newly selected label is turned back
		// into a code by getTypeByString.
		container.addList(InlineActionContainer.SECTION_START, String.class, getMuteTypeString((int) getData("kSt")), muteStateList, (newVal) -> {
			updateData("kSt", getTypeByString((String) newVal));
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ToggleMuteWindowsAudioSource.source_prefix"), true);
		
		// Order matters here. loadSource queues its combo box refresh with Platform.runLater, so
		// setValue("") runs first, and the queued refresh then re-selects whatever name kS holds
		// at that point.
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((int) getData("kSrcT")), sourceTypesList, (newVal) -> {
			updateData("kSrcT", getSourceTypeByString((String) newVal));
			loadSource();
			winAudioSourcesComboBox.setValue("");
		});
		
		// The field is replaced by the list the container creates, so loadSource fills the visible
		// control. Null selections are ignored, so kS and kSi keep their last values.
		winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_END, String.class, getData("kS"), new ArrayList<Object>(), (newVal) -> {
			if(newVal != null) {
				updateData("kS", (String) newVal);
				// The id is looked up by name in winAudioSources and is "" when no device with
				// that name is in the current list.
				updateData("kSi", getIdFromName((String) newVal));
			}
		});
		
		// Fills the device list for the type stored in kSrcT when the layout is first built.
		loadSource();
		
		return container;
	}
	
	/**
	 * Compares against the localized labels, ignoring case. Any unmatched text, including the
	 * toggle label, yields STATE_VOLUME_TOGGLE.
	 */
	protected int getTypeByString(String value) {
		if(value.equalsIgnoreCase(Messages.getString("General.mute"))) {
			return STATE_VOLUME_MUTE;
		}else if(value.equalsIgnoreCase(Messages.getString("General.unmute"))) {
			return STATE_VOLUME_UNMUTE;
		}else {
			return STATE_VOLUME_TOGGLE;
		}
	}
	
	/**
	 * Only the input label maps to AUDIO_TYPE_INPUT; anything else yields output.
	 */
	private int getSourceTypeByString(String value) {
		if(value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			return AUDIO_TYPE_INPUT;
		}else {
			return AUDIO_TYPE_OUTPUT;
		}
	}

	protected void loadSource() {
		
		// The device query runs on the calling thread; only the combo box update is posted to the
		// JavaFX thread.
		if((int) getData("kSrcT") == AUDIO_TYPE_INPUT) {
			winAudioSources = WindowsAudioApi.get().getSourcesIn();
		}else {
			winAudioSources = WindowsAudioApi.get().getSourcesOut();
		}
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				winAudioSourcesComboBox.getItems().clear();
				for(WindowsAudioSource source : winAudioSources) {
					winAudioSourcesComboBox.getItems().add(source.getName());
				}
				// Re-selects the stored name after refilling, even if that name is not among the
				// new items.
				String sourceName = (String) getData("kS");
				if(sourceName != null) {
					winAudioSourcesComboBox.setValue(sourceName);
				}
			}
		});
	}
	
	/**
	 * Linear, case-insensitive name match. The first match wins if two devices share a name, and
	 * an unknown name gives "".
	 */
	protected String getIdFromName(String name) {
		for(WindowsAudioSource source: winAudioSources) {
			if(source.getName().equalsIgnoreCase(name)) {
				return source.getId();
			}
		}
		return "";
	}
	
	/**
	 * Any code other than mute or unmute, for example 0 or an unexpected 7, shows the toggle
	 * label.
	 */
	private String getMuteTypeString(int muteState) {
		if(muteState == STATE_VOLUME_MUTE) {
			return Messages.getString("General.mute");
		}else if(muteState == STATE_VOLUME_UNMUTE) {
			return Messages.getString("General.unmute");
		}else {
			return Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state");
		}
	}
	
	private String getAudioOutputTypeString(int audioType){
		if(audioType == AUDIO_TYPE_INPUT) {
			return Messages.getString("WindowsAudio.source_type_input");
		}else {
			return Messages.getString("WindowsAudio.source_type_output");
		}
	}
}
