/*
 * Stops only the audio registered under a user-chosen id. The id is stored as data under KEY_ID
 * and edited through one text field in the inline layout. At run time it goes through
 * StateStore.formatWithStateReplacement with the current LocalStates before being handed to
 * AudioManager. Blank ids and failures are logged, and the action then returns without stopping
 * anything.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.AudioManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StopAudioByUserIdAction extends BaseAction {
	
	private static final long serialVersionUID = -2324511936283495312L;
	
	public static final String TYPE = "STOP_AUDIO_ADVANCED_BY_ID_ACTION";
	
	private static final String KEY_ID = "kI";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public StopAudioByUserIdAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Stop Audio by ID");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_stop_audio_by_id"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "media_stop_audio_by_id");
		setInfo("orderNr", 4);
		// Defaults to an empty string, which doAction treats as a missing id and only logs.
		addData(KEY_ID, "");
	}

	@Override
	public String writeLogLine() {
		return "Stop Audio by id -> " + (String) getData(KEY_ID);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The value is resolved against localStates first and then trimmed. For example, " intro "
		// becomes "intro", and whitespace-only input counts as blank below.
		String id = StateStore.formatWithStateReplacement((String) getData(KEY_ID), localStates).trim();;
		if(id != null && !id.isBlank()) {
			try {
				AudioManager.get().stopAllAudio(id);
			}catch(Exception e) {
				Logger.get().logError("Media Playback", "Cannot play audio file. Volume value is not a correct value, skipping action");
				return;
			}
		} else {
			Logger.get().logError("Media Playback", "Cannot stop playing audio by id if the id given is empty, skipping action");
			return;
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StopAudioByUserIdAction.prefix_id"));
		// Each edit is written straight back to KEY_ID; state replacement happens only later, when
		// doAction runs.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_ID), (val) -> updateData(KEY_ID, (String) val));
		return container;
	}
	
}
