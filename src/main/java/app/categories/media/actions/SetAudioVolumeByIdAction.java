/*
 * Changes the volume of audio that was started under an id, by passing the id and a whole-number
 * percentage to AudioManager.setVolumeForId. Both values are stored as Strings so they can contain
 * state placeholders. doAction substitutes local states into them and skips with an error log when
 * either one is blank. It falls back to 50 when the volume does not parse. writeLogLine performs
 * the same substitution with null in place of the local states.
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

public class SetAudioVolumeByIdAction extends BaseAction {
	private static final long serialVersionUID = -2324511936283495312L;

	public static final String TYPE = "SET_AUDIO_FILE_VOLUME_BY_ID_ACTION";
	
	private static final String KEY_ID = "kI";
	private static final String KEY_VOLUME = "kV";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public SetAudioVolumeByIdAction() {
		super();
		setInfo("kActionType", SetAudioVolumeByIdAction.TYPE);
		setInfo("kName", "Set Volume Audio by ID");
		setInfo("kMN", Messages.getString("SetAudioVolumeByIdAction.MenuItem_set_volume_audio_by_id"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "set_volume_audio_by_id");
		setInfo("orderNr", 5);
		addData(KEY_ID, "");
		// The id starts empty, so a new action does nothing but log an error until an id is
		// entered.
		addData(KEY_VOLUME, "50");
	}

	@Override
	public String writeLogLine() {
		String id = StateStore.formatWithStateReplacement((String) getData(KEY_ID), null);
		String volume = StateStore.formatWithStateReplacement((String) getData(KEY_VOLUME), null);
		
		return "Set Volume Audio Sound to " + volume + "% for id -> " + id + " ";
	}

	@Override
	public void doAction(LocalStates localStates) {
		String id = StateStore.formatWithStateReplacement((String) getData(KEY_ID), localStates);
		
		// Make sure we have an id
		if (id == null || id.isBlank()) {
			Logger.get().logError("Media Playback", "Cannot set volume audio by id if the id given is empty, skipping action");
			return;
		}
		
		// Trimming first makes whitespace-only text count as blank below, and lets " 40 " parse as
		// 40.
		String volume = StateStore.formatWithStateReplacement (((String) getData(KEY_VOLUME)), localStates).trim();
		if (volume == null || volume.isBlank()) {
			Logger.get().logError("Media Playback", "Cannot set volume audio by id if the volume given is empty, skipping action");
			return;
		}
		
		long volumePercentage = 50;
		try {
			// Only whole numbers parse: "40" gives 40, while "40.5" or "abc" keep the default of
			// 50 and log a warning. The result is not clamped, so "150" reaches AudioManager as
			// 150.
			volumePercentage = Long.parseLong(volume);
		} catch (Exception e) {
			Logger.get().logWarning("Media Playback", "Volume cannot be translated to a number, using 50% instead.");
		}
		
		try {
			// Any exception from AudioManager is caught and logged, so doAction never throws to
			// its caller.
			AudioManager.get().setVolumeForId(id, volumePercentage);
		} catch (Exception e) {
			Logger.get().logError("Media Playback", "Cannot stop and fade audio file. Action failed...");
		}
		
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The container is assigned to the field inherited from BaseAction rather than to a local
		// variable.
		container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START,  Messages.getString("SetAudioVolumeByIdAction.prefix_id"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_ID), val -> {
			updateData(KEY_ID, (String) val);
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE,  Messages.getString("SetAudioVolumeByIdAction.prefix_volume"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_VOLUME), val -> {
			updateData(KEY_VOLUME, (String) val);
		});
		
		return container;
	}
}
