/*
 * Keeps a socket connection to Streamlabs Desktop on the local machine and turns its line-based
 * JSON messages into application state. run() loops until kill() is called. On each pass it
 * connects, announces the connection on PubSub and reads one message per line into handleMessage.
 * After a lost connection or a failed attempt it waits four seconds and tries again. handleMessage
 * sorts messages by type, by event resource id or by forced request id, and updates
 * StateAwarenessManager, StateStore or StreamlabsOBS. Outgoing commands go through send() or
 * PubSub command messages and share the writer that run() builds, so nothing is written before the
 * first connection.
 */
package app.integrations.slobs.v2;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.slobs.v2.msg.NewStreamlabsObsCommandMsg;
import app.integrations.slobs.v2.msg.StreamlabsConnectionEstablishedMsg;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamlabsObsCommunicationThread extends Thread {

    /**
     * These are replaced on every reconnect. The writer stays null until the first connection
     * succeeds, and send() and onNewStreamlabsObsCommand check exactly that.
     */
    private OutputStream out;
    private InputStream in;
    private BufferedReader bufferReader;
    private BufferedWriter bufferWriter;
    private Socket socket;

    /**
     * Only kill() clears this. The outer loop checks it once per connection attempt, so the thread
     * leaves only after the current connection ends and the four-second pause has passed.
     */
    private volatile boolean isRunning = true;

    public StreamlabsObsCommunicationThread() {
        Logger.get().log("Streamlabs Desktop", "Streamlabs communication thread has been created.");
    }

    @Override
    public void run() {

        while (isRunning) {
            try {
                // Fixed local port. A refused connection here is the normal outcome while
                // Streamlabs Desktop is not running.
                int port = 28194;
                if (socket != null) {
                    socket.close();
                }
                socket = new Socket("127.0.0.1", port);

                out = socket.getOutputStream();
                in = socket.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                bufferWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

                Logger.get().log("Streamlabs Desktop", "Streamlabs communication thread is connected.");
                // Posted on every successful connect, including each reconnect, not only the
                // first.
                PubSub.get().post(new StreamlabsConnectionEstablishedMsg());

                // retryCount is set once per connection and never reset when a line arrives, so
                // null reads are counted over the whole connection. The nulls seen at counts 0, 1
                // and 2 only increment it, and the fourth null, at count 3, ends the inner loop.
                int retryCount = 0;
                boolean isConnected = true;
                while (isConnected) {
                    String incomingDataline = bufferReader.readLine();
                    if (incomingDataline != null) {
                        handleMessage(incomingDataline);
                    } else {
                        // When null sth. is wrong.
                        if (retryCount == 3) {
                            isConnected = false;
                        }
                        retryCount++;
                    }
                }
            } catch (Exception e) {

                // Refused connections are expected while the app is closed, so messages containing
                // any of these three refusal texts are dropped without logging. Every other
                // failure is logged, including I/O errors on an open connection.
                if (e.getMessage() == null || (!e.getMessage().contains("Connection refused: connect")
                        && !e.getMessage().contains("Connection refused")
                        && !e.getMessage().contains("Verbindungsaufbau abgelehnt"))) {
                    Logger.get().logError("Streamlabs Desktop", "Could not connect: " + e.getMessage());
                }
            }
            try {
                // Reached both after a lost connection and after a failed connect, so attempts
                // happen at most once every four seconds.
                sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Handles one line from the socket, matching on the message type first and, for EVENT
     * messages, on the resource id. Branches that return handle the message fully. Scene and
     * collection change events only trigger a refresh and then fall through to the id checks and
     * the final log line, as do EVENT ids that are not listed.
     */
    private void handleMessage(String msg) {
        StreamlabsIncomingMessage incomingMessage = new StreamlabsIncomingMessage(msg);

        if (incomingMessage.getType().equalsIgnoreCase("SUBSCRIPTION")) {
            Logger.get().log("Streamlabs Desktop", "Subscribed to event: " + incomingMessage.getResourceId());
            return;
        } else if (incomingMessage.getType().equalsIgnoreCase("TYPE_RESULT_STREAMING_SERVICE_STATE")) {
            String recordingState = incomingMessage.getResult("recordingStatus");
            String streamingState = incomingMessage.getResult("streamingStatus");

            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_STREAMING.id, streamingState);
            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_RECORDING.id, recordingState);
            return;
        } else if (incomingMessage.getType().equalsIgnoreCase("RESULT")) {
            if (!incomingMessage.isSuccess()) {
                Logger.get().logError("Streamlabs Desktop", "Command with id (" + incomingMessage.getId() + ") failed.");
            }
            return;
        } else if (incomingMessage.getType().equalsIgnoreCase("EVENT")) {
            switch (incomingMessage.getResourceId()) {
                case "ScenesService.sceneSwitched":
                    String name = incomingMessage.getData("name");
                    // The scene name is stored under a fixed key, the same key the HELPER branch
                    // below writes.
                    StateStore.getInstance().setStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", name);
                    return;
                case "ScenesService.sceneAdded":
                case "ScenesService.sceneRemoved":
                case "ScenesService.itemAdded":
                case "ScenesService.itemRemoved":
                    // The event data is not applied here; instead the scene list is refreshed as a
                    // whole.
                    StreamlabsOBS.get().refreshScenes();

                    break;
                case "SceneCollectionsService.collectionAdded":
                case "SceneCollectionsService.collectionRemoved":
                case "SceneCollectionsService.collectionUpdated":
                    StreamlabsOBS.get().refreshSceneCollections();

                    break;
                case "SceneCollectionsService.collectionSwitched":
                    String collectionName = incomingMessage.getData("name");
                    StateStore.getInstance().setStringState("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED", collectionName);
                    StreamlabsOBS.get().refreshData();
                    return;
                case "ScenesService.itemUpdated":
                    String sourceId = incomingMessage.getData("id");
                    boolean isVisible = incomingMessage.getBooleanData("visible");
                    String value = isVisible ? "Shown" : "Hidden";
                    StreamlabsOBS.get().updateSourceVisibility(sourceId, isVisible);
                    // The state id is the visibility prefix followed by the source id, which gives
                    // one state per source, holding Shown or Hidden.
                    StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_SOURCE_VISIBILITY.id + sourceId, value);
                    return;
                case "StreamingService.recordingStatusChange":
                    // For status-change events the status is the data itself, so it is read with a
                    // null key.
                    String recordingState = incomingMessage.getData(null);
                    StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_RECORDING.id, recordingState);
                    return;
                case "StreamingService.streamingStatusChange":
                    String streamingState = incomingMessage.getData(null);
                    StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_STREAMING.id, streamingState);
                    return;
            }
        }

        if (incomingMessage.getType().equalsIgnoreCase("HELPER")) {
            String name = incomingMessage.getResult("name");
            StateStore.getInstance().setStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", name);
            return;
        } else if (incomingMessage.getId() == StreamlabsOBS.REQUEST_ID_SCENE_COLLECTION) {
            JSONArray collection = incomingMessage.getJSONArray("result");
            ArrayList<StreamlabsObsSceneCollection> listOfSceneCollections = new ArrayList<>();
            for (int i = 0; i < collection.length(); i++) {
                JSONObject json = collection.getJSONObject(i);
                StreamlabsObsSceneCollection item = StreamlabsObsSceneCollection.fromJson(json);
                listOfSceneCollections.add(item);
            }

            StreamlabsOBS.get().updateSceneCollections(listOfSceneCollections);
            Logger.get().log("Streamlabs Desktop", "Succesfully retrieved Streamlabs Desktop Scene Collections");
            return;
        } else if (incomingMessage.getId() == StreamlabsOBS.REQUEST_ID_SCENES) {
            JSONArray scenes = incomingMessage.getJSONArray("result");
            ArrayList<StreamlabsObsScene> listOfScenes = new ArrayList<>();
            for (int i = 0; i < scenes.length(); i++) {
                JSONObject sceneJson = scenes.getJSONObject(i);
                StreamlabsObsScene scene = StreamlabsObsScene.fromJson(sceneJson);
                listOfScenes.add(scene);
            }

            StreamlabsOBS.get().updateScenes(listOfScenes);
            Logger.get().log("Streamlabs Desktop", "Succesfully retrieved Streamlabs Desktop Scenes");
            // saveIsUsed is called only when a scenes result arrives.
            StreamlabsOBS.get().saveIsUsed();
            return;
        } else if (incomingMessage.getId() == StreamlabsOBS.REQUEST_ID_AUDIO_SOURCES) {
            JSONArray audioSourcesArray = incomingMessage.getJSONArray("result");
            ArrayList<StreamlabsObsAudioSource> audioSources = new ArrayList<>();
            for (int i = 0; i < audioSourcesArray.length(); i++) {
                JSONObject sceneJson = audioSourcesArray.getJSONObject(i);
                StreamlabsObsAudioSource audioSource = StreamlabsObsAudioSource.fromJson(sceneJson);
                audioSources.add(audioSource);
            }

            StreamlabsOBS.get().updateAudioSources(audioSources);
            Logger.get().log("Streamlabs Desktop", "Succesfully retrieved Streamlabs Desktop Audio sources");
            return;
        }

        // Anything not matched above ends here and is only logged, including the events that
        // triggered a refresh.
        Logger.get().log("Streamlabs Desktop", "Incoming communication: " + incomingMessage.toString());
    }

    /**
     * Clears the running flag and closes the socket. Closing makes a blocking readLine fail, so
     * run() leaves its loops after the pause. Unregistering stops PubSub command messages from
     * reaching this object.
     */
    public void kill() {
        PubSub.get().unregister(this);
        isRunning = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the command text from PubSub exactly as given. Unlike send(), it adds no line
     * separator. Before the first connection the command is silently dropped.
     */
    @Subscribe
    public void onNewStreamlabsObsCommand(NewStreamlabsObsCommandMsg msg) {
        try {
            if (bufferWriter != null) {
                bufferWriter.write(msg.msg);
                bufferWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the message followed by a line separator, from StreamlabsOutgoingMessage.toString,
     * and flushes at once. Messages sent before the first connection are dropped.
     */
    public void send(StreamlabsOutgoingMessage streamlabsMessage) {
        try {
            if (bufferWriter != null) {
                bufferWriter.write(streamlabsMessage.toString());
                bufferWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
