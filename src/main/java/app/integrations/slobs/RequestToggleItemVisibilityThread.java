/*
 * Sets the visibility of one item in a Streamlabs Desktop scene over the named pipe, on a thread
 * of its own. run opens the pipe and sends a getItem request to learn the item's current state. It
 * decides the new visibility from sourceVisibilityType and that state, then sends setVisibility to
 * the resource id taken from the reply. The reply to the second request is only logged. Connection
 * failures are posted through PubSub, and the pipe is closed at the end.
 */
package app.integrations.slobs;

import app.integrations.slobs.v2.msg.SlobsConnectionErrorEvent;
import app.integrations.slobs.v2.msg.SlobsConnectionNotAvailable;
import app.integrations.slobs.v2.msg.SlobsRestartMonitoringEvent;
import app.utils.PubSub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows, hides or toggles the visibility of an item in a scene.
 * <p>
 * sourceVisibilityType: 1 = show, 2 = hide, anything else = toggle
 * isRunning - atomic boolean on whether we should continue running
 */

public class RequestToggleItemVisibilityThread extends Thread {
    /**
     * Starts true; stopRunning clears it and isRunning reads it from any thread.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    private String sceneId;
    private String itemId;
    /**
     * Null until setupStreams opens it successfully; run checks for null before any write.
     */
    private RandomAccessFile pipe;

    /**
     * Read only by the switch in run: 1 and 2 force a state, and every other value inverts the
     * current one.
     */
    private int sourceVisibilityType;

    /**
     * The scene argument is stored as sceneId and later becomes the resource that the getItem
     * request addresses.
     */
    public RequestToggleItemVisibilityThread(String scene, String itemId, int sourceVisibilityType) {
        sceneId = scene;
        this.itemId = itemId;
        this.sourceVisibilityType = sourceVisibilityType;
    }

    /**
     * Are we running?
     *
     * @return
     */
    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Send the command to Streamlabs Desktop
     */
    @Override
    public void run() {
        System.out.println("SLOBS COMMUNICATION - Start toggle Source");
        // Only the scene id is checked here; a null itemId still goes into the request.
        if (sceneId == null) {
            System.out.println("SLOBS COMMUNICATION - toggle source is canceled because source is null");
            return;
        }
        setupStreams();

        if (pipe != null) {
            try {
                // The current state is fetched first because the toggle case needs it in order to
                // invert it.
                pipe.write(SlobsApi.getRequestItemState(sceneId, itemId).getBytes());
                String result = pipe.readLine();
                if (result == null) {
                    throw new IOException("End of stream before reply");
                }
                // optJSONObject gives null when the reply has no result object, and then nothing
                // is sent and no event is posted.
                JSONObject resultJson = new JSONObject(result).optJSONObject("result");
                if (resultJson != null) {

                    // Without a visible field in the result, the set request is skipped and
                    // nothing is reported.
                    if (resultJson.has("visible")) {
                        String resourceId = resultJson.optString("resourceId");
                        boolean isVisible = resultJson.getBoolean("visible");

                        // Worked example with visible true: type 1 keeps true, type 2 gives false,
                        // and any other value, such as 0 or 3, inverts it to false.
                        switch (sourceVisibilityType) {
                            case 1:
                                isVisible = true;
                                break;
                            case 2:
                                isVisible = false;
                                break;
                            default:
                                isVisible = !isVisible;
                                break;
                        }

                        // The new state goes to the item's own resource id from the reply, not to
                        // the scene id used for the lookup.
                        pipe.write(SlobsApi.getRequestSetVisibilityItem(resourceId, isVisible).getBytes());
                        // This reply is printed but not examined, so a rejected change posts no
                        // event.
                        result = pipe.readLine();
                        System.out.println("SLOBS COMMUNICATION - result: " + result);
                    }
                }
            } catch (IOException ex) {
                System.out.println("SLOBS COMMUNICATION - Error: Cannot write to piped name - " + ex.getMessage());
                PubSub.get().post(new SlobsConnectionErrorEvent(ex));
            } catch (JSONException ex) {
                System.out.println("SLOBS COMMUNICATION - Error: Invalid reply from piped name - " + ex.getMessage());
                PubSub.get().post(new SlobsConnectionErrorEvent(new IOException(ex)));
            }
        } else {
            // setupStreams has already posted SlobsConnectionNotAvailable when opening failed, so
            // subscribers receive it twice for one failed open.
            PubSub.get().post(new SlobsConnectionNotAvailable());
        }
        System.out.println("SLOBS COMMUNICATION - End toggle Source");
        killGracefully();
    }


    /**
     * Opens the pipe read-write, posting SlobsRestartMonitoringEvent on success or
     * SlobsConnectionNotAvailable on failure, in which case pipe stays null.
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
     * Closes the pipe only if it was opened; an error while closing is discarded.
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
     * Only clears the flag; a request already under way continues to its end.
     */
    public void stopRunning() {
        System.out.println("SLOBS COMMUNICATION - initiated end of thread");
        isRunning.set(false);
    }
}
