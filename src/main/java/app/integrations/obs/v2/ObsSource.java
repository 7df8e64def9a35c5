/*
 * Represents one OBS source by name and turns volume, mute, visibility, media, text and filter
 * commands into websocket requests. Every command first checks isValid, which only asks for a
 * non-empty name. It then asks Obs.get().isUsingV5() at call time and queues either an
 * ObsV5Message with a JSONObject payload or a legacy ObsMessage; a few commands exist only on the
 * v5 path and just log otherwise. Updates from OBS go the other way through updateVolume* and
 * updateMuted, which cache the value and publish it to StateAwarenessManager under connector ids
 * built from the name. Volume is converted between dB and a 0–100 percentage by linear
 * interpolation over Obs.PERCENTAGE_TO_DB_CHART, one chart step per 12.5 percent.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.integrations.obs.pluginv5.ObsV5Message;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ObsSource {

	/**
	 * The name keys every request, both connector ids and isValid; an empty name marks a source
	 * that cannot be addressed, and rename can change it later.
	 */
	private String name = "";
	private String type = "";
	private String typeId = "";

	/**
	 * Last volume reported by OBS, in dB; incVolumeWithPercentage starts from this cached value,
	 * which stays 0 until an updateVolume* call arrives.
	 */
	private double volume = 0;
	private boolean isMuted = false;

	/**
	 * Stored and returned as given; nothing in this class reads it.
	 */
	private String temporaryRequestId = "";

	/**
	 * Filters known for this source, matched case-insensitively by name; updateFilters only ever
	 * appends to this list.
	 */
	protected ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();

	/**
	 * Builds a source with a name but no type information: type is set to the fixed marker
	 * "placeholder" and typeId is left empty.
	 */
	public ObsSource(String name) {
		this.name = name;
		type = "placeholder";
		typeId = "";
	}

	/**
	 * The request methods are implemented by each subclass; hide and show in this class route
	 * through setVisible.
	 */
	protected abstract void requestAudioState(boolean asId);

	protected abstract ObsMessage getRequestAudioState();

	protected abstract void requestMuteState(boolean asId);

	public abstract void toggleVisibility(String sceneName);

	public abstract void setVisible(String sceneName, boolean isVisible);

	protected abstract void requestFilters();

	protected abstract ObsMessage getRequestFilters();

	protected abstract void addFilter(String name);

	protected abstract void removeFilter(String name);

	public ObsSource(String name, String type, String typeId) {
		this.name = name;
		this.type = type;
		this.typeId = typeId;
	}

	@Override
	public String toString() {
		return name;
	}

	protected boolean isValid() {
		return !name.isEmpty();
	}

	/**
	 * On the v5 path the argument is treated as a 0–1 fraction and multiplied by 100 before the
	 * chart lookup, so 0.5 becomes 50 percent; the legacy request sends the value unchanged and
	 * without useDecibel.
	 */
	public void setVolumeWithDBPercentage(double percentage) {
		if (isValid()) {

			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("inputName", this.name);
				data.put("inputVolumeDb", (percentageToDb(percentage * 100)));

				ObsV5Message msg = new ObsV5Message("SetInputVolume", data);
				Obs.get().addMessageToQueue(msg);

			} else {
				ObsMessage msg = new ObsMessage("SetVolume");
				msg.addData("source", name);
				msg.addData("volume", percentage);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
		}
	}

	/**
	 * Here the argument is already on the 0–100 scale; it is turned into dB once, and both
	 * protocols receive that dB value, the legacy one with useDecibel set.
	 */
	public void setVolumeWithPercentage(double percentage) {

		if (isValid()) {
			double volume;
			volume = percentageToDb(percentage);

			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("inputName", this.name);
				data.put("inputVolumeDb", volume);

				ObsV5Message msg = new ObsV5Message("SetInputVolume", data);
				Obs.get().addMessageToQueue(msg);

			} else {

				ObsMessage msg = new ObsMessage("SetVolume");
				msg.addData("source", name);
				msg.addData("volume", volume);
				msg.addData("useDecibel", true);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
		}
	}

	public void setVolumeWithDb(double volume) {

		if (isValid()) {

			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("inputName", this.name);
				data.put("inputVolumeDb", volume);

				ObsV5Message msg = new ObsV5Message("SetInputVolume", data);
				Obs.get().addMessageToQueue(msg);
			} else {

				ObsMessage msg = new ObsMessage("SetVolume");
				msg.addData("source", name);
				msg.addData("volume", volume);
				msg.addData("useDecibel", true);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
		}
	}

	public String getName() {
		return this.name;
	}

	public String getTypeId() {
		return typeId;
	}

	public void updateVolumeWithDbValue(double vol) {
		volume = vol;
		StateAwarenessManager.getInstance().setConnectorState(getConnectorId(), dbToPercentage(volume), true);
	}

	/**
	 * Converts a linear factor to dB with 20·log10(factor). Factors below 1e-7, including 0 and
	 * negatives, are raised to 1e-7 so the logarithm stays finite, which gives a floor of -140 dB.
	 * Example: 0.5 gives about -6.02 dB and 1.0 gives 0 dB.
	 */
	public void updateVolumeWithFactorValue(double factor) {

		if (factor < 0.0000001) {
			factor = 0.0000001;
		}
		double volumeInDb = 20 * Math.log10(factor / 1.0);
		volume = volumeInDb;
		StateAwarenessManager.getInstance().setConnectorState(getConnectorId(), dbToPercentage(volume), true);
	}

	/**
	 * The connector id embeds the current name, so after a rename states are published under a new
	 * id.
	 */
	public String getConnectorId() {
		return "obs_source_volume_" + name;
	}

	/**
	 * Publishes 0.0 when muted and 1.0 when unmuted, under an id that appends the name directly to
	 * DIAL_OBS_SOURCE_MUTE.
	 */
	public void updateMuted(boolean isMuted) {
		this.isMuted = isMuted;
		StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_SOURCE_MUTE" + name,
				this.isMuted ? 0.0 : 1.0, true);
	}

	/**
	 * Increases the volume of this source with the given value, this value will be
	 * applied to the percentage volume.
	 * 
	 * @param increment
	 */
	public void incVolumeWithPercentage(double increment) {

		// Works from the cached volume, not a fresh value from OBS: the dB is mapped to a
		// percentage, the increment is added, and the sum is mapped back to dB. Two calls made
		// before OBS reports the new volume both start from the same cached value. Example: a
		// cached volume at 25 percent plus 10 sends percentageToDb(35).
		if (isValid()) {
			double percentage = dbToPercentage(volume);
			percentage += increment;

			double newDb = percentageToDb(percentage);

			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("inputName", this.name);
				data.put("inputVolumeDb", newDb);

				ObsV5Message msg = new ObsV5Message("SetInputVolume", data);
				Obs.get().addMessageToQueue(msg);

			} else {

				ObsMessage msg = new ObsMessage("SetVolume");
				msg.addData("source", name);
				msg.addData("volume", newDb);
				msg.addData("useDecibel", true);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
		}
	}

	/**
	 * Inverse of percentageToDb. The loop stops at the first chart entry that is not below db, so
	 * startindex is the last entry below it, or 0. If that is the final entry the result is capped
	 * at 100; otherwise delta is how far db lies from start toward end, and each chart step is
	 * worth 12.5 percent. Example: a db two fifths of the way from entry 3 to entry 4 gives 3 ×
	 * 12.5 + 0.4 × 12.5 = 42.5.
	 */
	public double dbToPercentage(double db) {

		// Search for a smaller number than the given db
		int startindex = 0;
		for (int i = 0; i < Obs.PERCENTAGE_TO_DB_CHART.length; i++) {
			if (Obs.PERCENTAGE_TO_DB_CHART[i] < db) {
				startindex = i;
			} else {
				break;
			}
		}

		double start = Obs.PERCENTAGE_TO_DB_CHART[startindex];

		if (startindex + 1 >= Obs.PERCENTAGE_TO_DB_CHART.length) {
			return 100;
		}

		double end = Obs.PERCENTAGE_TO_DB_CHART[startindex + 1];

		double diff = start - end;
		double diffDb = start - db;

		double delta = diffDb / diff;

		double percentage = (startindex * 12.5) + (delta * 12.5);

		return percentage;
	}

	/**
	 * Splits the percentage into a chart step of 12.5 percent and the remainder inside that step,
	 * then interpolates between that entry and the next one. Example: 30 gives index 2 and
	 * remainder 5, so virtualProgress is 0.4 and the result is chart[2] minus 0.4 of the gap to
	 * chart[3].
	 */
	public double percentageToDb(double percentage) {
		double dB = 0;

		int index = (int) Math.floor(percentage / 12.5);
		index = Math.max(0, index);
		// Percentages above the chart map to its last entry.
		index = Math.min(Obs.PERCENTAGE_TO_DB_CHART.length - 1, index);

		double left = percentage % 12.5;

		double base = Obs.PERCENTAGE_TO_DB_CHART[index];
		// At the last step there is no next entry to interpolate toward, so 0.0 dB is returned
		// directly; together with the min above, this covers every percentage from the last step
		// upward.
		if (index == Obs.PERCENTAGE_TO_DB_CHART.length - 1) {
			return 0.0;
		}
		double end = Obs.PERCENTAGE_TO_DB_CHART[index + 1];
		// The difference per 12.5 percent step, will define the scale.
		double diff = base - end;

		// This now accounts for the fact that, for example, 16 percent could be 6 db or
		// 8 db, it depends on the scale.
		// Next we will calculate the virtual progress as a percentage.
		double virtualProgress = left / 12.5;

		// % of 12.5 as db
		dB = base - (diff * virtualProgress);
		return dB;
	}

	/**
	 * Never returns null: when no name matches case-insensitively, a new filter with an empty name
	 * is returned, and callers detect it with isValid().
	 */
	public ObsSourceFilter getFilterByName(String filterName) {
		for (ObsSourceFilter filter : filters) {
			if (filter.getName().equalsIgnoreCase(filterName)) {
				return filter;
			}

		}
		return new ObsSourceFilter("", this.name);
	}

	/**
	 * Merges by name: incoming filters whose name, ignoring case, is not yet present are appended,
	 * the others are ignored, and nothing is removed. Each new filter is checked against the list
	 * as it grows, so a name repeated in the argument is added only once.
	 */
	public void updateFilters(ArrayList<ObsSourceFilter> filters) {
		for (ObsSourceFilter newFilter : filters) {
			ObsSourceFilter existingFilter = this.getFilterByName(newFilter.getName());
			if (!existingFilter.isValid()) {
				// If its not still in the list, add it.
				this.filters.add(newFilter);
			}

		}
	}

	/**
	 * Returns the list of filters assigned to this source.
	 * 
	 * @return
	 */
	public ArrayList<ObsSourceFilter> getFilters() {
		// Returns the live list, so changes made by callers affect this source.
		return this.filters;
	}

	//
	// Komutlar
	//

	public void hide(String sceneName) {
		setVisible(sceneName, false);
	}

	public void show(String sceneName) {
		setVisible(sceneName, true);
	}

	/**
	 * Shared by muteVolume and unmuteVolume; sets an explicit state rather than toggling it.
	 */
	private void setMuteVolume(boolean isMute) {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("inputName", this.name);
				data.put("inputMuted", isMute);

				ObsV5Message msg = new ObsV5Message("SetInputMute", data);
				Obs.get().addMessageToQueue(msg);

			} else {

				ObsMessage msg = new ObsMessage("SetMute");
				msg.addData("source", name);
				msg.addDate("mute", isMute);
				Obs.get().addMessageToQueue(msg);

			}
		} else {
			Logger.get().logError("OBS",
					"Could not set mute state of this source. (Mute State: " + isMute + ") (Source name: " + name + ")");
		}
	}

	public void muteVolume() {
		setMuteVolume(true);
	}

	public void unmuteVolume() {
		setMuteVolume(false);
	}

	/**
	 * OBS flips the mute state itself, so this does not depend on the cached isMuted.
	 */
	public void toggleVolume() {
		if (isValid()) {

			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("inputName", this.name);

				ObsV5Message msg = new ObsV5Message("ToggleInputMute", data);
				Obs.get().addMessageToQueue(msg);

			} else {

				ObsMessage msg = new ObsMessage("ToggleMute");
				msg.addData("source", name);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Could not toggle mute of this source. (Source name: " + name + ")");
		}
	}

	/**
	 * On v5, media commands go through Obs.addMediaAction with an action name; the legacy path
	 * queues a request carrying sourceName.
	 */
	public void doMediaStop() {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().addMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_STOP", this.name);
			} else {

				ObsMessage msg = new ObsMessage("StopMedia");
				msg.addData("sourceName", name);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Could not stop media for this source. (Source name: " + name + ")");
		}
	}

	/**
	 * A playOption of 0 means play and any other value means pause; the legacy request encodes
	 * this as playPause false for 0 and true otherwise.
	 */
	public void doMediaPlayPause(int playOption) {
		if (isValid()) {

			if (Obs.get().isUsingV5()) {

				if (playOption == 0) { // it is play.
					Obs.get().addMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY", this.name);
				} else { // it is pause.
					Obs.get().addMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE", this.name);
				}

			} else {

				ObsMessage msg = new ObsMessage("PlayPauseMedia");
				msg.addData("sourceName", name);
				msg.addData("playPause", (playOption == 0 ? false : true));
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Could not play/pause media for this source. (Source name: " + name + ")");
		}
	}

	public void doMediaNext() {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().addMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_NEXT", this.name);
			} else {

				ObsMessage msg = new ObsMessage("NextMedia");
				msg.addData("sourceName", name);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Could not next media for this source. (Source name: " + name + ")");
		}
	}

	public void doMediaPrevious() {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().addMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PREVIOUS", this.name);
			} else {
				ObsMessage msg = new ObsMessage("PreviousMedia");
				msg.addData("sourceName", name);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Could not previous media for this source. (Source name: " + name + ")");
		}
	}

	public void doMediaRestart() {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().addMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART", this.name);
			} else {

				ObsMessage msg = new ObsMessage("RestartMedia");
				msg.addData("sourceName", name);
				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get().logError("OBS", "Could not restart media for this source. (Source name: " + name + ")");
		}
	}

	/**
	 * Text, URL, image, video and browser refresh are delegated to Obs helpers on v5 only; on the
	 * legacy protocol nothing is sent and an error is logged.
	 */
	public void doSetText(String newText) {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().setSourceText(this.name, newText);
			} else {
				Logger.get().logError("OBS", "This function is only supported from websocket 5.0.");
			}
		} else {
			Logger.get().logError("OBS", "Could not set text for this source. (Source name: " + name + ")");
		}
	}

	public void setTemporaryRequestId(String id) {
		this.temporaryRequestId = id;
	}

	public String getTemporaryRequestId() {
		return this.temporaryRequestId;
	}

	public void doSetUrl(String url) {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().setSourceUrl(this.name, url);
			} else {
				Logger.get().logError("OBS", "This function (set url on source) is only supported from websocket 5.0.");
			}
		} else {
			Logger.get().logError("OBS", "Could not set url for this source. (Source name: " + name + ")");
		}
	}

	public void doSetImage(String filepath) {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().setSourceImage(this.name, filepath);
			} else {
				Logger.get()
						.logError("OBS", "This function (set image on source) is only supported from websocket 5.0.");
			}
		} else {
			Logger.get().logError("OBS", "Could not set image for this source. (Source name: " + name + ")");
		}
	}

	public void doSetVideo(String filepath) {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().setSourceVideoFile(this.name, filepath);
			} else {
				Logger.get()
						.logError("OBS", "This function (set video on source) is only supported from websocket 5.0.");
			}
		} else {
			Logger.get().logError("OBS", "Could not set video for this source. (Source name: " + name + ")");
		}
	}

	public void doBrowserRefresh() {
		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				Obs.get().refreshBrowserSource(this.name);
			} else {
				Logger.get()
						.logError("OBS", "This function (reset browser source) is only supported from websocket 5.0.");
			}
		} else {
			Logger.get().logError("OBS", "Could not refresh browser for this source. (Source name: " + name + ")");
		}
	}

	/**
	 * Renames only a filter already in the list; an unmatched name yields the empty placeholder,
	 * which fails isValid, so nothing changes.
	 */
	public void renameFilter(String filterOld, String filterNew) {
		ObsSourceFilter existingFilter = getFilterByName(filterOld);

		if (existingFilter != null && existingFilter.isValid()) {
			existingFilter.setName(filterNew);
		}
	}

	/**
	 * The old name is compared case-insensitively, and on a mismatch the name stays as it is;
	 * after a rename, requests and connector ids use the new name.
	 */
	public void rename(String nameOld, String nameNew) {
		if (this.name.equalsIgnoreCase(nameOld)) {
			this.name = nameNew;
		}

	}

}
