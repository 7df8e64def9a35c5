/*
 * Singleton front end that turns StreamElements actions into JSON command messages and hands them
 * to one background pipe thread. The first get() builds the instance, and its constructor starts
 * StreamElementsCommunicationThread. Every action method then builds a StreamElementsMessage,
 * serialises it with toString and calls the thread's sendMessage, which drops the message with a
 * logged error when no pipe is open. The thread calls back into get().saveIsUsed() on each
 * successful connection, so the stored used flag is set the first time the pipe opens.
 */
package app.integrations.streamelements;

import app.core.utilities.Pref;

import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Convenience API for interaction with StreamElements if they're present
 */
public class StreamElements {

    private static volatile StreamElements instance;

    private StreamElementsCommunicationThread thread;
    private RandomAccessFile pipe;
    /**
     * Starts from the stored preference. saveIsUsed sets it and writes Pref only on the first
     * false-to-true change, so repeated reconnects write nothing.
     */
    public AtomicBoolean isUsed = new AtomicBoolean(isUsed());

    public boolean isUsed() {
        return Pref.get().isSELiveUsed();
    }

    public void saveIsUsed() {
        if (!isUsed.get()) {
            isUsed.set(true);
            Pref.get().setSELiveUsed(true);
        }
    }

    private StreamElements() {
        load();
    }

    private void load() {
        thread = new StreamElementsCommunicationThread();
        thread.start();
    }

    /**
     * Double-checked creation: only the first caller constructs, and construction also starts the
     * pipe thread, so the connection loop begins here.
     */
    public static StreamElements get() {
        if (instance == null) {
            synchronized (StreamElements.class) {
                if (instance == null) {
                    instance = new StreamElements();
                }
            }
        }
        return instance;
    }

    /**
     * Codes 1 to 5 select mute on, mute off, pause on, pause off and skip; any other value sends
     * nothing.
     */
    public void doAlertAction(int type) {
        switch (type) {
            case 1: thread.sendMessage(new StreamElementsMessage("alerts-mute-on").toString()); break;
            case 2: thread.sendMessage(new StreamElementsMessage("alerts-mute-off").toString()); break;
            case 3: thread.sendMessage(new StreamElementsMessage("alerts-pause-on").toString()); break;
            case 4: thread.sendMessage(new StreamElementsMessage("alerts-pause-off").toString()); break;
            case 5: thread.sendMessage(new StreamElementsMessage("alerts-skip").toString()); break;
        }
    }

    public void emptyCup() {
        thread.sendMessage(new StreamElementsMessage("cup-empty").toString());
    }

    /**
     * Shared convention for the media methods below: option 1 sends the on command, 2 sends the
     * off command, and anything else is ignored.
     */
    public void doMediaOnOffRequestAction(int option) {
        switch (option) {
            case 1: thread.sendMessage(new StreamElementsMessage("media-request-on").toString()); break;
            case 2: thread.sendMessage(new StreamElementsMessage("media-request-off").toString()); break;
        }
    }

    public void doMediaPauseRequestAction(int option) {
        switch (option) {
            case 1: thread.sendMessage(new StreamElementsMessage("media-request-pause-on").toString()); break;
            case 2: thread.sendMessage(new StreamElementsMessage("media-request-pause-off").toString()); break;
        }
    }

    public void doMediaRequestMuteAction(int option) {
        switch (option) {
            case 1: thread.sendMessage(new StreamElementsMessage("media-request-mute-on").toString()); break;
            case 2: thread.sendMessage(new StreamElementsMessage("media-request-mute-off").toString()); break;
        }
    }

    public void doMediaRequestWidgetVisibilityAction(int option) {
        switch (option) {
            case 1: thread.sendMessage(new StreamElementsMessage("media-request-widget-on").toString()); break;
            case 2: thread.sendMessage(new StreamElementsMessage("media-request-widget-off").toString()); break;
        }
    }

    public void doMediaRequestVideoOnOffAction(int option) {
        switch (option) {
            case 1: thread.sendMessage(new StreamElementsMessage("media-request-video-on").toString()); break;
            case 2: thread.sendMessage(new StreamElementsMessage("media-request-video-off").toString()); break;
        }
    }

    public void doNextMediaRequestItem() {
        thread.sendMessage(new StreamElementsMessage("media-request-next-item").toString());
    }

    public void doPreviousMediaRequestItem() {
        thread.sendMessage(new StreamElementsMessage("media-request-prev-item").toString());
    }

    public void reloadOverlays() {
        thread.sendMessage(new StreamElementsMessage("overlays-reload").toString());
    }

    /**
     * The option is sent unchanged as data.value of the kappagen command.
     */
    public void doKappaGenAction(int option) {
        JSONObject data = new JSONObject();
        data.put("value", option);
        thread.sendMessage(new StreamElementsMessage("kappagen", data).toString());
    }

    /**
     * Sets an absolute volume level; val goes unchecked into data.value, and auto_unmute is always
     * true.
     */
    public void doSetVolumeAction(int val) {
        JSONObject data = new JSONObject();
        data.put("value", val);
        data.put("auto_unmute", true);
        thread.sendMessage(new StreamElementsMessage("media-request-set-volume-level-percent", data).toString());
    }

    /**
     * The sign picks the direction and Math.abs gives the step: 5 nudges up by 5, -3 nudges down
     * by 3, and 0 falls to the down branch with step 0.
     */
    public void doChangeVolumeAction(int val) {
        JSONObject data = new JSONObject();
        data.put("auto_unmute", true);
        if (val > 0) {
            data.put("step", Math.abs(val));
            thread.sendMessage(new StreamElementsMessage("media-request-nudge-volume-up", data).toString());
        } else {
            data.put("step", Math.abs(val));
            thread.sendMessage(new StreamElementsMessage("media-request-nudge-volume-down", data).toString());
        }


    }

}
