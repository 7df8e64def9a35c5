/*
 * Background thread that owns the named-pipe connection to StreamElements, reads event JSON from
 * it and writes command JSON to it. run connects once, then loops. With a pipe open it polls every
 * 20 ms, reads everything available, splits it into JSON objects and dispatches them; without one
 * it retries every 4000 ms. A successful connect registers On/Off states with
 * StateAwarenessManager and asks for the current state, and the reports that come back then update
 * those states. The pipe field is shared by this loop, by the exit handling that nulls it, and by
 * sendMessage, which callers invoke from other threads.
 */
package app.integrations.streamelements;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class StreamElementsCommunicationThread extends Thread {
    private static final String SERVER_PIPED_NAME = "\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer";

    /**
     * Cleared by stopRunning. The loop checks it once per pass, so stopping waits for the current
     * sleep of 20 or 4000 ms.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Null means not connected: run reconnects when it sees null, and sendMessage drops messages
     * while it is null.
     */
    private volatile RandomAccessFile pipe;

    /**
     * Limits the connect-failure message to one per outage. It is set false after logging and set
     * true again once a connection succeeds or an exit event closes the pipe.
     */
    private AtomicBoolean shouldLogError = new AtomicBoolean(true);

    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void run() {

        // The first attempt happens at once; if it fails, the loop's else branch takes over the
        // retries.
        setupStreams();

        while (isRunning.get()) {

            if (pipe != null) {

                // read any messages
                try {
                    // Reads all content buffered right now in one go, and nothing while length is
                    // zero. Any exception here, including parse errors thrown from
                    // handleIncomingMessage, is logged and the loop goes on.
                    if (pipe.length() > 0) {
                        int len = (int)pipe.length();
                        byte[] data = new byte[len];
                        pipe.readFully(data);
                        String result = new String(data);
                        handleIncomingMessage(result);
                        data = new byte[0];
                    }
                } catch (Exception e) {
                    Logger.get().logError("StreamElements", "Incoming: Error: "+e.getMessage());
                }

                // sleep for a bit before looping again
                Tools.sleep(20);
            } else {
                // Retry the connection. Success re-arms the error message and returns to polling
                // after 20 ms; failure waits 4000 ms before the next try.
                setupStreams();
                if (pipe != null) {
                    shouldLogError.set(true);
                    Tools.sleep(20);
                } else {
                    Tools.sleep(4000);
                }
            }

        }

        // Reached only after stopRunning; closes whatever pipe is still open.
        killGracefully();

    }

    /**
     * Splits the raw read into JSON objects and handles them in order. Only messages whose payload
     * class is event are acted on, chosen by event name.
     */
    private void handleIncomingMessage(String result) {

        ArrayList<String> jsons = splitJsonStrings(result);

        for (String jsonString : jsons) {

            JSONObject json = new JSONObject(jsonString);

            if (json != null) {
                System.err.println("Incoming SE.Live: "+jsonString);

                // {"target":{"scope":"broadcast"},"source":{"class":"controller","element":"client"},"payload":{"class":"event","event":{"name":"SYS$REPORT:STATE:FUNCTION","data":{"function":"com.streamelements.obslive.alerts-mute","state":"alerts-mute-on"}}}}
                if (json.has("payload")) {
                    JSONObject payload = json.getJSONObject("payload");
                    // getString throws when class is missing; the exception reaches run's catch
                    // and the rest of the read is skipped.
                    boolean isEvent = payload.getString("class").equalsIgnoreCase("event");
                    if (isEvent) {
                        JSONObject event = payload.getJSONObject("event");
                        String name = event.optString("name");

                        // check for exit before anything else
                        if (name.equalsIgnoreCase("exit")) {
                            // Closing and nulling the pipe makes run reconnect. Returning at once
                            // drops any later objects from the same read.
                            Logger.get().log("StreamElements", "SE.Live is closed (exit event)");
                            if (pipe != null) {
                                try { pipe.close(); } catch (IOException e) { }
                            }
                            pipe = null;
                            shouldLogError.set(true);
                            return;
                        }

                        // make sure we have data object
                        if (!event.isNull("data")) {

                            // Reached only when data is present. SYS$REPORT:STATE:FUNCTION updates
                            // one state, SYS$SUPPORT:FUNCTIONS logs feature availability, and
                            // SYS$REPORT:STATE only logs sign-in; other names are ignored.
                            JSONObject data = event.getJSONObject("data");
                            if (name.equalsIgnoreCase("SYS$REPORT:STATE:FUNCTION")) {
                                String function = data.optString("function", "");
                                String state = data.optString("state", "");
                                handleIncomingEvents(function, state, event);
                            } else if (name.equalsIgnoreCase("SYS$SUPPORT:FUNCTIONS")) {
                                handleBlobOfStates(data);
                            } else if (name.equalsIgnoreCase("SYS$REPORT:STATE")) {
                                boolean isSignedIn = false;
                                if (data.has("isSignedIn")) {
                                    isSignedIn = data.optBoolean("isSignedIn", false);
                                }
                                if (isSignedIn) {
                                    Logger.get().log("StreamElements", "SE.Live is signed in to Twitch");
                                }
                            }
                        }
                    }
                }


            }
        }

    }

    /**
     * Cuts concatenated JSON text into top-level objects by brace depth. Example: after trimming
     * '{"a":1}\n{"b":{"c":2}}', depth returns to zero at the first closing brace, giving
     * '{"a":1}'. The newline is whitespace and is skipped, and the next cut at the last brace
     * gives the second object with the newline at its front. A stray non-whitespace character at
     * depth zero becomes a one-character piece, which then fails to parse. Text after the last
     * complete object is not returned.
     */
    private ArrayList<String> splitJsonStrings(String jsonStrings) {

        ArrayList<String> jsons = new ArrayList<>();

        String testString = jsonStrings.trim();

        int openCounter = 0;
        char jsonOpen = '{';
        char jsonClose = '}';
        int currentStart = 0;
        for (int i = 0; i < testString.length(); i++) {
            char c = testString.charAt(i);
            if (c == jsonOpen) {
                openCounter++;
            }
            if (c == jsonClose) {
                openCounter--;
            }

            // whenever the open counter is back to zero on a non-whitespace character, a json element is complete
            if (!Character.isWhitespace(c) && openCounter == 0) {
                // we have a json we can save
                String foundJson = testString.substring(currentStart, i+1);
                jsons.add( foundJson );
                currentStart = i+1;
            }
        }

        return jsons;
    }

    /**
     * Logs availability for a fixed list of function ids from a SYS$SUPPORT:FUNCTIONS report; ids
     * absent from data are skipped silently.
     */
    private void handleBlobOfStates(JSONObject data) {

        logSupportEntry(data, "com.streamelements.obslive.alerts-mute", "Alerts Mute State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-pause", "Pause A State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-pause-off", "Pause B State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-pause-on", "Pause C State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-skip", "Alerts Skip functionality");
        logSupportEntry(data, "com.streamelements.obslive.cup-empty", "Cup Empty functionality");

        logSupportEntry(data, "com.streamelements.obslive.overlays-reload", "Overlays Reload functionality");

        logSupportEntry(data, "com.streamelements.obslive.kappagen", "Kappagen functionality");
        logSupportEntry(data, "com.streamelements.obslive.kappagen-pump", "Kappagen Pump functionality");

    }

    /**
     * Only keys that are present are logged. The value is read with getBoolean, which throws for
     * values it cannot read as boolean, and that ends the rest of the read through run's catch.
     */
    private void logSupportEntry(JSONObject data, String id, String description) {
        if (data.has(id)) {
            boolean isActive = data.getBoolean(id);
            if (isActive) {
                Logger.get().log("StreamElements", "Available: "+description);
            } else {
                Logger.get().log("StreamElements", "Not Available: "+description);
            }
        }
    }

    /**
     * Maps a function report to the On/Off value of the state registered under the same id. The
     * matching on-state string, compared case-insensitively, gives On, and any other state gives
     * Off. Example: media-request-play-pause with state media-request-pause-on becomes On.
     * Functions not listed change nothing.
     */
    private void handleIncomingEvents(String function, String state, JSONObject event) {

        switch (function) {
            case "com.streamelements.obslive.alerts-mute": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("alerts-mute-on") ? "On" : "Off");
            } break;
            case "com.streamelements.obslive.alerts-pause": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("alerts-pause-on") ? "On" : "Off");
            } break;
            case "com.streamelements.obslive.media-request": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-on") ? "On" : "Off");
            } break;
            case "com.streamelements.obslive.media-request-mute": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-mute-on") ? "On" : "Off");
            } break;
            case "com.streamelements.obslive.media-request-play-pause": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-pause-on") ? "On" : "Off");
            } break;
            case "com.streamelements.obslive.media-request-video": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-video-on") ? "On" : "Off");
            } break;
            case "com.streamelements.obslive.media-request-show-on-stream": {
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-widget-on") ? "On" : "Off");
            } break;

        }


    }

    /**
     * Opens the pipe read-write. On failure, pipe keeps its old value, which is always null when
     * run calls this, and nothing is registered. On success it marks StreamElements as used,
     * registers the states with their defaults, then sends SYS$QUERY:STATE so the reply can
     * replace those defaults.
     */
    private void setupStreams() {
        try {
            pipe = new RandomAccessFile(SERVER_PIPED_NAME, "rw");
            Logger.get().log("StreamElements", "Connected to StreamElements");
            StreamElements.get().saveIsUsed();
        } catch (FileNotFoundException e) {
            if (shouldLogError.get()) {
                Logger.get().logError("StreamElements", "Could not connect to piped name StreamElements, is StreamElements running? Disregard if not using StreamElements.");
                shouldLogError.set(false);
            }
            return;
        }

        registerStates();

        // get states
        if (pipe != null)
            sendMessage(new StreamElementsMessage("SYS$QUERY:STATE").toString());

    }

    /**
     * Registers the seven ids that handleIncomingEvents updates, all sharing one On/Off options
     * list. Media-request, video and show-on-stream default to On, the rest to Off. This runs on
     * every successful connect, so each reconnect registers them again.
     */
    private void registerStates() {
        ArrayList<String> options = new ArrayList<>();
        options.add("On");
        options.add("Off");
        StateInfo info = new StateInfo("com.streamelements.obslive.alerts-mute", "SE.Live Alerts Mute State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");
        info = new StateInfo("com.streamelements.obslive.alerts-pause", "SE.Live Alerts Pause State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");
        info = new StateInfo("com.streamelements.obslive.media-request", "SE.Live Media Request On / Off State", options);
        StateAwarenessManager.getInstance().registerState(info, "On");
        info = new StateInfo("com.streamelements.obslive.media-request-mute", "SE.Live Media Request Mute State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");
        info = new StateInfo("com.streamelements.obslive.media-request-play-pause", "SE.Live Media Request Pause State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");
        info = new StateInfo("com.streamelements.obslive.media-request-video", "SE.Live Media Request Video State", options);
        StateAwarenessManager.getInstance().registerState(info, "On");
        info = new StateInfo("com.streamelements.obslive.media-request-show-on-stream", "SE.Live Media Request Show On Stream State", options);
        StateAwarenessManager.getInstance().registerState(info, "On");
    }

    private void killGracefully() {
        // close pipe
        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Only signals the loop; run closes the pipe on its way out.
     */
    public void stopRunning() {
        isRunning.set(false);
    }


    /**
     * Writes one message plus the platform line separator to the open pipe, using the default
     * charset. With no pipe, the message is dropped and an error is logged; nothing is queued for
     * a later connection.
     */
    public void sendMessage(String msg) {
        RandomAccessFile currentPipe = pipe;
        if (currentPipe != null) {
            try {
                currentPipe.write((msg + System.lineSeparator()).getBytes());
                System.out.println("OBS.Live message send: "+msg);
            } catch (IOException e) {
                Logger.get().logError("StreamElements", "Could not send action. Write error: "+e.getMessage());
            }
        } else {
            Logger.get().logError("StreamElements", "Could not send action. Could not connect to StreamElements");
        }
    }

}
