/*
 * Single shared instance that caches scenes, scene collections and audio sources for a Streamlabs
 * OBS connection and sends commands through one communication thread. Creating it registers it on
 * the PubSub bus and starts that thread. When a connection-established message arrives, it sends
 * the event subscription requests and then the data requests. The update methods replace the
 * cached lists and rebuild the matching name lists; updateScenes also pushes each node's
 * visibility into the state manager. Streaming and recording checks read their values back from
 * that state manager, and loadDynamicVars registers the related variables globally.
 */
package app.integrations.slobs.v2;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.slobs.v2.msg.StreamlabsConnectionEstablishedMsg;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamlabsOBS {

    public static final int PORT = 28194;

    // STREAMING
    public static String STATUS_STREAMING_ENDING = "ending";
    public static String STATUS_STREAMING_ONLINE = "live";
    public static String STATUS_STREAMING_OFFLINE = "offline";
    public static String STATUS_STREAMING_RECONNECTING = "reconnecting";
    public static String STATUS_STREAMING_STARTING = "starting";

    // RECORDING
    public static String STATUS_RECORDING_OFFLINE = "offline";
    public static String STATUS_RECORDING_ONLINE = "recording";
    public static String STATUS_RECORDING_STARTING = "starting";
    public static String STATUS_RECORDING_STOPPING = "stopping";

    /**
     * Fixed ids passed with the list requests in refreshData, refreshScenes and
     * refreshSceneCollections; the other requests use constructors without an id.
     */
    public static int REQUEST_ID_SCENES = 2;
    public static int REQUEST_ID_AUDIO_SOURCES = 5;
    public static int REQUEST_ID_SCENE_COLLECTION = 7;

    private static volatile StreamlabsOBS instance;

    /**
     * Each name list keeps the same order as its object list and is rebuilt only by the update
     * methods. The getters return these live lists, so callers see later replacements.
     */
    private ArrayList<StreamlabsObsSceneCollection> sceneCollections = new ArrayList<>();
    private ArrayList<String> sceneCollectionNames = new ArrayList<>();
    private ArrayList<StreamlabsObsScene> scenes = new ArrayList<>();
    private ArrayList<String> sceneNames = new ArrayList<>();
    private ArrayList<StreamlabsObsAudioSource> audioSources = new ArrayList<>();

    /**
     * The first call constructs the instance, which registers it on the bus and starts the thread;
     * later calls return that same object.
     */
    public static StreamlabsOBS get() {
        if (instance == null) {
            synchronized (StreamlabsOBS.class) {
                if(instance == null) {
                    instance = new StreamlabsOBS();
                }
            }
        }
        return instance;
    }

    private StreamlabsObsCommunicationThread communicationThread;

    private StreamlabsOBS() {
        init();
    }

    /**
     * Runs only from the private constructor. It registers on the bus first, then creates and
     * starts the communication thread.
     */
    private void init() {
        PubSub.get().register(this);
        this.communicationThread = new StreamlabsObsCommunicationThread();
        this.communicationThread.start();
    }

    /**
     * Sends five requests in this order: scenes, streaming model, active scene, audio sources and
     * scene collections. Only the three list requests carry a fixed id.
     */
    public void refreshData() {
        this.communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_SCENES,
                "getScenes",
                "ScenesService"));

        this.communicationThread.send(new StreamlabsOutgoingMessage("getModel", "StreamingService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("activeScene", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_AUDIO_SOURCES,
                "getSources",
                "AudioService"));

        this.communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_SCENE_COLLECTION,
                "collections",
                "SceneCollectionsService"));
    }

    /**
     * Re-sends only the scene collections request from refreshData, with the same id.
     */
    public void refreshSceneCollections() {
        this.communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_SCENE_COLLECTION,
                "collections",
                "SceneCollectionsService"));
    }

    /**
     * Re-sends only the scenes request from refreshData, with the same id.
     */
    public void refreshScenes() {
        this.communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_SCENES,
                "getScenes",
                "ScenesService"));
    }

    /**
     * Sends one argument-free request per event name on the scenes, streaming and scene
     * collections services. The connection handler calls it before refreshData.
     */
    private void setupServices() {

        // scenes service
        this.communicationThread.send(new StreamlabsOutgoingMessage("sceneSwitched", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("sceneAdded", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("sceneRemoved", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("itemAdded", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("itemRemoved", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("itemUpdated", "ScenesService", new String[0]));

        // streaming service
        this.communicationThread.send(new StreamlabsOutgoingMessage("streamingStatusChange", "StreamingService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("itemUpdated", "ScenesService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("recordingStatusChange", "StreamingService", new String[0]));

        // scene collections service
        this.communicationThread.send(new StreamlabsOutgoingMessage("collectionSwitched", "SceneCollectionsService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("collectionUpdated", "SceneCollectionsService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("collectionAdded", "SceneCollectionsService", new String[0]));
        this.communicationThread.send(new StreamlabsOutgoingMessage("collectionRemoved", "SceneCollectionsService", new String[0]));
    }

    public ArrayList<StreamlabsObsSceneCollection> getSceneCollections() {
        return sceneCollections;
    }

    /**
     * Clears before copying, so passing getSceneCollections() itself would leave the list empty.
     */
    public void updateSceneCollections(ArrayList<StreamlabsObsSceneCollection> listOfSceneCollections) {
        sceneCollections.clear();
        sceneCollections.addAll(listOfSceneCollections);

        sceneCollectionNames.clear();
        for (StreamlabsObsSceneCollection col : sceneCollections) {
            sceneCollectionNames.add(col.getName());
        }
    }

    public ArrayList<String> getSceneCollectionsStrings() {
        return sceneCollectionNames;
    }

    public ArrayList<StreamlabsObsScene> getScenes() {
        return scenes;
    }

    public ArrayList<String> getSceneNames() {
        return sceneNames;
    }

    /**
     * Matches case-insensitively and returns the first match in list order, or null when none
     * matches.
     */
    public StreamlabsObsScene getSceneByName(String sceneName) {
        for (StreamlabsObsScene scene : scenes) {
            if (scene.getName().equalsIgnoreCase(sceneName)) {
                return scene;
            }
        }
        return null;
    }

    public StreamlabsObsSceneCollection getSceneCollectionByName(String sceneCollectionName) {

        for (StreamlabsObsSceneCollection sceneCollection : sceneCollections) {
            if (sceneCollection.getName().equalsIgnoreCase(sceneCollectionName)) {
                return sceneCollection;
            }
        }
        return null;
    }

    public ArrayList<StreamlabsObsAudioSource> getAudioSources() {
        return audioSources;
    }

    /**
     * Searches every cached scene and returns the first node whose id and name both match,
     * ignoring case. A node listed in several scenes is found in the earliest scene.
     */
    public StreamlabsObsNode getSource(String itemId, String sourceName) {

        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                if (node.getId().equalsIgnoreCase(itemId) && node.getName().equalsIgnoreCase(sourceName)) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Like getSource but matches on id alone; null when no scene holds it.
     */
    public StreamlabsObsNode getSourceById(String id) {

        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                if (node.getId().equalsIgnoreCase(id)) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Live, starting and reconnecting count as streaming; ending and offline do not. For example,
     * a stored "LIVE" gives true because the comparison ignores case.
     */
    public boolean isStreaming() {
        String value = (String) StateAwarenessManager.getInstance().getStateById(States.STATE_SLOBS_STREAMING.id).get();
        if (value.equalsIgnoreCase(STATUS_STREAMING_ONLINE)
                || value.equalsIgnoreCase(STATUS_STREAMING_STARTING)
                || value.equalsIgnoreCase(STATUS_STREAMING_RECONNECTING)) {
            return true;
        }

        return false;
    }

    /**
     * Recording and starting count as recording; stopping and offline do not.
     */
    public boolean isRecording() {
        String value = (String) StateAwarenessManager.getInstance().getStateById(States.STATE_SLOBS_RECORDING.id).get();
        if (value.equalsIgnoreCase(STATUS_RECORDING_ONLINE)
                || value.equalsIgnoreCase(STATUS_RECORDING_STARTING)) {
            return true;
        }

        return false;
    }

    /**
     * The loop runs over the argument, not the cached list.
     */
    public void updateScenes(ArrayList<StreamlabsObsScene> scenes) {
        this.scenes.clear();
        this.scenes.addAll(scenes);
        sceneNames.clear();
        for (StreamlabsObsScene scene : scenes) {
            sceneNames.add(scene.getName());

            for (StreamlabsObsNode node : scene.getNodes()) {
                String value = "Hidden";

                if (node.isVisible()) {
                    value = "Shown";
                }
                // The state key is the visibility state id with the node id appended, and the
                // value is "Shown" or "Hidden".
                StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_SOURCE_VISIBILITY.id + node.getId(), value);
            }
        }
    }

    /**
     * Matches on scene item id, not node id, and updates every matching node in every scene. Nodes
     * with no scene item id are skipped. It changes only the cached node and does not write the
     * state manager.
     */
    public void updateSourceVisibility(String resourceId, boolean isVisible) {
        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                if (node.getSceneItemId() != null) {
                    if (node.getSceneItemId().equalsIgnoreCase(resourceId)) {
                        node.setVisible(isVisible);
                    }
                }
            }
        }
    }

    public void updateAudioSources(ArrayList<StreamlabsObsAudioSource> audioSources) {
        this.audioSources.clear();
        this.audioSources.addAll(audioSources);
    }


    /**
     * Sends the scene's id as the only argument.
     */
    public void changeScene(StreamlabsObsScene scene) {
        this.communicationThread.send(new StreamlabsOutgoingMessage("makeSceneActive", "ScenesService",
                new String[] {scene.getId()}));
    }

    public void toggleStreamingState() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("toggleStreaming", "StreamingService"));
    }

    public void toggleRecordingState() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("toggleRecording", "StreamingService"));
    }

    public void startReplayBuffer() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("startReplayBuffer", "StreamingService"));
    }

    public void stopReplayBuffer() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("stopReplayBuffer", "StreamingService"));
    }

    public void saveReplayBuffer() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("saveReplay", "StreamingService"));
    }

    public void enableStudioMode() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("enableStudioMode", "TransitionsService"));
    }

    public void disableStudioMode() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("disableStudioMode", "TransitionsService"));
    }

    public void executeStudioModeTransition() {
        this.communicationThread.send(new StreamlabsOutgoingMessage("executeStudioModeTransition", "TransitionsService"));
    }

    /**
     * Here the resource id takes the place of a service name as the target, with the flag as the
     * only argument.
     */
    public void setMuteAudioSource(String resourceId, boolean mute) {
        this.communicationThread.send(new StreamlabsOutgoingMessage("setMuted", resourceId, new Boolean[] {mute}));
    }

    /**
     * Same pattern as setMuteAudioSource, with the visibility flag as the argument.
     */
    public void setSourceVisibility(String resourceId, boolean show) {
        this.communicationThread.send(new StreamlabsOutgoingMessage("setVisibility", resourceId, new Boolean[] {show}));
    }

    /**
     * Sends the collection's id as the only argument.
     */
    public void changeSceneCollection(StreamlabsObsSceneCollection sceneCollectionObject) {
        this.communicationThread.send(new StreamlabsOutgoingMessage("load", "SceneCollectionsService",
                new String[] {sceneCollectionObject.getId()}));
    }

    /**
     * Invoked by the bus for each connection-established message, so every connection gets fresh
     * subscriptions and a full refresh.
     */
    @Subscribe
    public void onStreamlabsConnectionEstablishedMsg(StreamlabsConnectionEstablishedMsg msg) {
        setupServices();
        refreshData();
    }

    /**
     * Initialised from the preference when the instance is built. It shares its name with the
     * method below.
     */
    public AtomicBoolean isUsed = new AtomicBoolean(isUsed());

    public boolean isUsed() {
        return Pref.get().isSlobsUsed();
    }

    /**
     * Writes the preference only on the first call while the flag is false; later calls do
     * nothing.
     */
    public void saveIsUsed() {
        if (!isUsed.get()) {
            isUsed.set(true);
            Pref.get().setSlobsUsed(true);
        }
    }

    /**
     * Static, so it needs no connection. It builds one group of four variables and registers each
     * under the key "slobs".
     */
    public static void loadDynamicVars() {
        DynamicGroup dynamicGroup = new DynamicGroup(Messages.getString("ActionCat.slobs"));

        dynamicGroup.add(new DynamicVar.Builder()
                .id("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED")
                .name(Messages.getString("SlobsStates.if_statement_option_scene_collection_changed"))
                .code("$obs_cur_scene_collection")
                .setFormatter(
                        new SimpleDynamicVarStringStateFormatter(
                                "$obs_cur_scene_collection",
                                "STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED"
                                )
                )
                .build());

        dynamicGroup.add(new DynamicVar.Builder()
                .id("STATE_ID_ON_SLOBS_SCENE_CHANGED")
                .name(Messages.getString("SlobsStates.if_statement_option_scene_changed"))
                .code("$obs_current_scene")
                .setFormatter(
                        new SimpleDynamicVarStringStateFormatter(
                                "$obs_current_scene",
                                "STATE_ID_ON_SLOBS_SCENE_CHANGED"
                                )
                )
                .build());

        // The choices list every streaming status string, so the state's possible values match the
        // constants above.
        dynamicGroup.add(new DynamicVar.Builder()
                .type(2)
                .id(States.STATE_SLOBS_STREAMING.id)
                .name(States.STATE_SLOBS_STREAMING.prettyName)
                .choiceClass(String.class)
                .choices( Arrays.asList(
                        new Object[]{
                            STATUS_STREAMING_STARTING,
                            STATUS_STREAMING_ONLINE,
                            STATUS_STREAMING_ENDING,
                            STATUS_STREAMING_OFFLINE,
                            STATUS_STREAMING_RECONNECTING
                        }
                        ))
                .excludeFromDynamicText()
                .excludeFromEvents()
                .build());

        dynamicGroup.add(new DynamicVar.Builder()
                .type(2)
                .id(States.STATE_SLOBS_RECORDING.id)
                .name(States.STATE_SLOBS_RECORDING.prettyName)
                .choiceClass(String.class)
                .choices(Arrays.asList(
                        new Object[]{
                            STATUS_RECORDING_STARTING,
                            STATUS_RECORDING_ONLINE,
                            STATUS_RECORDING_STOPPING,
                            STATUS_RECORDING_OFFLINE
                        }
                        ))
                .excludeFromDynamicText()
                .excludeFromEvents()
                .build());

        // Each variable is added with false as the third argument.
        for (DynamicVar eachDynamicVar : dynamicGroup.getDynamicVars()) {
            DynamicVarManager.get().addGlobalVarForKey("slobs", eachDynamicVar, false);
        }
    }

}
