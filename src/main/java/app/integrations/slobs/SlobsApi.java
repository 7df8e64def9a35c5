/*
 * Builds the JSON-RPC 2.0 request strings sent to Streamlabs Desktop over its named pipe, and
 * turns incoming monitoring messages into application state. Every request starts from
 * createBaseMessage, which supplies the version and a random id. Each builder then adds a method
 * name and a params object: its resource field names the target service or object, and its
 * optional args array carries the call's arguments. The constants hold the method, attribute and
 * status strings shared by these builders and the request threads. handleIncomingMessage works the
 * other way, matching event names in the raw message text and storing the scene, item visibility,
 * streaming or recording state.
 */
package app.integrations.slobs;

import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.utils.StateStore;

import java.util.Random;

import org.json.JSONObject;

public class SlobsApi {
    /**
     * Path of the Streamlabs Desktop named pipe that the request threads open with
     * RandomAccessFile.
     */
    public static final String SERVER_PIPED_NAME = "\\\\\\\\.\\\\pipe\\\\slobs";
    public static final String STATE_RECORDING = "SLOBS_STATE_RECORDING";
    public static final String STATE_RECORDING_PRETTY = "Streamlabs Desktop Recording state";
    /**
     * Keys of the request and reply envelopes. The same "id" string also serves as the scene id
     * parameter and as the item id in results.
     */
    public static final String MSG_ATTRIBUTE_MESSAGE_ID = "id";
    public static final String MSG_ATTRIBUTE_RESULT = "result";
    public static final String MSG_ATTRIBUTE_RESULT_RESOURCE_ID = "resourceId";
    public static String MSG_ATTRIBUTE_METHOD = "method";
    public static String MSG_ATTRIBUTE_PARAMS = "params";
    public static String MSG_ATTRIBUTE_PARAM_RESOURCE = "resource";
    public static String MSG_ATTRIBUTE_PARAM_SCENE_ID = "id";
    public static String MSG_ATTRIBUTE_RESULT_ITEM_NAME = "name";
    public static String MSG_ATTRIBUTE_RESULT_ITEM_ID = "id";
    public static String MSG_ATTRIBUTE_RESULT_ITEM_RESOURCEID = "resourceId";
    /**
     * Method names are sent unchanged as the method field; the resource parameter decides which
     * service or object receives them.
     */
    public static String METHOD_GET_SCENES = "getScenes";
    public static String METHOD_GET_SOURCES = "getSources";
    public static String METHOD_GET_ITEMS = "getItems";
    public static String METHOD_ACTIVATE_SCENE = "makeSceneActive";
    public static String METHOD_GET_GENERIC_STATE = "getModel";
    public static String METHOD_TOGGLE_RECORDING = "toggleRecording";
    public static String METHOD_TOGGLE_STREAMING = "toggleStreaming";
    /**
     * Same method name as METHOD_GET_SOURCES; getRequestSoundSourcesMessage sends it to
     * AudioService.
     */
    public static String METHOD_GET_SOUND_SOURCES = "getSources";

    public static String METHOD_SET_MUTE_AUDIO = "setMuted";

    public static String METHOD_SET_VISIBILITY = "setVisibility";
    public static String METHOD_GET_ITEM = "getItem";

    public static String METHOD_ENABLE_STUDIO_MODE = "enableStudioMode";
    public static String METHOD_DISABLE_STUDIO_MODE = "disableStudioMode";

    public static String METHOD_START_REPLAY_BUFFER = "startReplayBuffer";
    public static String METHOD_STOP_REPLAY_BUFFER = "stopReplayBuffer";
    public static String METHOD_SAVE_REPLAY_BUFFER = "saveReplay";

    // monitoring
    public static String MONITOR_SCENE_STATE = "sceneSwitched";
    /**
     * Event names that can be passed to getMonitorFor. handleIncomingMessage instead matches
     * prefixed forms, such as StreamingService.streamingStatusChange, in the raw text.
     */
    public static String METHOD_MONITOR_RECORDING_STATE = "recordingStatus";
    public static String MONITOR_SOURCE_STATE = "sourceUpdated";
    public static String MSG_ATTRIBUTE_STREAMING_STATUS = "streamingStatus";
    public static String MSG_ATTRIBUTE_RECORDING_STATUS = "recordingStatus";
    public static String MONITOR_STREAMING_STATE = "streamingStatusChange";

    /**
     * Status strings as they appear in the data field of streaming and recording notifications;
     * "offline" and "starting" occur in both groups.
     */
    public static String STATUS_RECORDING_OFFLINE = "offline";
    public static String STATUS_RECORDING_ONLINE = "recording";
    public static String STATUS_RECORDING_STARTING = "starting";
    public static String STATUS_RECORDING_STOPPING = "stopping";

    public static String STATUS_STREAMING_ENDING = "ending";
    public static String STATUS_STREAMING_ONLINE = "live";
    public static String STATUS_STREAMING_OFFLINE = "offline";
    public static String STATUS_STREAMING_RECONNECTING = "reconnecting";
    public static String STATUS_STREAMING_STARTING = "starting";


    /**
     * Creates a base msg model.
     *
     * @return JSONObject with jsonrpc and random id
     */
    public static JSONObject createBaseMessage() {
        JSONObject msg = new JSONObject();
        msg.put("jsonrpc", "2.0");
        // The id can be any int, including a negative one. The request threads shown take the next
        // line read as the reply and do not compare it with this id.
        msg.put("id", generateRandomId());
        return msg;
    }

    /**
     * A new Random is created on every call, and any int may come back, so two requests can carry
     * the same id.
     */
    private static int generateRandomId() {
        return (new Random()).nextInt();
    }

    /**
     * Created msg request of all scenes.
     *
     * @return
     */
    public static String getRequestAllScenesMessage() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_GET_SCENES);

        JSONObject params = new JSONObject();
        // ScenesService is addressed by name and no args are sent, so the request covers every
        // scene.
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "ScenesService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * Creates a msg that will activate a scene
     *
     * @param scene
     * @return
     */
    public static String getRequestActivateScene(SlobsDataObject scene) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_ACTIVATE_SCENE);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "ScenesService");
        // args holds one element, the scene's plain id, whereas getRequestItemsFromScene addresses
        // a scene by its full resource id.
        params.put("args", new String[]{scene.getId()});
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * Gets streaming state by calling the getModel on StreamingService
     *
     * @return
     */
    public static String getRequestStreamingState() {
        JSONObject msg = createBaseMessage();
        // getModel asks for a resource's whole state; getRequestAudioDeviceState reuses it against
        // a single audio source.
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_GET_GENERIC_STATE);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "StreamingService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * Toggles streaming by calling the toggleStreaming on StreamingService
     *
     * @return
     */
    public static String getRequestToggleStreaming() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_TOGGLE_STREAMING);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "StreamingService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * Toggles recording by calling the toggleRecording on StreamingService
     *
     * @return
     */
    public static String getRequestToggleRecording() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_TOGGLE_RECORDING);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "StreamingService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * The three replay-buffer builders differ only in the method name; all of them target
     * StreamingService with no args.
     */
    public static String getRequestStartReplayBuffer() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_START_REPLAY_BUFFER);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "StreamingService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    public static String getRequestStopReplayBuffer() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_STOP_REPLAY_BUFFER);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "StreamingService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    public static String getRequestSaveReplayBuffer() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_SAVE_REPLAY_BUFFER);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "StreamingService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }


    public static String getRequestSoundSourcesMessage() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_GET_SOUND_SOURCES);

        JSONObject params = new JSONObject();
        // Addressed to AudioService, unlike the scene item requests that target a scene resource.
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "AudioService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * The audio source id itself is the resource, and args holds a single boolean: true mutes and
     * false unmutes.
     */
    public static String getRequestMuteAudioDevice(String audioSourceId, boolean shouldMute) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_SET_MUTE_AUDIO);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, audioSourceId);
        // The Java boolean array is written out as a one-element JSON array when the message is
        // turned into a string.
        params.put("args", new boolean[]{shouldMute});
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    public static String getRequestAudioDeviceState(String audioSourceId) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_GET_GENERIC_STATE);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, audioSourceId);
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * The scene's full resource id is the resource, with an empty args array;
     * RequestSourcesOfSceneThread reads the result array of this call.
     */
    public static String getRequestItemsFromScene(String sceneId) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_GET_ITEMS);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, sceneId);
        params.put("args", new String[]{});
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * sourceId must be the item's resource id, as returned in the getItem reply; args carries the
     * target visibility.
     */
    public static String getRequestSetVisibilityItem(String sourceId, boolean isVisible) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_SET_VISIBILITY);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, sourceId);
        params.put("args", new boolean[]{isVisible});
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);

        return msg.toString();
    }

    /**
     * getItem goes to the scene resource with the item id as its only argument; the reply's
     * visible and resourceId fields feed getRequestSetVisibilityItem.
     */
    public static String getRequestItemState(String sceneId, String itemId) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_GET_ITEM);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, sceneId);
        params.put("args", new String[]{itemId});
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    /**
     * Generic subscription request: the event becomes the method and the service becomes the
     * resource. For example, service StreamingService with event streamingStatusChange yields
     * method streamingStatusChange on that resource.
     */
    public static String getMonitorFor(String service, String event) {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, event);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, service);
        params.put("args", new String[]{});
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();

    }

    /**
     * Each check is a plain substring test on the raw text, so one message can match several
     * branches and is parsed again for each of them; a null message is ignored.
     */
    public static void handleIncomingMessage(String msg) {
        if (msg == null) return;

        // handles incoming monitoring messages and updates the matching states
        if (msg.contains("ScenesService.sceneSwitched")) {
            JSONObject msgEnvelope = new JSONObject(msg);
            // A scene switch is stored in StateStore under a fixed key holding the scene name,
            // while the other events go through StateAwarenessManager. A matching message that
            // lacks result, data or name throws JSONException to the caller.
            String name = msgEnvelope.getJSONObject("result").getJSONObject("data").getString("name");
            StateStore.getInstance().setStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", name);
        }

        if (msg.contains("ScenesService.itemUpdated")) {
            JSONObject msgEnvelope = new JSONObject(msg);
            // Example: data with id X and visible false stores Hidden under the visibility state's
            // id with X appended, which gives one state per item.
            String sourceId = msgEnvelope.getJSONObject("result").getJSONObject("data").getString("id");
            boolean isVisible = msgEnvelope.getJSONObject("result").getJSONObject("data").getBoolean("visible");
            String value = isVisible ? "Shown" : "Hidden";

            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_SOURCE_VISIBILITY.id + sourceId, value);
        }

        if (msg.contains("StreamingService.streamingStatusChange")) {
            JSONObject msgEnvelope = new JSONObject(msg);
            // For streaming, data is the status string itself, such as live or offline, and it is
            // stored unchanged.
            String streamingState = msgEnvelope.getJSONObject("result").getString("data");
            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_STREAMING.id, streamingState);
        }

        if (msg.contains("StreamingService.recordingStatusChange")) {
            JSONObject msgEnvelope = new JSONObject(msg);
            // The recording status, such as recording or stopping, is likewise passed on as given.
            String recordingState = msgEnvelope.getJSONObject("result").getString("data");
            // publish change
            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_RECORDING.id, recordingState);
        }
    }

    /**
     * Studio mode is switched on TransitionsService through two separate methods rather than a
     * toggle.
     */
    public static String getRequestEnableStudioMode() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_ENABLE_STUDIO_MODE);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "TransitionsService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }

    public static String getRequestDisableStudioMode() {
        JSONObject msg = createBaseMessage();
        msg.put(SlobsApi.MSG_ATTRIBUTE_METHOD, SlobsApi.METHOD_DISABLE_STUDIO_MODE);

        JSONObject params = new JSONObject();
        params.put(SlobsApi.MSG_ATTRIBUTE_PARAM_RESOURCE, "TransitionsService");
        msg.put(SlobsApi.MSG_ATTRIBUTE_PARAMS, params);
        return msg.toString();
    }
}
