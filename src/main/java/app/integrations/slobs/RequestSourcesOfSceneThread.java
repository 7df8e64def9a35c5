/*
 * Fetches the items of one scene from Streamlabs Desktop over its named pipe, on a thread of its
 * own, and publishes them as a list of SlobsDataObject. run opens the pipe through setupStreams
 * and writes one getItems request that SlobsApi builds from the scene's full resource id. It then
 * reads a single line as the reply and converts each entry of its result array. Every outcome is
 * posted through PubSub: the list, a connection error or a not-available event. The pipe is closed
 * at the end, and each instance serves one request.
 */
package app.integrations.slobs;

import app.integrations.slobs.v2.msg.SlobsConnectionErrorEvent;
import app.integrations.slobs.v2.msg.SlobsConnectionNotAvailable;
import app.integrations.slobs.v2.msg.SlobsListOfSourcesAvailableEvent;
import app.integrations.slobs.v2.msg.SlobsRestartMonitoringEvent;
import app.utils.PubSub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestSourcesOfSceneThread extends Thread {
    /**
     * Starts true; stopRunning clears it and isRunning reports it, and AtomicBoolean makes the
     * change visible across threads.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    /**
     * The scene whose items are requested; its full resource id, not its plain id, addresses the
     * getItems call.
     */
    private SlobsDataObject scene;
    /**
     * Opened by setupStreams and left null when the pipe cannot be opened; run uses null to tell
     * that no connection exists.
     */
    private RandomAccessFile pipe;

    public RequestSourcesOfSceneThread(SlobsDataObject scene) {
        this.scene = scene;
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void run() {
        System.out.println("SLOBS COMMUNICATION - Start get Sources");
        // A null scene ends the thread before any pipe is opened, so no event is posted in that
        // case.
        if (scene == null) {
            System.out.println("SLOBS COMMUNICATION - getting sources is canceled because scene is null");
            return;
        }
        setupStreams();

        if (pipe != null) {
            try {
                // The next line read is taken as the reply to this request, so the exchange
                // depends on the whole reply arriving as one newline-terminated line.
                pipe.write(SlobsApi.getRequestItemsFromScene(scene.getFullResourceId()).getBytes());
                String result = pipe.readLine();
                System.out.println("SLOBS COMMUNICATION - result: " + result);
                JSONObject resultJson = new JSONObject(result);
                // A reply without a result key is posted as a connection error with no exception
                // attached.
                if (resultJson.has("result")) {
                    JSONArray scenes = resultJson.getJSONArray("result");
                    ArrayList<SlobsDataObject> listOfSources = new ArrayList<>();
                    for (int i = 0; i < scenes.length(); i++) {
                        // This local hides the scene field inside the loop; each element is one
                        // item of the scene.
                        JSONObject scene = scenes.getJSONObject(i);
                        // The one-argument constructor starts every field as an empty string, so
                        // itemId stays empty when the entry has no sceneItemId.
                        SlobsDataObject slobsScene = new SlobsDataObject("");
                        slobsScene.setName(scene.getString(SlobsApi.MSG_ATTRIBUTE_RESULT_ITEM_NAME));
                        slobsScene.setId(scene.getString(SlobsApi.MSG_ATTRIBUTE_RESULT_ITEM_ID));
                        slobsScene.setFullResourceId(scene.getString(SlobsApi.MSG_ATTRIBUTE_RESULT_ITEM_RESOURCEID));
                        if (scene.has("sceneItemId")) {
                            slobsScene.setItemId(scene.getString("sceneItemId"));
                        }
                        listOfSources.add(slobsScene);
                    }
                    // Posted even when the result array is empty, so subscribers then receive an
                    // empty list.
                    PubSub.get().post(new SlobsListOfSourcesAvailableEvent(listOfSources));
                } else {
                    PubSub.get().post(new SlobsConnectionErrorEvent(null));
                }
            } catch (IOException ex) {
                System.out.println("SLOBS COMMUNICATION - Error: Cannot write to piped name - " + ex.getMessage());
                PubSub.get().post(new SlobsConnectionErrorEvent(ex));
            } catch (RuntimeException ex) {
                System.out.println("SLOBS COMMUNICATION - Error: Cannot read reply from piped name - " + ex.getMessage());
                PubSub.get().post(new SlobsConnectionErrorEvent(null));
            }

        } else {
            // setupStreams has already posted SlobsConnectionNotAvailable when opening failed, so
            // a failed open reaches subscribers twice.
            PubSub.get().post(new SlobsConnectionNotAvailable());
        }

        System.out.println("SLOBS COMMUNICATION - End activate scene");
        killGracefully();
    }


    /**
     * Opens the pipe for reading and writing. On success it posts SlobsRestartMonitoringEvent; on
     * failure it leaves pipe null and posts SlobsConnectionNotAvailable.
     */
    private void setupStreams() {
        try {
            pipe = new RandomAccessFile(SlobsApi.SERVER_PIPED_NAME, "rw");
            System.out.println("SLOBS COMMUNICATION - Connected to slobs");
            PubSub.get().post(new SlobsRestartMonitoringEvent());
        } catch (FileNotFoundException e) {
            System.out.println("SLOBS COMMUNICATION - Could not connect to piped name slobs");
            PubSub.get().post(new SlobsConnectionNotAvailable());
        }
    }

    /**
     * Closes the pipe only if it was opened, and discards any error raised while closing.
     */
    private void killGracefully() {
        System.out.println("SLOBS COMMUNICATION - Stopping thread safely");
        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only clears the flag; it neither interrupts the thread nor closes the pipe.
     */
    public void stopRunning() {
        System.out.println("SLOBS COMMUNICATION - initiated end of thread");
        isRunning.set(false);
    }
}
