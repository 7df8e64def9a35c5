/*
 * Wraps one OBS WebSocket v5 protocol message as a JSONObject whose "op" number picks the message
 * kind and whose "d" object holds its payload. Outgoing messages are built by the int and request
 * constructors, which create "d" first and then fill it through addData. Incoming text goes
 * through the String constructor, which also caches "op" in a field. Readers then test the kind
 * with the isValid checks and pull typed values from d.responseData (request results) or
 * d.eventData (events). When a key is absent, most of them return "", false, 0, null or an empty
 * list.
 */
package app.integrations.obs.pluginv5;

import app.integrations.obs.v2.ObsProfile;
import app.integrations.obs.v2.ObsScene;
import app.integrations.obs.v2.ObsSceneCollection;
import app.integrations.obs.v2.ObsSource;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsV5Message extends JSONObject {
	/**
	 * Cached copy of the "op" value; -1 marks a message whose op was never set, such as one from
	 * the no-argument constructor or parsed text without "op". Most kind checks read this field
	 * rather than the JSON.
	 */
	private int op = -1;
	/**
	 * Request id used to pair a result with its request; null until a constructor or setId assigns
	 * it.
	 */
	protected String id;

	/**
	 * Creates an empty object with no "d", so every addData call on it does nothing until a "d"
	 * object is put in.
	 */
	public ObsV5Message() {
	}

	/**
	 * Parses received text, which must hold a "d" object: getRequestId reads it with
	 * getJSONObject, which throws JSONException when the key is absent.
	 */
	public ObsV5Message(String message) {
		super(message);

		if (this.has("op")) {
			op = this.getInt("op");
		}

		// Messages without a requestId, such as events, get a local random id of "tp" followed by
		// a possibly negative long, so getId() is never blank after parsing.
		if (getRequestId().isBlank()) {
			Random rnd = new Random();
			this.id = "tp" + rnd.nextLong();
		} else {
			this.id = getRequestId();
		}

	}

	/**
	 * Example: new ObsV5Message(1) yields {"op":1,"d":{"rpcVersion":1}}. "d" must be put before
	 * addData, because addData only writes into an existing "d". No id is assigned here.
	 */
	public ObsV5Message(int op) {
		super();
		this.op = op;
		this.put("op", op);
		this.put("d", new JSONObject());
		this.addData("rpcVersion", 1);
	}

	/**
	 * Builds an op 6 request with a fresh random id, stored both in the id field and in
	 * d.requestId so the matching op 7 result can be paired through getRequestId.
	 */
	public ObsV5Message(String requestString, JSONObject requestData) {
		super();
		this.op = 6;
		this.put("op", 6);
		this.put("d", new JSONObject());
		this.addData("requestType", requestString);

		Random rnd = new Random();
		this.id = "tp" + rnd.nextLong();

		this.addData("requestId", this.id);
		this.addData("requestData", requestData);
	}

	/**
	 * Same as the two-argument request constructor, but the given id is written into d.requestId
	 * only; the id field keeps its default unless setId is called.
	 */
	public ObsV5Message(String requestString, JSONObject requestData, String id) {
		super();
		this.op = 6;
		this.put("op", 6);
		this.put("d", new JSONObject());
		this.addData("requestType", requestString);

		this.addData("requestId", id);
		this.addData("requestData", requestData);
	}

	public int getOp() {
		return this.op;
	}

	/**
	 * Changes only the cached field; the "op" key in the JSON, which getResults and toString use,
	 * keeps its old value.
	 */
	public void setOp(int op) {
		this.op = op;
	}


	public String getId() {
		return this.id;
	}

	/**
	 * All addData overloads skip the write without notice when "d" is missing; the JSONObject
	 * overload is private and used by the request constructors.
	 */
	public void addData(String key, String value) {
		if (this.has("d")) {
			this.getJSONObject("d").put(key, value);
		}
	}

	public void addData(String key, int value) {
		if (this.has("d")) {
			this.getJSONObject("d").put(key, value);
		}
	}

	private void addData(String key, JSONObject value) {
		if (this.has("d")) {
			this.getJSONObject("d").put(key, value);
		}
	}

	public void addData(String key, JSONArray value) {
		if (this.has("d")) {
			this.getJSONObject("d").put(key, value);
		}
	}


	/**
	 * The server's op 0 message carries d.authentication when a password is needed; getSalt and
	 * getChallenge then read its salt and challenge.
	 */
	public boolean requiresAuthentication() {
		JSONObject data = this.optJSONObject("d");

		if (data != null) {
			return data.has("authentication");
		}

		return false;
	}

	/**
	 * Returns "" when "d" or "authentication" is missing, and also when authentication has no
	 * salt, since optString defaults to "".
	 */
	public String getSalt() {
		JSONObject data = this.optJSONObject("d");

		if (data != null) {
			if (data.has("authentication")) {
				return data.getJSONObject("authentication").optString("salt");
			}
		}

		return "";
	}

	public String getChallenge() {
		JSONObject data = this.optJSONObject("d");

		if (data != null) {
			if (data.has("authentication")) {
				return data.getJSONObject("authentication").optString("challenge");
			}
		}

		return "";
	}


	/**
	 * Only for op: 7
	 */
	public boolean isValidRequestResult() {
		// True only for an op 7 result whose requestStatus.code is 100; a missing code reads as 0
		// and counts as failure.
		if (this.getOp() == 7) {
			if (this.has("d") && this.getJSONObject("d").has("requestStatus")) {
				if (this.getJSONObject("d").getJSONObject("requestStatus").optInt("code") == 100) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isRequestFor(String key) {
		// Compares requestType ignoring case, and only for successful results, so a failed
		// GetSceneList result never matches "GetSceneList".
		if (this.isValidRequestResult()) {
			JSONObject data = this.getJSONObject("d");
			return data.optString("requestType").equalsIgnoreCase(key);
		}

		return false;
	}

	public String getRequestFor() {
		// Returns "" for failed or non-op 7 messages even when they name a requestType;
		// getRequestType reads the field whatever the status.
		if (this.isValidRequestResult()) {
			JSONObject data = this.getJSONObject("d");
			return data.optString("requestType");
		}

		return "";
	}
	/**
	 * /Only for op: 7
	 */


	/**
	 * Only for op: 5
	 */
	public boolean isValidEventResult() {
		// An op 5 message counts as an event only when d.eventType is present.
		if (this.getOp() == 5 && this.has("d") && this.getJSONObject("d").has("eventType")) {
			return true;
		}

		return false;
	}

	public boolean isEventFor(String key) {
		if (this.isValidEventResult()) {
			JSONObject data = this.getJSONObject("d");
			return data.optString("eventType").equalsIgnoreCase(key);
		}

		return false;
	}

	/**
	 * /Only for op: 5
	 */


	/**
	 * Response and Request
	 */

	public String getRequestId() {
		// Returns "" when d has no requestId, which the String constructor takes as the signal to
		// generate a local id.
		JSONObject data = this.getJSONObject("d");
		if (data != null) {
			return data.optString("requestId");
		}

		return "";
	}

	public String getRequestType() {
		JSONObject data = this.getJSONObject("d");
		if (data != null) {
			return data.optString("requestType");
		}

		return "";
	}

	/**
	 * Payload of a request result; null when absent or not an object, which most getters below
	 * treat as "no data".
	 */
	public JSONObject getResponseData() {
		JSONObject data = this.getJSONObject("d");

		if (data != null) {
			return data.optJSONObject("responseData");
		}

		return null;
	}

	/**
	 * The status object carries the code that isValidRequestResult compares with 100 and the
	 * comment used by getRequestFailureMsg.
	 */
	public JSONObject getResponseStatus() {
		JSONObject data = this.getJSONObject("d");

		if (data != null) {
			return data.optJSONObject("requestStatus");
		}

		return null;
	}

	/**
	 * /Response and Request
	 */


	/**
	 * EXTRACT DATA
	 */
	/// ////////// SCENES ////////////////////////////

	public ArrayList<ObsScene> getScenes() {
		ArrayList<ObsScene> listOfScenes = new ArrayList<>();
		JSONObject data = this.getJSONObject("d");
		// Requires d.responseData.scenes; a missing key or a scene without sceneName throws
		// JSONException, while a missing sceneUuid becomes "-".
		JSONArray scenes = data.getJSONObject("responseData").getJSONArray("scenes");

		for (int i = 0; i < scenes.length(); i++) {
			// The cast throws ClassCastException when an entry is not an object.
			JSONObject scene = (JSONObject) scenes.get(i);
			ObsSceneV5 newScene = new ObsSceneV5();
			newScene.setName(scene.getString("sceneName"));
			newScene.setId(scene.optString("sceneUuid", "-"));
			listOfScenes.add(newScene);
		}

		return listOfScenes;
	}

	/////// SOURCES
	public ArrayList<ObsSource> getSources() {
		ArrayList<ObsSource> listOfSources = new ArrayList<>();
		JSONObject data = this.getJSONObject("d");
		// Each input becomes an ObsSourceV5 built from inputName, inputKind and
		// unversionedInputKind, with missing fields read as "".
		JSONArray sources = data.getJSONObject("responseData").getJSONArray("inputs");

		for (int i = 0; i < sources.length(); i++) {
			JSONObject source = (JSONObject) sources.get(i);
			String name = source.optString("inputName");
			String type = source.optString("inputKind");
			String typeId = source.optString("unversionedInputKind");
			ObsSourceV5 src = new ObsSourceV5(name, type, typeId);
			listOfSources.add(src);
		}

		return listOfSources;
	}

	// LIST OF SCENE COLLECTIONS
	public ArrayList<ObsSceneCollection> getSceneCollections() {
		ArrayList<ObsSceneCollection> listOfSceneCollections = new ArrayList<>();
		JSONObject data = this.getJSONObject("d");
		// Entries here are plain strings, not objects; getString throws on a non-string entry.
		JSONArray scenecollections = data.getJSONObject("responseData").getJSONArray("sceneCollections");

		for (int i = 0; i < scenecollections.length(); i++) {
			String name = scenecollections.getString(i);
			if (name != null) {
				ObsSceneCollection src = new ObsSceneCollectionV5(name);
				listOfSceneCollections.add(src);
			}
		}

		return listOfSceneCollections;
	}

	// LIST OF PROFILES
	public ArrayList<ObsProfile> getProfiles() {
		ArrayList<ObsProfile> listOfProfiles = new ArrayList<>();
		JSONObject data = this.getJSONObject("d");
		JSONArray profiles = data.getJSONObject("responseData").getJSONArray("profiles");

		for (int i = 0; i < profiles.length(); i++) {
			String name = profiles.getString(i);
			if (name != null) {
				ObsProfile src = new ObsProfileV5(name);
				listOfProfiles.add(src);
			}
		}

		return listOfProfiles;
	}

	public ArrayList<String> getTransitions() {
		ArrayList<String> result = new ArrayList<>();

		// Unlike the scene and source readers, returns an empty list instead of throwing when
		// responseData or transitions is missing.
		JSONObject responseData = this.getResponseData();
		if (responseData != null && responseData.has("transitions")) {
			JSONArray transitions = responseData.getJSONArray("transitions");
			if (transitions != null) {
				for (int i = 0; i < transitions.length(); i++) {
					result.add(transitions.getJSONObject(i).optString("transitionName"));
				}

				return result;
			}
		}

		return result;
	}

	/// ////////// / SCENES ////////////////////////////

	// CURRENT STREAM STATE
	public boolean isOutputActive() {
		JSONObject data = this.getJSONObject("d");
		if (data != null) {
			// Reads responseData with getJSONObject, so a message without it throws instead of
			// returning false; a missing outputActive gives false.
			JSONObject response = data.getJSONObject("responseData");
			if (response != null) {
				return response.optBoolean("outputActive", false);
			}
		}

		return false;
	}

	// current scene
	public String getCurrentScene() {
		// Returns null rather than "" when the name is missing, so callers must check for null.
		JSONObject response = this.getResponseData();
		if (response != null && response.has("currentProgramSceneName")) {
			return response.optString("currentProgramSceneName", null);
		}

		return null;
	}

	public String getCurrentPreviewScene() {
		JSONObject response = this.getResponseData();
		if (response != null && response.has("currentPreviewSceneName")) {
			return response.optString("currentPreviewSceneName", null);
		}

		return null;
	}

	public boolean isStudioModeActive() {
		JSONObject response = this.getResponseData();
		if (response != null && response.has("studioModeEnabled")) {
			return response.optBoolean("studioModeEnabled", false);
		}

		return false;
	}

	public ArrayList<ObsSceneItem> getSceneItems(String parentScene) {
		ArrayList<ObsSceneItem> result = new ArrayList<>();

		JSONObject response = this.getResponseData();
		if (response != null) {
			// When responseData exists, sceneItems must be an array or getJSONArray throws.
			// Missing names and kinds become "-", missing ids and indexes 0, and parentScene is
			// stored on every item.
			JSONArray sources = response.getJSONArray("sceneItems");
			for (int i = 0; i < sources.length(); i++) {
				JSONObject source = (JSONObject) sources.get(i);
				String name = source.optString("sourceName", "-");
				String type = source.optString("inputKind", "-");
				int id = source.optInt("sceneItemId");
				int index = source.optInt("sceneItemIndex");

				ObsSceneItem item = new ObsSceneItem(name, type, id, index, parentScene);

				// Only a present, non-null true value marks a group; an absent key, JSON null or
				// false all give false.
				if (source.has("isGroup") && !source.isNull("isGroup") && source.optBoolean("isGroup", false)) {
					item.setIsGroup(true);
				} else {
					item.setIsGroup(false);
				}
				result.add(item);
			}

			return result;
		}

		return result;
	}

	// mixer
	public double getSourceVolumeInDb() {
		JSONObject response = this.getResponseData();
		if (response != null) {
			// 0 is returned both for missing data and for a real level of 0 dB, so the result
			// alone cannot tell them apart.
			if (response.has("inputVolumeDb")) {
				return response.optDouble("inputVolumeDb", 0);
			}
		}

		return 0;
	}

	public boolean getSourceMuteState() {
		JSONObject response = this.getResponseData();
		if (response != null) {
			if (response.has("inputMuted")) {
				return response.optBoolean("inputMuted", false);
			}
		}

		return false;
	}

	/////// PREVIEW
	public String getImageData() {
		JSONObject response = this.getResponseData();
		if (response != null) {
			if (response.has("imageData")) {
				return response.optString("imageData", "");
			}
		}

		return "";
	}

	// getSceneItemEnabled
	public boolean isSceneItemEnabled() {
		JSONObject response = this.getResponseData();
		if (response != null) {
			// A missing sceneItemEnabled reads as disabled.
			return response.optBoolean("sceneItemEnabled", false);
		}

		return false;
	}


	/**
	 * Private helper shared by the event readers below; the public getEventData(String) overload
	 * returns one string field of it.
	 */
	private JSONObject getEventData() {
		JSONObject data = this.getJSONObject("d");
		if (data != null) {
			return data.optJSONObject("eventData");
		}

		return null;
	}

	public String getSceneChangedName() {
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optString("sceneName");
		}

		return "";
	}

	public String getProfileChangedName() {
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optString("profileName");
		}

		return "";
	}

	public String getEventData(String key) {
		// Returns "" both when eventData is missing and when the key is absent.
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optString(key);
		}

		return "";
	}

	public boolean getEventDataBoolean(String key) {
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optBoolean(key);
		}

		return false;
	}

	public double getEventDataDouble(String key) {
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optDouble(key, 0);
		}

		return 0;
	}

	public int getEventDataInt(String key) {
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optInt(key, 0);
		}

		return 0;
	}

	public JSONObject getEventDataJsonObject(String key) {
		// Returns an empty object when eventData is missing but null when eventData exists without
		// the key, so callers must handle both.
		JSONObject eventData = getEventData();
		if (eventData != null) {
			return eventData.optJSONObject(key);
		}

		return new JSONObject();
	}


	/**
	 * Search for a value by tree of keys
	 *
	 * @param paths keys leading to the value, the last one naming the value
	 * @return String
	 */
	public String getRaw(String... paths) {
		// Walks every key but the last with getJSONObject, which throws on a missing key, then
		// reads the last one with optString. Example: getRaw("d", "requestStatus", "comment")
		// returns this.d.requestStatus.comment, or "" when comment is absent. At least one key is
		// required: with none, cnt stays 0 and paths[0] is out of range.
		int size = paths.length;
		int cnt;

		// go to the value
		JSONObject tmp = this;
		for (cnt = 0; cnt < paths.length - 1; cnt++) {
			if (tmp == null) {
				return "";
			}
			tmp = tmp.getJSONObject(paths[cnt]);
		}


		if (tmp != null) {
			return tmp.optString(paths[cnt], "");
		}

		return "";
	}

	public ArrayList<ObsBatchMessageResultItem> getResults() {
		ArrayList<ObsBatchMessageResultItem> results = new ArrayList<>();

		// Reads "op" from the JSON rather than the cached field, so it throws when the key is
		// missing and ignores setOp. Each entry of d.results becomes an ObsBatchMessageResultItem,
		// in the order received.
		if (this.getInt("op") == 9) {
			JSONObject data = this.getJSONObject("d");
			if (data != null && data.has("results")) {
				JSONArray resultJson = data.getJSONArray("results");
				for (int i = 0; i < resultJson.length(); i++) {
					results.add(new ObsBatchMessageResultItem(resultJson.getJSONObject(i)));
				}

				return results;
			}
		}

		return results;
	}

	public String getRequestFailureMsg() {
		if (this.getOp() == 7) {
			JSONObject data = this.optJSONObject("d");
			if (data != null) {
				String type = data.optString("requestType");
				JSONObject status = data.optJSONObject("requestStatus");
				if (status != null) {
					String msg = status.optString("comment");
					int code = status.optInt("code");
					// Example: requestType "GetSceneList" with requestStatus
					// {"code":123,"comment":"x"} yields "Code: 123, Type: GetSceneList: x"; a
					// missing code shows as 0.
					return "Code: " + code + ", Type: " + type + ": " + msg;
				}
			}
		}

		// Non-op 7 messages, and those lacking d or requestStatus, fall through to the whole JSON
		// text.
		return "Unknown error, could not parse message: " + this.toString();
	}

	public void setId(String val) {
		this.id = val;
	}

	public ArrayList<String> getObsKeys() {
		ArrayList<String> result = new ArrayList<>();

		JSONObject response = this.getResponseData();
		if (response != null) {
			JSONArray keys = response.getJSONArray("hotkeys");
			for (int i = 0; i < keys.length(); i++) {
				// hotkeys must be an array of strings; the cast throws ClassCastException on any
				// other element type.
				String key = (String) keys.get(i);
				if (key != null) {
					result.add(key);
				}

			}

			return result;
		}

		return result;
	}
}
