/*
 * Wraps one JSON text received from the server as a JSONObject so callers can classify it and read
 * it without touching raw keys. Most predicates compare the top-level update-type field, ignoring
 * case, against fixed event names. Others look at message-id, status or authRequired. The getters
 * turn the arrays of scenes, sources, profiles, scene collections, transitions and filters into
 * objects of the V4 model classes. Several readers use getString or getJSONArray, which throw
 * JSONException when the key is absent, so callers must first check the matching predicate or know
 * which request the reply answers.
 */
package app.integrations.obs.v2;

import app.core.utilities.Pref;
import app.integrations.obs.pluginv4.ObsProfileV4;
import app.integrations.obs.pluginv4.ObsSceneCollectionV4;
import app.integrations.obs.pluginv4.ObsSceneV4;
import app.integrations.obs.pluginv4.ObsSourceV4;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsResultMessage extends JSONObject {

    /**
     * These are the four codes processAuth can return. It returns exactly one of them for every
     * message that has an authRequired field.
     */
    public static final int RESULT_AUTH_NOT_REQUIRED = 90099;
    public static final int RESULT_AUTH_CODE_OK = 90100;
    public static final int RESULT_AUTH_CODE_NO_CHALLENGE = 90101;
    public static final int RESULT_AUTH_CODE_NO_SALT = 90102;

    /**
     * These are the values of the status field that isError, isSucces and getErrorMessage compare
     * against, ignoring case.
     */
    public static final String OBS_STATUS_ERROR = "error";
    public static final String OBS_STATUS_OK = "ok";
    /**
     * These event names are matched against the update-type field. Every predicate uses
     * equalsIgnoreCase, so "heartbeat" in lower case also counts as a heartbeat.
     */
    public static final String OBS_UPDATE_TYPE_HEARTBEAT = "Heartbeat";
    public static final String OBS_UPDATE_TYPE_SCENE_CHANGE = "SwitchScenes";
    public static final String OBS_UPDATE_TYPE_SOURCE_VOLUME_CHANGE = "SourceVolumeChanged";
    public static final String OBS_UPDATE_TYPE_STARTING = "RecordingStarting";
    public static final String OBS_UPDATE_TYPE_STARTED = "RecordingStarted";
    public static final String OBS_UPDATE_TYPE_STOPPING = "RecordingStopping";
    public static final String OBS_UPDATE_TYPE_STOPPED = "RecordingStopped";
    public static final String OBS_UPDATE_TYPE_PAUSED = "RecordingPaused";
    public static final String OBS_UPDATE_TYPE_RESUMED = "RecordingResumed";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTING = "ReplayStarting";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTED = "ReplayStarted";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPING = "ReplayStopping";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPED = "ReplayStopped";
    public static final String OBS_UPDATE_TYPE_SOURCE_RENAMED = "SourceRenamed";
    public static final String OBS_UPDATE_TYPE_SOURCE_CREATED = "SourceCreated";
    public static final String OBS_UPDATE_TYPE_SOURCE_DESTROYED = "SourceDestroyed";
    public static final String OBS_UPDATE_TYPE_SCENES_CHANGED = "ScenesChanged";
    public static final String OBS_UPDATE_TYPE_PREVIEW_SCENE_CHANGED = "PreviewSceneChanged";
    public static final String OBS_UPDATE_TYPE_PROFILE_LIST_CHANGED = "ProfileListChanged";
    public static final String OBS_UPDATE_TYPE_PROFILE_CHANGED = "ProfileChanged";
    public static final String OBS_UPDATE_TYPE_SWITCH_TRANSITION = "SwitchTransition";
    public static final String OBS_UPDATE_TYPE_SOURCE_FILTER_VISIBILITY_CHANGED = "SourceFilterVisibilityChanged";
    public static final String OBS_UPDATE_TYPE_STREAM_STARTING = "StreamStarting";
    public static final String OBS_UPDATE_TYPE_STREAM_STARTED = "StreamStarted";
    public static final String OBS_UPDATE_TYPE_STREAM_STOPPING = "StreamStopping";
    public static final String OBS_UPDATE_TYPE_STREAM_STOPPED = "StreamStopped";
    public static final String OBS_UPDATE_TYPE_SCENE_ITEM_VISIBILITY_CHANGED = "SceneItemVisibilityChanged";
    public static final String OBS_UPDATE_TYPE_SOURCE_MUTE_STATE_CHANGED = "SourceMuteStateChanged";
    public static final String OBS_UPDATE_TYPE_STREAM_STATUS = "StreamStatus";
    public static final String OBS_UPDATE_TYPE_RECORDING_STATUS = "RecordingStatus";

    /**
     * Parsing happens in the JSONObject constructor, so malformed text throws JSONException here
     * and no half-built message exists.
     */
    public ObsResultMessage(String message) {
        super(message);
    }

    /**
     * A message counts as a reply to a request exactly when it carries message-id. Event pushes
     * without that key return false.
     */
    public boolean isResponse() {
        return has("message-id");
    }

    public boolean isMatching(ObsMessage msg) {
        // getString throws when message-id is missing, so call isResponse first. The comparison
        // ignores case, so an id "AB1" matches a request id "ab1".
        final String id = getString("message-id");
        return id.equalsIgnoreCase(msg.getId());
    }

    public boolean isExiting() {
        // Every update-type predicate checks has before getString, so a reply without the field
        // yields false instead of throwing.
        if (has("update-type") && getString("update-type").equalsIgnoreCase("Exiting")) {
            return true;
        }
        return false;
    }

    public boolean isProtocolV5() {
        // Reads d.obsWebSocketVersion and takes the part before the first dot. For "5.1.0" the
        // split gives "5", and 5 > 4 returns true. For "4.9.1" it gives 4 and returns false.
        if (has("d") && getJSONObject("d").has("obsWebSocketVersion")) {
            String v = getJSONObject("d").getString("obsWebSocketVersion");
            String[] vSplit = v.split("\\.");
            if (vSplit.length > 0) {
                // A non-numeric major part such as "x.1" makes parseInt throw, which is caught and
                // reported as not version 5. Messages without d or without the version key also
                // return false.
                try {
                    final int major = Integer.parseInt(vSplit[0]);
                    if (major > 4) {
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }

            }
        }
        return false;
    }

    public boolean isHeartBeat() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_HEARTBEAT)) {
            return true;
        }
        return false;
    }

    public boolean isChangingSceneUpdate() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SCENE_CHANGE)) {
            return true;
        }
        return false;
    }

    public boolean isScenesChangedUpdate() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SCENES_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isSourceVolumeUpdate() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_VOLUME_CHANGE)) {
            return true;
        }
        return false;
    }

    public boolean isSourceCreated() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_CREATED)) {
            return true;
        }
        return false;
    }

    public boolean isSourceDestroyed() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_DESTROYED)) {
            return true;
        }
        return false;
    }

    public boolean isSceneItemRemoved() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase("SceneItemRemoved")) {
            return true;
        }
        return false;
    }

    public boolean isSceneItemAdded() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase("SceneItemAdded")) {
            return true;
        }
        return false;
    }

    public boolean isSourceFilterAdded() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase("SourceFilterAdded")) {
            return true;
        }
        return false;
    }

    public boolean isSourceFilterRemoved() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase("SourceFilterRemoved")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for any of the six recording transitions: starting, started, stopping, stopped,
     * paused and resumed. Callers must read update-type again to tell which one it was.
     */
    public boolean isRecordingStateUpdate() {
        if (has("update-type") && (getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STARTING)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STARTED)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STOPPING)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STOPPED)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PAUSED)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_RESUMED))) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same pattern for the four streaming transitions. Pause and resume have no
     * streaming counterpart here.
     */
    public boolean isStreamingStateUpdate() {
        if (has("update-type") && (getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STARTED)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STARTING)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STOPPING)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STOPPED))) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same pattern for the four replay-buffer transitions.
     */
    public boolean isReplayBufferStateUpdate() {
        if (has("update-type") && (getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTED)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTING)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPING)
                || getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPED))) {
            return true;
        }
        return false;
    }

    public boolean isSceneRenamed() {
        // Besides the event name, newName, previousName and sourceType must all be top-level keys,
        // and sourceType must be "scene". Renames of ordinary sources therefore return false even
        // though they share the SourceRenamed event.
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_RENAMED)
                && has("newName")
                && has("previousName")
                && has("sourceType") && getString("sourceType").equalsIgnoreCase("scene")) {
            return true;
        }
        return false;
    }

    public boolean isPreviewSceneChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PREVIEW_SCENE_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isProfileListChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PROFILE_LIST_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isProfileChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PROFILE_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isSceneCollectionChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase("SceneCollectionChanged")) {
            return true;
        }
        return false;
    }

    public boolean isTransitionSwitched() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SWITCH_TRANSITION)) {
            return true;
        }
        return false;
    }

    public boolean isSourceFilterVisibilityChanged() {
        // Also requires filterEnabled, sourceName and filterName to be present, so a handler that
        // gets true can read all three without a missing-key exception.
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_FILTER_VISIBILITY_CHANGED)
                && has("filterEnabled")
                && has("sourceName")
                && has("filterName")) {
            return true;
        }
        return false;
    }

    public boolean isSourceVisibilityChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SCENE_ITEM_VISIBILITY_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isSourceMuteStateChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_MUTE_STATE_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isStreamStatsUpdate() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STATUS)) {
            return true;
        }
        return false;
    }

    public boolean isRecordingStatsUpdate() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_RECORDING_STATUS)) {
            return true;
        }
        return false;
    }

    public boolean isStudioModeChanged() {
        if (has("update-type") && getString("update-type").equalsIgnoreCase("StudioModeSwitched")) {
            return true;
        }
        return false;
    }

    /**
     * isError and isSucces are both false when status is absent or holds any other value, so they
     * are not complements of each other.
     */
    public boolean isError() {
        if (has("status") && getString("status").equalsIgnoreCase(OBS_STATUS_ERROR)) {
            return true;
        }
        return false;
    }

    public boolean isSucces() {
        if (has("status") && getString("status").equalsIgnoreCase(OBS_STATUS_OK)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the error field when status is error, and a fixed fallback text when that field is
     * missing. Every non-error message gets an empty string, so an empty result means no error was
     * reported.
     */
    public String getErrorMessage() {
        if (has("status") && getString("status").equalsIgnoreCase(OBS_STATUS_ERROR)) {
            if (has("error")) {
                return getString("error");
            } else {
                return "General unknown error";
            }
        }
        return "";
    }

    /**
     * The reply to an auth query is recognised solely by the presence of authRequired, whether its
     * value is true or false.
     */
    public boolean isAuthorisationResponse() {
        return has("authRequired");
    }

    public int processAuth() {
        // getBoolean throws if authRequired is absent, so call isAuthorisationResponse first. When
        // it is true, challenge is checked before salt, so a reply lacking both yields the
        // no-challenge code.
        if (getBoolean("authRequired")) {
            if (!has("challenge")) {
                return RESULT_AUTH_CODE_NO_CHALLENGE;
            }
            if (!has("salt")) {
                return RESULT_AUTH_CODE_NO_SALT;
            }
            return RESULT_AUTH_CODE_OK;
        }
        return RESULT_AUTH_NOT_REQUIRED;
    }

    public ObsMessage getValidAuthRequestMessage() {
        final String password = Pref.get().getObsPassword();
        // Builds the response in two chained steps: first a hash of the stored password plus salt,
        // then a hash of that result plus challenge. optString turns a missing salt or challenge
        // into an empty string, so run processAuth first to be sure both exist.
        final String secret = Obs.hashEncode(password + optString("salt"));
        final String response = Obs.hashEncode(secret + optString("challenge"));
        // Packs the answer into an Authenticate request under the auth key. The caller still has
        // to send it.
        ObsMessage authorizeMessage = new ObsMessage("Authenticate");
        authorizeMessage.addData("auth", response);
        return authorizeMessage;
    }

    /**
     * A missing scenes key yields an empty list. However, each scene entry must have a name and a
     * sources array, or getString or getJSONArray throws and no list is returned.
     */
    public ArrayList<ObsScene> getScenes() {
        ArrayList<ObsScene> listOfScenes = new ArrayList<ObsScene>();
        if (has("scenes")) {
            final JSONArray scenes = getJSONArray("scenes");
            for (int i = 0; i < scenes.length(); i++) {
                // The cast assumes every array element is an object. Any other element type throws
                // ClassCastException.
                final JSONObject scene = (JSONObject) scenes.get(i);
                final JSONArray sources = scene.getJSONArray("sources");
                ArrayList<String> newSources = new ArrayList<String>();
                // The private helper flattens groups depth-first. A scene with sources A, group G
                // holding B and C, then D gets the list A, G, B, C, D.
                newSources.addAll(getSources(sources));
                ObsScene newScene = new ObsSceneV4();
                newScene.setName(scene.getString("name"));
                newScene.setSources(newSources);

                listOfScenes.add(newScene);
            }
        }
        return listOfScenes;
    }

    /**
     * optString yields an empty string when current-scene is absent instead of throwing.
     */
    public String getCurrentScene() {
        return this.optString("current-scene");
    }

    /**
     * Works recursively. Every entry contributes its own name first, and a group then appends its
     * groupChildren names, which handles nested groups at any depth. Entries without a type are
     * added as plain names.
     */
    private ArrayList<String> getSources(JSONArray sources) {
        ArrayList<String> srcs = new ArrayList<String>();
        for (int j = 0; j < sources.length(); j++) {
            final JSONObject source = sources.getJSONObject(j);
            srcs.add(source.getString("name"));
            if (source.has("type")) {
                final String type = source.getString("type");
                if (type.equalsIgnoreCase("group") && source.has("groupChildren")) {
                    srcs.addAll(getSources(source.getJSONArray("groupChildren")));
                }
            }
        }
        return srcs;
    }

    /**
     * Unlike getScenes, missing name, type or typeId fields become empty strings through
     * optString. Malformed entries therefore still produce ObsSourceV4 objects rather than
     * exceptions.
     */
    public ArrayList<ObsSource> getSources() {
        ArrayList<ObsSource> listOfSources = new ArrayList<ObsSource>();
        if (has("sources")) {
            final JSONArray sources = getJSONArray("sources");
            for (int i = 0; i < sources.length(); i++) {
                final JSONObject source = (JSONObject) sources.get(i);

                final String name = source.optString("name");
                final String type = source.optString("type");
                final String typeId = source.optString("typeId");

                ObsSourceV4 src = new ObsSourceV4(name, type, typeId);

                listOfSources.add(src);
            }
        }
        return listOfSources;
    }

    /**
     * ParameterId names the key holding each profile's name, so one parser serves replies that use
     * different field names. The profiles key must be present or getJSONArray throws.
     */
    public ArrayList<ObsProfile> getProfiles(String ParameterId) {
        ArrayList<ObsProfile> listOfProfiles = new ArrayList<ObsProfile>();
        final JSONArray profiles = getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            final JSONObject profile = (JSONObject) profiles.get(i);
            listOfProfiles.add(new ObsProfileV4(profile.getString(ParameterId)));
        }
        return listOfProfiles;
    }

    /**
     * Each entry's sc-name becomes one ObsSceneCollectionV4. Unlike the has-guarded getScenes,
     * both the array and the key are mandatory.
     */
    public ArrayList<ObsSceneCollection> getSceneCollections() {
        ArrayList<ObsSceneCollection> listOfSceneCollections = new ArrayList<ObsSceneCollection>();
        final JSONArray profiles = getJSONArray("scene-collections");
        for (int i = 0; i < profiles.length(); i++) {
            listOfSceneCollections.add(new ObsSceneCollectionV4(profiles.getJSONObject(i).getString("sc-name")));
        }
        return listOfSceneCollections;
    }

    /**
     * Keeps only the name of each transition, in the order the server sent them. A missing
     * transitions array throws.
     */
    public ArrayList<String> getTransitions() {
        ArrayList<String> listOfTransitions = new ArrayList<String>();
        final JSONArray transitions = getJSONArray("transitions");
        for (int i = 0; i < transitions.length(); i++) {
            final JSONObject transition = (JSONObject) transitions.get(i);
            listOfTransitions.add(transition.getString("name"));
        }
        return listOfTransitions;
    }

    /**
     * The filters reply carries no source name of its own, so the caller passes the source the
     * request was made for, and every created filter is tied to it.
     */
    public ArrayList<ObsSourceFilter> getFilters(String sourceName) {
        ArrayList<ObsSourceFilter> listOfFilters = new ArrayList<ObsSourceFilter>();
        final JSONArray filters = getJSONArray("filters");
        for (int i = 0; i < filters.length(); i++) {
            final JSONObject filter = (JSONObject) filters.get(i);
            final String filterName = filter.getString("name");
            filter.getBoolean("enabled");
            final ObsSourceFilter sf = new ObsSourceFilter(filterName, sourceName);
            listOfFilters.add(sf);
        }
        return listOfFilters;
    }

    /**
     * Collects the global audio inputs in a fixed order: desktop-1, desktop-2, then mic-1 through
     * mic-4. Absent keys are skipped, so the list holds between zero and six names.
     */
    public ArrayList<String> getSpecialSources() {
        ArrayList<String> sources = new ArrayList<String>();
        if (has("desktop-1")) {
            sources.add(getString("desktop-1"));
        }
        if (has("desktop-2")) {
            sources.add(getString("desktop-2"));
        }
        if (has("mic-1")) {
            sources.add(getString("mic-1"));
        }
        if (has("mic-2")) {
            sources.add(getString("mic-2"));
        }
        if (has("mic-3")) {
            sources.add(getString("mic-3"));
        }
        if (has("mic-4")) {
            sources.add(getString("mic-4"));
        }
        return sources;
    }
}
