/*
 * Plays an audio file through AudioManager on a chosen output device, with a volume, an optional
 * id, a fade time and a fade curve. All settings live as data entries under short keys. The
 * constructor seeds them, and each addLine method builds one editor row and writes edits back with
 * updateData. doAction reads the entries back, substitutes local states into the path, volume, id
 * and time, and then calls AudioManager.play. writeLogLine and getAudioFile use the raw stored
 * path without substitution. Bad input is logged and the action is skipped; nothing is thrown to
 * the caller.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.AudioManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class PlayAudioFileAdvancedAction extends BaseAction {
	private static final long serialVersionUID = -2324572936283495312L;

	public static final String TYPE = "PLAY_AUDIO_ADVANCED_ACTION";
	/**
	 * This is the first entry of the device list in the editor, placed ahead of the devices
	 * AudioManager reports. When selected, it is stored and passed to play as the source string
	 * unchanged.
	 */
	public static final String AUDIO_SOURCE_OPTION = "Default";
	
	private static final String KEY_PATH_AUDIO = "kPA";
	private static final String KEY_AUDIO_SOURCE = "kAS";
	private static final String KEY_VOLUME_PERCENTAGE = "kVP";
	private static final String KEY_ID = "kI";
	private static final String KEY_TIME = "kT";
	private static final String KEY_CURVE = "kC";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public PlayAudioFileAdvancedAction() {
		super();
		setInfo("kActionType", PlayAudioFileAdvancedAction.TYPE);
		setInfo("kName", "Play Audio (Advanced)");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_play_advanced_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "play_audio_file_advanced");
		setInfo("orderNr", 1);
		// Every entry except the curve is stored as a String, so state placeholders can be typed
		// into it. The curve is the Integer key of one of the AudioManager.fadeOptions pairs.
		addData(KEY_PATH_AUDIO, "");
		addData(KEY_AUDIO_SOURCE, "");
		
		addData(KEY_VOLUME_PERCENTAGE, "100");
		addData(KEY_ID, "");
		addData(KEY_TIME, "0");
		addData(KEY_CURVE, 1);
		
	}
	
	public File getAudioFile() {
		String filePath = (String) getData(KEY_PATH_AUDIO);
		
		// Returns null both for an empty path and for a path that does not exist on disk. A caller
		// therefore only ever receives a file that is present.
		if (filePath == null || filePath.isBlank()) {
			return null;
		}
		
		File file = new File(filePath);
		if (file == null || !file.exists()) {
			return null;
		}
		
		return file;
	}


	@Override
	public String writeLogLine() {
		String file = (String) getData(KEY_PATH_AUDIO);
		if (file == null || file.isBlank()) {
			file = "<no file>";
		}
		
		String id = (String) getData(KEY_ID);
		String result = "Play Audio (Advanced)" + "-> " + file + "\n";
		// The result is two lines. The first holds the file, and the second starts with 52 spaces
		// and then names the source and, when set, the id.
		for (int i = 0; i < 52; i++) {
			result += " ";
		}
		result += "On " + (String) getData(KEY_AUDIO_SOURCE);
		if (id != null && !id.isBlank())
			result += " (id = " + id + ")";
		
		return result;
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		
		String file = (String) getData(KEY_PATH_AUDIO);
		// Emptiness is checked on the raw stored path before state replacement. A path that only
		// becomes empty after replacement is caught by the exists check that follows.
		if (file == null || file.isEmpty()) {
			Logger.get().logError("Media Playback", "Cannot play an audio file path that is empty , skipping action");
			return;
		} else {
			file = StateStore.formatWithStateReplacement(file, localStates);
		}
		File audioFile = new File(file);
		if (!audioFile.exists()) {
			Logger.get().logError("Media Playback", "Cannot play audio file that does not exist, skipping action");
			return;
		}
		
		String source = (String) getData(KEY_AUDIO_SOURCE);
		
		String volume = (String) getData(KEY_VOLUME_PERCENTAGE);
		if (volume == null || volume.isEmpty()) {
			Logger.get().logError("Media Playback", "Cannot play an audio file when the volume is not set, skipping action");
			return;
		} else {
			// Make sure we have a correct value
			volume = StateStore.formatWithStateReplacement(volume, localStates).trim();
		}
		
		// The id is optional, and an empty id is passed on to play as an empty string.
		String id = StateStore.formatWithStateReplacement((String) getData(KEY_ID), localStates).trim();
		if (id == null)
			id = "";
		
		String time = StateStore.formatWithStateReplacement ((String) getData(KEY_TIME), localStates).trim();
		// This 5000 ms default stays in effect whenever the time text is not a whole number, such
		// as "1.5" or "abc".
		long fadeInTime = 5000;
		try {
			fadeInTime = Long.parseLong(time);
		} catch (Exception e) {
			Logger.get().logWarning("Media Playback", "Fade out time cannot be translated to a number, using 2000ms instead.");
		}
		
		int curve = (int) getData(KEY_CURVE);
		
		try {
			// setScale(2) has no rounding mode, so a value with more than two decimals, such as
			// "50.125", throws and ends in the catch below as an invalid volume. "50.1" becomes
			// 50.10.
			BigDecimal val = new BigDecimal(volume).setScale(2);
			// Make sure we have a logical value here
			val = val.max(new BigDecimal(0));
			// Together with the max above, this clamps the volume into 0 to 100, so "150" plays at
			// 100 and "-5" at 0.
			val = val.min(new BigDecimal(100));
			// The absolute path is passed, so a relative stored path is resolved against the
			// process working directory.
			AudioManager.get().play(audioFile.getAbsolutePath(), source, val.doubleValue(), id, fadeInTime, curve);
		} catch (Exception e) {
			Logger.get().logError("Media Playback", "Cannot play audio file. Volume value is not a correct value, skipping action");
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		// Main container for the lines of this action
		HBox mainContainer = new HBox();
		// The VBox stacks four rows in call order: file, device, volume with id, and fade time
		// with curve.
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);
		
		addLineFile(actionContainer);
		addLineSource(actionContainer);
		addLineVolumeAndId(actionContainer);
		addLineFadeIn(actionContainer);
 		
		return mainContainer;
	}

	private void addLineVolumeAndId(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		
		// Volume
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_with_volume"), true);
		
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_VOLUME_PERCENTAGE), newvalue -> {
			updateData(KEY_VOLUME_PERCENTAGE, (String) newvalue);
		});
		
		// Id
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_optional_id"), false);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_ID), val-> {
			updateData(KEY_ID, (String) val);
		});
		
		actionContainer.getChildren().add(line);
	}

	private void addLineSource(VBox actionContainer) {
		
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		// Source

		ArrayList<String> options = new ArrayList<>();
		options.add(AUDIO_SOURCE_OPTION);
		// The list is rebuilt from AudioManager every time the layout is created, so it offers the
		// devices present at that moment.
		options.addAll(AudioManager.get().getOutputDevices());
		
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_on_audio_device"), true);
		line.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_AUDIO_SOURCE), options, newValue -> {
			updateData(KEY_AUDIO_SOURCE, (String) newValue);
		});
		
		actionContainer.getChildren().add(line);
	}

	private void addLineFile(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		
		// Allowed file extensions
		ArrayList<String> extension = new ArrayList<>();
		extension.add("*.wav");
		extension.add("*.mp3");
		
		// Label
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PlayAudioFileAdvancedAction.prefix_play_file"), true);
		// File	
		line.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_PATH_AUDIO), extension, newvalue -> {
			updateData(KEY_PATH_AUDIO, (String) newvalue);
		}, 1);
		
		actionContainer.getChildren().add(line);
	}

	private void addLineFadeIn(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);
		// fade time and curve
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_fade_in_time"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TIME), newvalue -> {
			updateData(KEY_TIME, (String) newvalue);
		});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_fadein_curve"), true);
		// getFromIntValue maps the stored Integer to its matching pair so the list shows the
		// current selection. The listener stores only the pair's key back.
		line.addList(InlineActionContainer.SECTION_END,  IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_CURVE), AudioManager.fadeOptions), AudioManager.fadeOptions, newvalue -> {
			updateData(KEY_CURVE, ((IntStringPair) newvalue).getKey());
		});
		actionContainer.getChildren().add(line);
	}

	public void setAudioFilePath(String newEntry) {
		updateData(KEY_PATH_AUDIO, newEntry);
	}
}
