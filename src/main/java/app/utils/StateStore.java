/*
 * Holds in-memory application state as a lazily created singleton: per-page button booleans keyed
 * by page id and grid location, named string states, a plain key/value map, and a page navigation
 * history. Setters and toggles update or append entries and publish a StateChangeEvent through
 * PubSub so listeners can react. String checks fall back from the local list to the states held by
 * StateAwarenessManager. formatWithStateReplacement expands placeholder codes in text using
 * dynamic variables, recent Twitch chat messages and those states. All instance methods work on
 * the one shared instance returned by getInstance.
 */
package app.utils;

import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.StateBoolValue;
import app.core.objects.StateStringValue;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.core.states.localevents.StateChangeEvent;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchIncomingChatMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class StateStore {
    public static final String STATE_ID_ON_SLOBS_SCENE_CHANGED = "STATE_ID_ON_SLOBS_SCENE_CHANGED";
    public static final String STATE_ID_ON_SLOBS_STREAMING_CHANGED = "STATE_ID_ON_SLOBS_STREAMING_CHANGED";
    public static final String STATE_ID_ON_SLOBS_RECORDING_CHANGED = "STATE_ID_ON_SLOBS_RECORDING_CHANGED";
    public static final String STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED = "STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED";

    public static final String STATE_ID_ON_XSPLIT_SCENE_CHANGED = "STATE_ID_ON_XSPLIT_SCENE_CHANGED";

    public static final String STATE_ID_ON_OBS_RECORDING_STATE = "STATE_ID_ON_OBS_RECORDING_STATE";
    public static final String STATE_ID_ON_OBS_STREAMING_STATE = "STATE_ID_ON_OBS_STREAMING_STATE";
    public static final String STATE_ID_ON_OBS_SCENE_CHANGED = "STATE_ID_ON_OBS_SCENE_CHANGED";
    public static final String STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED = "STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED";
    public static final String STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED = "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED";
    public static final String STATE_ID_ON_OBS_PROFILE_CHANGED = "STATE_ID_ON_OBS_PROFILE_CHANGED";
    public static final String STATE_ID_OBS_PREFIX = "STATE_ID_OBS_PREFIX";

    public static final String STATE_OBS_CPU = "STATE_OBS_CPU";
    public static final String STATE_OBS_FPS = "STATE_OBS_FPS";
    public static final String STATE_OBS_MEMORY_USAGE = "STATE_OBS_MEMORY_USAGE";
    public static final String STATE_OBS_FREE_DISC = "STATE_OBS_FREE_DISC";
    public static final String STATE_OBS_TOTAL_STREAM_TIME = "STATE_OBS_TOTAL_STREAM_TIME";
    public static final String STATE_OBS_KILOBITS_PER_SEC = "STATE_OBS_KILOBITS_PER_SEC";
    public static final String STATE_OBS_STRAIN = "STATE_OBS_STRAIN";

    public static final String STATE_OBS_CURRENT_SCENE = "STATE_OBS_CURRENT_SCENE";
    public static final String STATE_OBS_TOTAL_RECORDING_TIME = "STATE_OBS_TOTAL_RECORDING_TIME";

    /**
     * Recording and streaming values use the same literal strings, so comparing against one of
     * these cannot tell which group a value belongs to.
     */
    public static final String STATE_VALUE_OBS_RECORDING_STARTING = "starting";
    public static final String STATE_VALUE_OBS_RECORDING_STARTED = "started";
    public static final String STATE_VALUE_OBS_RECORDING_STOPPING = "stopping";
    public static final String STATE_VALUE_OBS_RECORDING_STOPPED = "stopped";
    public static final String STATE_VALUE_OBS_RECORDING_PAUSED = "paused";
    public static final String STATE_VALUE_OBS_RECORDING_RESUMED = "resumed";
    public static final String STATE_VALUE_OBS_STREAMING_STARTING = "starting";
    public static final String STATE_VALUE_OBS_STREAMING_STARTED = "started";
    public static final String STATE_VALUE_OBS_STREAMING_STOPPING = "stopping";
    public static final String STATE_VALUE_OBS_STREAMING_STOPPED = "stopped";

    public static final String STATE_VALUE_VISIBLE = "visible";
    public static final String STATE_VALUE_INVISIBLE = "invisible";

    public static final String STATE_CURRENT_ACTIVE_APPLICATION_PROCESS = "CurrentActiveWindowProcess";
    public static final String STATE_CURRENT_ACTIVE_APPLICATION_TITLE = "CurrentActiveWindowTitle";

    public static final String STATE_REPLACEMENT_OBS_CPU = "$obs_cpu";
    public static final String STATE_REPLACEMENT_OBS_CPU_NO_DIGITS = "$obs_cpu_nodigits";
    public static final String STATE_REPLACEMENT_OBS_FPS = "$obs_fps";
    public static final String STATE_REPLACEMENT_OBS_FREE_DISC_SPACE_GB = "$obs_free_disc_space_gb";
    public static final String STATE_REPLACEMENT_OBS_FREE_DISC_SPACE_MB = "$obs_free_disc_space";
    public static final String STATE_REPLACEMENT_OBS_MEMORY_USAGE = "$obs_memory_usage";
    public static final String STATE_REPLACEMENT_OBS_STREAM_TIME = "$obs_stream_time";
    public static final String STATE_REPLACEMENT_OBS_KILOBITS_PER_SEC = "$obs_kb_per_sec";
    public static final String STATE_REPLACEMENT_OBS_STRAIN = "$obs_strain";
    public static final String STATE_REPLACEMENT_OBS_STREAM_TIME_FULL = "$obs_stream_time_full";
    public static final String STATE_REPLACEMENT_OBS_CURRENT_SCENE = "$obs_current_scene";

    public static final String STATE_REPLACEMENT_TWITCH_LAST_CLIP_LINK = "$twitch_last_clip_url";
    public static final String STATE_REPLACEMENT_TWITCH_VIEWERS_COUNT = "$twitch_view_count";
    public static final String STATE_REPLACEMENT_TWITCH_FOLLOWERS_COUNT = "$twitch_follow_count";

    public static final String STATE_REPLACEMENT_TWITCH_CHATTER_COUNT = "$twitch_chatter_count";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_SUB = "$twitch_last_sub";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_CHANNEL_POINT_REDEEMER = "$twitch_last_channel_point_redeemer";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_CHANNEL_POINT_MESSAGE = "$twitch_last_channel_point_message";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_BITS_PERSON = "$twitch_last_bits_person";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_BITS_AMOUNT = "$twitch_last_bits_amount";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_BITS_MESSAGE = "$twitch_last_bits_message";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_BITS_CONTEXT = "$twitch_last_bits_context";

    public static final String STATE_REPLACEMENT_TWITCH_LAST_RESUB = "$twitch_last_resub";

    /**
     * These three prefixes open placeholders that formatWithStateReplacement closes at the next
     * "}", for example "${value:cpu}" or "${twitch-chat0}".
     */
    public static final String STATE_REPLACEMENT_PLUGIN_PREFIX = "${value:";
    public static final String STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX = "${twitch-chat";
    public static final String STATE_TWITCH_CHAT_LINES_SENDER_PREFIX = "${twitch-sender";

    /**
     * Plain key/value store read and written only through getString and setString; unlike
     * getStringState, a missing key yields null.
     */
    private HashMap<String, String> strings = new HashMap<>();
    /**
     * Boolean entries are matched by page id ignoring case plus a grid location compared with
     * isSame; string entries are matched by id ignoring case.
     */
    private ArrayList<StateBoolValue> stateBools = new ArrayList<>();
    private ArrayList<StateStringValue> stateStrings = new ArrayList<StateStringValue>();

    /**
     * Navigation stack of page ids, newest last; the last entry is the page currently shown.
     */
    private ArrayList<String> history = new ArrayList<>();

    private void registerStates() {
    }

    private static volatile StateStore instance = null;
    /**
     * Returned by getStringState when no string entry matches, so callers compare against this
     * constant rather than null.
     */
    public static final String NO_STATE_VALUE = "No state found...";

    private StateStore() {
        registerStates();
    }

    /**
     * Creates the instance on first use; the second null check inside the lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static StateStore getInstance() {
        if (instance == null) {
            synchronized (StateStore.class) {
                if (instance == null) {
                    instance = new StateStore();
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public void setString(String key, String value) {
        strings.put(key, value);
    }

    /**
     * Discards the current page and returns the one beneath it, which stays on the stack as the
     * new current page. With [home, settings] it returns home and leaves [home]; with one or no
     * entries it returns null and changes nothing, so the first page is never removed.
     */
    public String popPageFromHistory() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            return history.get(history.size() - 1);
        }
        return null;
    }

    public void addPageHistory(String pageToLoad) {
        // Consecutive duplicates are skipped, so reloading the current page adds no step that
        // popPageFromHistory would have to undo; [home] plus home stays [home], while [home, a]
        // plus home becomes [home, a, home].
        if (history.size() > 0 && history.get(history.size() - 1).equals(pageToLoad)) return;
        history.add(pageToLoad);
    }

    /**
     * Returns the stored value for this page and location, or on first lookup stores initialValue
     * and returns it. Later calls ignore initialValue: after (p, loc, true), a call with (p, loc,
     * false) still returns true until setBoolState or toggleBoolState changes it. A null location,
     * as a flow that no button started has, names no button, so initialValue is returned and
     * nothing is stored.
     */
    public boolean checkBoolState(String pageId, GridLocation buttonIndex, boolean initialValue) {
        String buttonIndexString = "";
        if(buttonIndex!=null){
            buttonIndexString = buttonIndex.toString();
        } else {
            buttonIndexString = "";
            return initialValue;
        }
        for (StateBoolValue value : stateBools) {
            Logger.DebugError(value == null, pageId, buttonIndexString, initialValue);
            if (value != null) {
                Logger.DebugError(value.getId() == null, pageId, buttonIndexString, initialValue);
                // Page ids match case-insensitively, so "Main" and "main" share entries; the first
                // matching entry wins.
                if (value.getId().equalsIgnoreCase(pageId) && value.getButtonIndex().isSame(buttonIndex)) {
                    return value.isValue();
                }
            }
        }
        StateBoolValue newEntry = new StateBoolValue();
        newEntry.setButtonIndex(buttonIndex.copy());
        newEntry.setId(pageId);
        newEntry.setValue(initialValue);
        Logger.DebugError(newEntry == null, pageId, buttonIndex.toString(), initialValue);
        stateBools.add(newEntry);
        return initialValue;
    }

    /**
     * Writes the value into every matching entry, or appends a new one. An event is posted only
     * when the value differs from oldValue, which stays false for a new entry: creating an entry
     * with true posts an event, creating one with false does not. A null location names no
     * button, so nothing is stored or posted.
     */
    public void setBoolState(String pageId, GridLocation buttonIndex, boolean valueSet) {
        if (buttonIndex == null) return;
        boolean found = false;
        boolean oldValue = false;
        for (StateBoolValue value : stateBools) {
            Logger.DebugError(value == null, pageId, buttonIndex.toString(), valueSet);
            if (value.getId().equalsIgnoreCase(pageId) && value.getButtonIndex().isSame(buttonIndex)) {
                oldValue = value.isValue();
                value.setValue(valueSet);
                found = true;
            }
        }
        if (!found) {
            StateBoolValue newEntry = new StateBoolValue();
            newEntry.setButtonIndex(buttonIndex.copy());
            newEntry.setId(pageId);
            newEntry.setValue(valueSet);
            Logger.DebugError(newEntry == null, pageId, buttonIndex.toString(), valueSet);
            stateBools.add(newEntry);
        }
        if(oldValue != valueSet) PubSub.get().post(new StateChangeEvent(pageId, buttonIndex, valueSet));
    }

    /**
     * Ids containing "$local{" are looked up only in localStates when it is given; a missing local
     * value gives false without consulting the shared states. Other ids are compared with the
     * first matching string entry, then with StateAwarenessManager states whose current value is a
     * String. All comparisons ignore case, and no match gives false.
     */
    public boolean checkStringState(String id, String stringValue, LocalStates localStates) {
        if (localStates != null && id.contains("$local{")) {
            String state = localStates.get(id);
            if (state != null) {
                return stringValue.equalsIgnoreCase(state);
            }
        } else {
            for (StateStringValue value : stateStrings) {
                if (value.getId().equalsIgnoreCase(id)) {
                    return stringValue.equalsIgnoreCase(value.getValue());
                }
            }
            // Reached only when no string entry has this id; an awareness state whose value is not
            // a String is skipped and the loop continues.
            for (StateAwareness<?> state : StateAwarenessManager.getInstance().getStates()) {
                if (state.getStateInfo().id.equalsIgnoreCase(id)) {
                    if (state.get() instanceof String) {
                        String val = (String) state.get();
                        return stringValue.equalsIgnoreCase(val);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the local string entries are searched, not StateAwarenessManager, so a state known only
     * there yields NO_STATE_VALUE.
     */
    public String getStringState(String stateId) {
        for (StateStringValue value : stateStrings) {
            if (value.getId().equalsIgnoreCase(stateId)) {
                return value.getValue();
            }
        }
        return NO_STATE_VALUE;
    }

    /**
     * Updates the first entry with this id or appends one, then always posts a StateChangeEvent,
     * even when the new value equals the old one.
     */
    public void setStringState(String id, String newValue) {
        boolean found = false;
        String oldValue = "";
        for (StateStringValue value : stateStrings) {
            if (value.getId().equalsIgnoreCase(id)) {
                oldValue = value.getValue();
                value.setValue(newValue);
                found = true;
                break;
            }
        }
        if (!found) {
            StateStringValue newEntry = new StateStringValue();
            newEntry.setId(id);
            newEntry.setValue(newValue);
            stateStrings.add(newEntry);
        }
        PubSub.get().post(new StateChangeEvent(id, newValue));
    }

    /**
     * Expands placeholders in a fixed order: dynamic variables first, then ${twitch-chatN} with
     * the text of chat message N, ${twitch-senderN} with its sender, ${value:id} with the
     * StateAwarenessManager value for id, and finally four fixed Twitch codes from States. Because
     * dynamic variables run first, their output can itself contain the later placeholders.
     */
    public static String formatWithStateReplacement(String unformattedTitle, LocalStates localStates) {
        String retVal = unformattedTitle;
        retVal = DynamicVarManager.get().replaceAllCodesWithVars(retVal, localStates);

        if (retVal.contains(StateStore.STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX)) {
            try {
                // Each pass handles the first placeholder after the text inserted by the previous
                // pass, so inserted message text is not scanned again. For "A ${twitch-chat2} B"
                // the id is "2", message 2 is fetched, and the token becomes its text, or empty
                // text if parsing fails or no message exists.
                int searchFrom = 0;
                do {
                    int beginLocation = retVal.indexOf(StateStore.STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX, searchFrom);
                    String testString = retVal.substring(beginLocation);
                    // Searching in the substring makes this index relative to the prefix start,
                    // which the following substring call needs; without a "}" it is -1, the
                    // substring throws, and the outer catch logs and leaves the remaining
                    // placeholders unexpanded.
                    int endLocation = testString.indexOf("}");
                    String pluginStateId = testString.substring(StateStore.STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX.length(), endLocation);
                    String newValue = "";
                    try {
                        int twitchMessageIndex = Integer.parseInt(pluginStateId);
                        TwitchIncomingChatMessage msg = TwitchApi.getChatMessage(twitchMessageIndex);
                        if (msg != null) {
                            newValue = msg.getMessage();
                        }
                    } catch (Exception e) {
                        //dont care here, no index found.
                    }
                    retVal = retVal.substring(0, beginLocation) + newValue + retVal.substring(beginLocation + endLocation + 1);
                    searchFrom = beginLocation + newValue.length();
                } while (retVal.indexOf(StateStore.STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX, searchFrom) >= 0);
            } catch (Exception e) {
                Logger.get().logError("State System", "Trying to apply Twitch Chat message conversion but failed: " + e.getLocalizedMessage());
            }
        }
        if (retVal.contains(StateStore.STATE_TWITCH_CHAT_LINES_SENDER_PREFIX)) {
            try {
                // Each pass handles the first remaining placeholder, and String.replace removes
                // every identical copy of it; the token becomes the sender of message N.
                do {
                    int beginLocation = retVal.indexOf(StateStore.STATE_TWITCH_CHAT_LINES_SENDER_PREFIX);
                    String testString = retVal.substring(beginLocation);
                    int endLocation = testString.indexOf("}");
                    String pluginStateId = testString.substring(StateStore.STATE_TWITCH_CHAT_LINES_SENDER_PREFIX.length(), endLocation);
                    String newValue = "";
                    try {
                        int twitchMessageIndex = Integer.parseInt(pluginStateId);
                        TwitchIncomingChatMessage msg = TwitchApi.getChatMessage(twitchMessageIndex);
                        if (msg != null) {
                            newValue = msg.getSender();
                        }
                    } catch (Exception e) {
                        //dont care here, no index found.
                    }
                    retVal = retVal.replace(StateStore.STATE_TWITCH_CHAT_LINES_SENDER_PREFIX + pluginStateId + "}", newValue);
                } while (retVal.contains(StateStore.STATE_TWITCH_CHAT_LINES_SENDER_PREFIX));
            } catch (Exception e) {
                Logger.get().logError("State System", "Trying to apply Twitch Chat sender conversion but failed: " + e.getLocalizedMessage());
            }
        }

        if (retVal.contains(StateStore.STATE_REPLACEMENT_PLUGIN_PREFIX)) {
            try {
                do {
                    int beginLocation = retVal.indexOf(StateStore.STATE_REPLACEMENT_PLUGIN_PREFIX);
                    String testString = retVal.substring(beginLocation);
                    int endLocation = testString.indexOf("}");
                    String pluginStateId = testString.substring(StateStore.STATE_REPLACEMENT_PLUGIN_PREFIX.length(), endLocation);
                    String newValue = "";
                    // An unknown id becomes empty text; a known state whose value is not a String
                    // makes the cast throw, which the outer catch logs with the text flattened to
                    // one line, ending this stage.
                    StateAwareness stateObject = StateAwarenessManager.getInstance().getStateById(pluginStateId);
                    if (stateObject != null) {
                        newValue = (String) stateObject.get();
                    }
                    retVal = retVal.replace(StateStore.STATE_REPLACEMENT_PLUGIN_PREFIX + pluginStateId + "}", newValue);
                } while (retVal.contains(StateStore.STATE_REPLACEMENT_PLUGIN_PREFIX));
            } catch (Exception e) {
                Logger.get().logError("State System", "Trying to apply plugin state conversion but failed: " + e.getLocalizedMessage() + " -- Happens in: " + retVal.replace("\r\n", " ").replace("\n", " "));
            }
        }

        // Fixed codes are replaced after the bracketed placeholders, each with the current value
        // of the state whose id the StateInfo carries.
        retVal = tryReplacing(retVal, States.TWITCH_LAST_NEW_SUB);
        retVal = tryReplacing(retVal, States.TWITCH_LAST_FOLLOWER);
        retVal = tryReplacing(retVal, States.TWITCH_LAST_SUB_GIFTER);
        retVal = tryReplacing(retVal, States.TWITCH_LAST_RESUB);

        return retVal;
    }

    /**
     * Replaces every occurrence of state.code with the state's current value as text; string
     * concatenation turns a null value into "null". If the lookup or get throws, the error is
     * printed and source is returned unchanged; text without the code is returned as is.
     */
    private static String tryReplacing(String source, StateInfo state) {
        if (source.contains(state.code)) {
            try {
                return source.replace(state.code, StateAwarenessManager.getInstance().getStateById(state.id).get() + "");
            } catch (Exception e) {
                System.out.println("STATE PARSING ERROR (A): " + e);
                return source;
            }
        } else {
            return source;
        }
    }

    /**
     * Flips every matching entry; a missing entry is created as true, as if its previous value had
     * been false. Unlike setBoolState, the event is posted on every call, since the value always
     * changes. A null location names no button, so nothing is stored or posted.
     */
    public void toggleBoolState(String pageId, GridLocation loc){
        if (loc == null) return;
        boolean found = false;
        boolean oldValue = false;
        boolean newValue = true;
        for (StateBoolValue value : stateBools) {
            if (value.getId().equalsIgnoreCase(pageId) && value.getButtonIndex().isSame(loc)) {
                oldValue = value.isValue();
                newValue = !oldValue;
                value.setValue(newValue);
                found = true;
            }
        }
        if (!found) {
            StateBoolValue newEntry = new StateBoolValue();
            newEntry.setButtonIndex(loc.copy());
            newEntry.setId(pageId);
            newEntry.setValue(newValue);
            Logger.DebugError(newEntry == null, pageId, loc.toString(), newValue);
            stateBools.add(newEntry);
        }
        PubSub.get().post(new StateChangeEvent(pageId, loc, newValue));
    }
}
