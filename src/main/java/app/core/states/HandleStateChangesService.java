/*
 * Receives every event message posted on the PubSub bus and, for each one, runs the page events of
 * every distinct page that connected mobile devices are currently showing, each page on its own
 * thread. Registration happens in the constructor, so events are handled even before the thread is
 * started. run() only idles. kill() unregisters from the bus and ends that idle loop.
 */
package app.core.states;

import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.localevents.StateChangeEvent;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

public class HandleStateChangesService extends Thread {

    /**
     * Cleared by kill() to end the loop in run().
     */
    private volatile boolean isRunning = true;

    public HandleStateChangesService() {
        PubSub.get().register(this);
    }

    @Override
    public void run() {
        // Does no work itself. It wakes every 100 ms only to check whether kill() was called.
        while(isRunning) {
            Tools.sleep(100L);
        }
    }

    public void kill() {
        PubSub.get().unregister(this);
        isRunning = false;
    }

    @Subscribe
    public void onEvent(BaseEventMsg trigger) {
        testEventsFor(trigger);
    }

    private void testEventsFor(BaseEventMsg trigger) {
        // A few frequent statistics states are dropped before any page is touched. Every other
        // event, including events that are not state changes, goes on to the pages.
        if (trigger != null && trigger instanceof StateChangeEvent) {
            switch (((StateChangeEvent)trigger).getId()) {
                // these states do not trigger page events
                case "STATE_OBS_FPS":
                case "STATE_OBS_CPU":
                case "STATE_OBS_FREE_DISC":
                case "STATE_OBS_MEMORY_USAGE":
                    return;
            }
        }

        // Page paths already handled in this pass. If two devices show the same page, it is
        // triggered once, with the first of those connections only.
        ArrayList<String> handledPages = new ArrayList<>();

        // resolve connections
        for(MobileConnection connection: MultiConnectionManager.get().getConnections()) {
            if (handledPages.contains(connection.getCurrentPagePath())) {
                continue;
            }
            handledPages.add(connection.getCurrentPagePath());

            // handle each page on its own thread
            Thread runAsync = new Thread(() -> {
                
                // re-check if connection is still valid
                if (!connection.isValidConnection()) {
                    return;
                }
                
                // The path is read again when the thread runs. If the device has changed page
                // since the duplicate check, the newer page is the one triggered.
                String pageId = connection.getCurrentPagePath();
                TemplatePage page = PageManager.get().getPage(pageId);
                if (page == null) {
                    Logger.get().log("Action Flow", "Could not find current active page for specific mobile connection, so flow cannot be run. Is your device connected?");
                    return;
                }
                LocalStates localStates = trigger.getLocalStates();
                if (page != null) {
                    // run the conditional events that are defined on the current page
                    page.triggerEvent(trigger, localStates, connection);
                }
                
            });

            runAsync.start();
        }

    }

}
