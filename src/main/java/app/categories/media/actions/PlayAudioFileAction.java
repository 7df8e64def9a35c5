/*
 * Sets a playback request in motion without playing anything itself. It resolves the stored file
 * path and volume against the local states and posts a RequestPlayAudioEvent on the PubSub bus.
 * The constructor registers the action's metadata and default data, and doAction reads that data
 * when the action runs. getActionLayout builds an inline editor that writes into the same two data
 * keys. The volume may be held as the Integer default or as a String typed into the editor, so
 * both places that read it accept either type.
 */
package app.categories.media.actions;

import app.categories.media.localevents.RequestPlayAudioEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class PlayAudioFileAction extends BaseAction {
	private static final long serialVersionUID = -7329872937243495312L;

	public static final String TYPE = "PLAY_AUDIO_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	private static final String KEY_PATH_AUDIO = "KEY_PATH_AUDIO";
	private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";
	
	public PlayAudioFileAction() {
		super();
		setInfo("kActionType", PlayAudioFileAction.TYPE);
		setInfo("kName", "Play Audio");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_play_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "play_audio_file");
		// The path starts empty and the volume starts as the Integer 100. Once the editor is used,
		// the volume is replaced by a String.
		addData(KEY_PATH_AUDIO, "");
		addData(KEY_VOLUME_PERCENTAGE, 100);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// filepath
		String audioFile = StateStore.formatWithStateReplacement((String) getData(KEY_PATH_AUDIO), localStates);
		// Volume in percentage
		String volumeString = "0";
		try {
			// While the volume is still the Integer default, the String cast throws and the catch
			// turns the number into text, so 100 becomes "100".
			volumeString = StateStore.formatWithStateReplacement((String) getData(KEY_VOLUME_PERCENTAGE), localStates);
		} catch (Exception e) {
			volumeString = "" + (int) getData(KEY_VOLUME_PERCENTAGE);
		}
		
		int volumePercentage = 100;
		try {
			// Parsing as a double and then truncating accepts decimal input, so "75.9" gives 75.
			// Text that does not parse skips posting the event and only logs an error.
			double tmp = Double.parseDouble(volumeString);
			volumePercentage = (int) tmp;
			
			PubSub.get().post(new RequestPlayAudioEvent(audioFile, volumePercentage));
		} catch (Exception e) {
			Logger.get().logError("Media Playback", "Could not execute Play Audio action: " + e.getMessage());
		}
	}
	
	public String getAudioFile() {
		return (String) getData(KEY_PATH_AUDIO);
	}
	
	public void setAudioFile(String audioFile) {
		updateData(KEY_PATH_AUDIO, audioFile);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		
		ArrayList<String> extension = new ArrayList<>();
		extension.add("*.mp3");
		extension.add("*.wav");
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_play_audio"));
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_PATH_AUDIO), extension, newvalue -> {
			updateData(KEY_PATH_AUDIO, (String) newvalue);
		}, 1);
		
		String volume = "";
		try {
			// This is the same dual-type handling as in doAction, so the text field can show the
			// Integer default. After any edit, the value is stored as a String.
			volume = (String) getData(KEY_VOLUME_PERCENTAGE);
		} catch (ClassCastException e) {
			int tmp = (int) getData(KEY_VOLUME_PERCENTAGE);
			volume =  ""+tmp;
		}
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("AddPlayAudioActionFrame.label_audio_volume"));
		container.addText(InlineActionContainer.SECTION_END, volume, newValue -> {
			updateData(KEY_VOLUME_PERCENTAGE, (String) newValue);
		});
		
		return container;
	}
}
