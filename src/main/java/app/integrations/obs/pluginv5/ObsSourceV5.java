/*
 * Source model for the v5 protocol. It queues requests for filters, volume, mute state and
 * visibility, all addressed by the source's name, and logs an error instead when the source is
 * invalid or the scene name is empty. The calls that take isDuringInit choose between the
 * initialisation queue and the normal queue. The get…Message builders at the end do not queue
 * anything; they return requests whose id is the source name, so the caller can send or batch
 * them.
 */
package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsSource;
import app.utils.Tools;

import org.json.JSONObject;

public class ObsSourceV5 extends ObsSource {

	private String inputKind = "";
	
	public ObsSourceV5(String name) {
		super(name);
	}
	
	public ObsSourceV5(String name, String type, String typeId) {
		super(name, type, typeId);
	}
	
	@Override
	public void requestFilters() {
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", getName());
			ObsV5Message getSourceMessage = new ObsV5Message("GetSourceFilterList",data);
			// The new message's id is stored on the source before queueing, the same pattern used
			// for the volume and mute requests below.
			setTemporaryRequestId(getSourceMessage.getId());
			Obs.get().addMessageToQueue(getSourceMessage);
		} else {
			Logger.get().logError("OBS", "Failed to request filters for source. Source is not valid");
		}
	}
	
	@Override
	protected ObsMessage getRequestAudioState() {
		return null;
	}

	@Override
	protected ObsMessage getRequestFilters() {
		return null;
	}

	@Override
	protected void addFilter(String filterName) {
		Logger.get().logError("OBS", "Not implemented for v5 plugin. (Add new filter)");
	}

	@Override
	protected void removeFilter(String filterName) {
		Logger.get().logError("OBS", "Not implemented for v5 plugin. (RRemove existing filter)");
	}

	public void requestMuteState() {
		Logger.get().logError("OBS", "Not implemented for v5 plugin. (Request Source Mute states)");
	}

	@Override
	public void requestAudioState(boolean isDuringInit) {
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("inputName", getName());
			ObsV5Message getSourceMessage = new ObsV5Message("GetInputVolume", data);
			setTemporaryRequestId(getSourceMessage.getId());
			// During initialisation the request goes on the separate init queue instead of the
			// normal one.
			if(isDuringInit) {
				Obs.get().addMessageToQueueDuringInit(getSourceMessage);
			} else {
				Obs.get().addMessageToQueue(getSourceMessage);
			}
		} else {
			Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
		}
	}

	@Override
	protected void requestMuteState(boolean isDuringInit) {
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("inputName", getName());
			ObsV5Message getSourceMessage = new ObsV5Message("GetInputMute", data);
			setTemporaryRequestId(getSourceMessage.getId());
			if(isDuringInit) {
				Obs.get().addMessageToQueueDuringInit(getSourceMessage);
			} else {
				Obs.get().addMessageToQueue(getSourceMessage);
			}
		} else {
			Logger.get().logError("OBS", "Failed to request mute state for source. Source is not valid");
		}
	}

	@Override
	public void toggleVisibility(String sceneName) {
		if(!isValid() || Tools.isNullOrEmpty(sceneName)) {
			Logger.get().logError("OBS", "Could not toggle visibility of this source. (Scene name: " + sceneName + ") (Source name: " + getName() + ")");
		}
	}

	@Override
	public void setVisible(String sceneName, boolean isVisible) {
		// Both checks must pass: a valid source and a non-empty scene name. Otherwise nothing is
		// sent and the error log lists the scene, the source and the requested state.
		if(isValid() && !Tools.isNullOrEmpty(sceneName)) {
			JSONObject data = new JSONObject();
			data.put("sceneName", sceneName);
			data.put("sceneItemId", getName());
			data.put("sceneItemEnabled", isVisible);
			Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
		} else {
			Logger.get().logError("OBS", "Could not set visibility of this source. (Scene name: " + sceneName + ") (Source name: " + getName() + ") (State: " + isVisible + ")");
		}
	}

	public ObsV5Message getRequestVisibilityMessage(String sceneName) {
		JSONObject data = new JSONObject();
		data.put("sceneName", sceneName);
		data.put("sceneItemId", getName());
		// The request id is the source name, as in the volume and mute builders below.
		return new ObsV5Message("GetSceneItemEnabled", data, getName());
	}

	public ObsV5Message getRequestVolumeMessage() {
		JSONObject data = new JSONObject();
		data.put("inputName", getName());
		return new ObsV5Message("GetInputVolume", data, getName());
	}
	
	public ObsV5Message getRequestMuteStateMessage() {
		JSONObject data = new JSONObject();
		data.put("inputName", getName());
		return new ObsV5Message("GetInputMute", data, getName());
	}
}
