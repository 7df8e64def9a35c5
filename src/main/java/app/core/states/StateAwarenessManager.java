/*
 * Keeps one registry of named states, each a StateAwareness holding a string or list value, plus a
 * separate map of numeric connector values. updateState and registerState write into the
 * concurrent registry, log changes, post a StateAwareChangeEvent through PubSub and mirror numeric
 * values onto slider or dial connectors through setConnectorState. Connector values reach devices
 * through one ThrottlingValueSender per connector id, created lazily and kept until
 * clearAllThrottlingValueSenders runs. registerStates seeds the built-in defaults, and
 * reloadStatesLists then splits the registry into Twitch, XSplit, OBS, SLOBS, custom-value and
 * remaining groups, which the getters return as snapshots taken at the last reload.
 */
package app.core.states;

import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.core.api.actions.BaseAction;
import app.core.connection.ThrottlingValueSender;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.states.localevents.StateAwareChangeChoiceListEvent;
import app.frames.Messages;
import app.integrations.twitch.TwitchStates;
import app.sdk.PluginAction;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StringUtils;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class StateAwarenessManager {
    /**
     * Assigned only inside getInstance and never replaced afterwards.
     */
    private static volatile StateAwarenessManager instance;

    /**
     * Keyed by the state id exactly as given, so lookups here are case-sensitive even though some
     * checks below compare ids ignoring case.
     */
    private ConcurrentHashMap<String, StateAwareness<?>> states = new ConcurrentHashMap<>();
    /**
     * Last numeric value per connector id (slider ids prefixed VALUE_CONNECTOR_, dial ids prefixed
     * VALUE_DIAL_CONNECTOR_). A missing key means the value was never set, and getConnectorState
     * then reports -1.
     */
    private HashMap<String, Double> connectorStates = new HashMap<>();

    /**
     * Modes for getFilteredStates. Any value other than STATE_FILTERING_INCLUDE behaves as
     * exclude, because the filter only tests equality with INCLUDE.
     */
    public static final int STATE_FILTERING_EXCLUDE = 1;
    public static final int STATE_FILTERING_INCLUDE = 2;

    /**
     * Group snapshots rebuilt by reloadStatesLists. They stay null until that runs once, and they
     * do not follow later registrations or removals until the next reload.
     */
    private ArrayList<StateAwareness<?>> otherStates;
    private ArrayList<StateAwareness<?>> twitchStates;
    private ArrayList<StateAwareness<?>> xSplitStates;
    private ArrayList<StateAwareness<?>> customStates;
    private ArrayList<StateAwareness<?>> obsStates;
    private ArrayList<StateAwareness<?>> slobsStates;
    /**
     * At most one sender per connector id, matched ignoring case. Each sender is started when
     * created and stopped only by clearAllThrottlingValueSenders.
     */
    private ArrayList<ThrottlingValueSender> throttlingValueSenders = new ArrayList<>();

    private StateAwarenessManager() {

    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from building two managers.
     */
    public static StateAwarenessManager getInstance() {
        if (instance == null) {
            synchronized (StateAwarenessManager.class) {
                if (instance == null) {
                    instance = new StateAwarenessManager();
                }
            }
        }
        return instance;
    }

    public boolean hasState(String id) {
        return states.containsKey(id);
    }

    /**
     * Fires events only when the value actually changes, and logs under the non-plugin rule.
     */
    public boolean updateState(String id, String value) {
        return updateState(id, value, false, false);
    }

    /**
     * Same as updateState, but logging depends on the plugin-feedback setting.
     */
    public boolean updatePluginState(String id, String value) {
        return updateState(id, value, false, true);
    }

    /**
     * Stores value under id and returns true only when change handling ran. An unknown id gets a
     * temporary entry whose StateInfo carries just the id. The unchecked cast assumes an existing
     * entry holds a String value.
     */
    @SuppressWarnings("unchecked")
    public boolean updateState(String id, String value, boolean forceTriggerEvent, boolean isPluginState) {
        // The empty default makes a new state with a non-empty value count as changed. For
        // example, updateState("x", "5") on an unknown id posts an event and returns true, while a
        // new state set to "" returns false unless forced.
        String oldValue = "";
        StateAwareness<String> aware = null;
        if (states.containsKey(id)) {
            aware = (StateAwareness<String>) states.get(id);
            oldValue = aware.get();
            // value must be non-null, because the change path calls value.length() and the number
            // parsers on it.
            aware.set(value);
        } else {
            aware = new StateAwareness<>();
            Logger.get().log("State System", "Updating a non existing state with id " + id + ". "
                    + "Creating a new temporary dynamic state...");
            StateInfo newStateInfo = new StateInfo();
            newStateInfo.setId(id);
            aware.setStateInfo(newStateInfo);
            aware.set(value);
        }
        // Needed so a newly built temporary state becomes visible. For an existing entry it stores
        // the same object again.
        states.put(id, aware);

        // The four Twitch count ids are matched ignoring case and always return false. They never
        // log, post events or sync connectors, even when forceTriggerEvent is true.
        if (id.equalsIgnoreCase(States.TWITCH_VIEWER_COUNT.id) || id.equalsIgnoreCase(States.TWITCH_FOLLOWER_COUNT.id) || id.equalsIgnoreCase(States.TWITCH_CHATTER_COUNT.id) || id.equalsIgnoreCase(States.TWITCH_SUBSCRIBER_COUNT.id)) {
            // Count states are stored without logging or change events.
        } else if (forceTriggerEvent || !oldValue.equals(value)) {
            // && binds tighter than ||. Plugin states therefore log only when plugin-feedback
            // logging is enabled, and other states log unless they are the active-window process
            // or title ids, which change often.
            if (isPluginState && Logger.get().isLoggingPluginFeedback() || !isPluginState && !id.equalsIgnoreCase("CurrentActiveWindowProcess") && !id.equalsIgnoreCase(
                    "CurrentActiveWindowTitle")) {
                // Values of 200 characters or more are logged without their old or new content.
                if (value.length() < 200) {
                    Logger.get()
                            .log("State System", "Changed state " + id + " from " + oldValue + " to value " + value);
                } else {
                    Logger.get().log("State System",
                            "Changed state " + id + " to *** value trimmed because it is too long. ***");
                }
            }

            // Posted before any connector sync, so listeners get the new value even if the
            // connector parse below fails.
            PubSub.get().post(new StateAwareChangeEvent(id, value));

            // Sync with slider connector
            if (PageManager.get().hasConnectorWithId("VALUE_CONNECTOR_" + id.toUpperCase())) {
                try {
                    // Slider values must be whole numbers. "150" is clamped to 100 and "-5" to 0,
                    // while "42.5" or "" throws NumberFormatException and only logs an error; the
                    // state itself is already stored.
                    int intValue = Integer.parseInt(value);
                    intValue = Math.min(100, Math.max(intValue, 0));
                    setConnectorState("VALUE_CONNECTOR_" + id.toUpperCase(), intValue, true);
                } catch (Exception e) {
                    Logger.get().logError("Values", "Cannot set slider information (id= " + id + ") because the Value does not follow the requirements: " + value);
                }
            }

            // Sync with dial connector
            if (PageManager.get().hasDialConnectorWithId("VALUE_DIAL_CONNECTOR_" + id.toUpperCase())) {
                try {
                    // Dial values accept decimals and are not clamped, so "3.75" is sent as 3.75.
                    double doubleValue = Double.parseDouble(value);
                    setConnectorState("VALUE_DIAL_CONNECTOR_" + id.toUpperCase(), doubleValue, true);
                } catch (Exception e) {
                    Logger.get().logError("Values", "Cannot set slider information (id= " + id + ") because the Value does not follow the requirements: " + value);
                }
            }

            // true means change handling ran, even when a connector parse failed.
            return true;
        }
        return false;
    }

    /**
     * Silently replaces any existing entry for the same id, with no event or log. The id comes
     * from stateInfo.id, and ConcurrentHashMap rejects a null key, so it must be set.
     */
    public void registerState(StateInfo stateInfo, String defaultValue) {
        StateAwareness<String> aware = new StateAwareness<>();
        aware.setStateInfo(stateInfo);
        aware.set(defaultValue);

        states.put(stateInfo.id, aware);
    }

    /**
     * Registers like the two-argument form, then always posts a change event and syncs the slider
     * connector. Unlike updateState, it does not sync a dial connector.
     */
    public void registerState(StateInfo stateInfo, String defaultValue, boolean forceUpdate) {
        registerState(stateInfo, defaultValue);

        PubSub.get().post(new StateAwareChangeEvent(stateInfo.id, defaultValue));

        // Sync with slider connector
        if (PageManager.get().hasConnectorWithId("VALUE_CONNECTOR_" + stateInfo.id.toUpperCase())) {
            try {
                // Same clamping as updateState: a default of "250" is sent as 100, and a
                // non-numeric default such as "" only logs an error.
                int intValue = Integer.parseInt(defaultValue);
                intValue = Math.min(100, Math.max(intValue, 0));
                setConnectorState("VALUE_CONNECTOR_" + stateInfo.id.toUpperCase(), intValue, true);
            } catch (Exception e) {
                Logger.get().logError("Values", "Cannot set slider information because the Value does not follow the requirements: " + defaultValue);
            }
        }
    }

    public StateAwareness<?> getStateById(String id) {
        return states.get(id);
    }

    /**
     * Returns a new list the caller owns, copied from the map's values. After ten failed copies,
     * with 10 ms sleeps between them, it logs and returns null, so callers must allow for null.
     */
    public ArrayList<StateAwareness<?>> getStates() {
        ArrayList<StateAwareness<?>> valuesList = null;
        int i = 0;
        while (i < 10) {
            try {
                valuesList = new ArrayList<>(states.values());
            } catch (ArrayIndexOutOfBoundsException e) {
                // Map changed while copying, retry
                Tools.sleep(10L);
                // Each failed copy uses one attempt; the break below leaves the loop on the first
                // successful copy.
                i++;
                continue;
            }
            break;
        }

        if (valuesList == null) {
            Logger.get().logError("State System", "Non-breaking issue code 973341 - Could not handle state list properly. States may be temporary not showing. ");
        }
        return valuesList;
    }

    /**
     * Keeps a state when "its id is in listOfIds" equals "mode is INCLUDE". With list [a] and
     * states a and b, INCLUDE gives [a] and EXCLUDE gives [b]. Matching uses ArrayList.contains,
     * which is exact and case-sensitive, and the result follows map iteration order.
     */
    public ArrayList<StateAwareness<?>> getFilteredStates(int filteringMode, ArrayList<String> listOfIds) {
        ArrayList<StateAwareness<?>> total = getStates();
        ArrayList<StateAwareness<?>> result = new ArrayList<StateAwareness<?>>();
        for (StateAwareness<?> state : total) {
            // Needs every stored state to carry a StateInfo. The update and register methods in
            // this class always set one.
            if (listOfIds.contains(state.getStateInfo().id) == (filteringMode == STATE_FILTERING_INCLUDE)) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * Returns the list from the last reload rather than a live view; it is null before
     * reloadStatesLists has run.
     */
    public ArrayList<StateAwareness<?>> getTwitchStates() {
        return twitchStates;
    }

    /**
     * Stores a list as the state's value and posts a choice-list event carrying localId unchanged.
     * A new entry gets an empty StateInfo with no id set. The unchecked cast assumes an existing
     * entry holds a list.
     */
    @SuppressWarnings("unchecked")
    public void updateChoiceList(String id, ArrayList<String> list, String localId) {
        StateAwareness<ArrayList<String>> aware = null;
        if (states.containsKey(id)) {
            aware = (StateAwareness<ArrayList<String>>) states.get(id);
            aware.set(list);
        } else {
            aware = new StateAwareness<>();
            aware.setStateInfo(new StateInfo());
            aware.set(list);
        }
        states.put(id, aware);

        // Logs at most 100 characters of the list text.
        Logger.get().log("State System",
                "Choice list with " + id + " has changed contents to " + StringUtils.limit(list.toString(), 100));
        PubSub.get().post(new StateAwareChangeChoiceListEvent(id, list, localId));
    }

    /**
     * Changes the selectable options of a state, not its value. Existing options are cleared and
     * replaced in the given order, and no change event is posted.
     */
    @SuppressWarnings("unchecked")
    public void updateStateList(String id, ArrayList<String> list) {
        StateAwareness<ArrayList<String>> aware = null;
        if (states.containsKey(id)) {
            aware = (StateAwareness<ArrayList<String>>) states.get(id);
            aware.getStateInfo().options.clear();
            aware.getStateInfo().options.addAll(list);
        } else {
            aware = new StateAwareness<>();
            StateInfo info = new StateInfo();
            info.id = id;
            info.options.addAll(list);
            aware.setStateInfo(info);
        }

        states.put(id, aware);

        Logger.get().log("State System",
                "State list with " + id + " has changed its list to " + StringUtils.limit(list.toString(), 100));
    }

    /**
     * Removes the entry only from the registry; the group snapshots keep it until the next reload.
     */
    public void removeState(String stateId) {
        states.remove(stateId);
    }

    /**
     * Returns the stored value only when it is an ArrayList; returns null for unknown ids and for
     * string-valued states.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getStateList(String id) {
        if (states.containsKey(id)) {
            if (states.get(id).get() instanceof ArrayList<?>) {
                return (ArrayList<String>) states.get(id).get();
            }
        }
        return null;
    }

    /**
     * Seeds all built-in states through the two-argument registerState, so no events are posted.
     * Because registering replaces entries, calling this again resets these states to their
     * defaults.
     */
    public void registerStates() {
        registerState(States.STATE_SLOBS_RECORDING, "");
        registerState(States.STATE_SLOBS_STREAMING, "");

        // OBS
        registerState(States.STATE_OBS_STUDIO_MODE, "");
        registerState(States.STATE_OBS_VIRTUAL_CAM_STATE, "");
        registerState(States.STATE_OBS_CONNECTION_STATE, "");
        registerState(States.STATE_OBS_REPLAY_BUFFER_STATES, "");

        // Any operating system other than Windows is reported as "MacOS".
        registerState(States.STATE_OS, OSUtils.isWindowsOs() ? "Windows" : "MacOS");

        // Twitch
        registerState(States.TWITCH_LAST_CLIP_URL, "");
        // Count states start at "0". Later updates to them take the silent branch in updateState.
        registerState(States.TWITCH_VIEWER_COUNT, "0");
        registerState(States.TWITCH_CHATTER_COUNT, "0");
        registerState(States.TWITCH_FOLLOWER_COUNT, "0");
        registerState(States.TWITCH_SUBSCRIBER_COUNT, "0");
        registerState(States.TWITCH_LAST_NEW_SUB, "");
        registerState(States.TWITCH_LAST_SUB_GIFTER, "");
        registerState(States.TWITCH_LAST_RESUB, "");
        registerState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON, "");
        registerState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE, "");
        registerState(States.TWITCH_LAST_BITS_PERSON, "");
        registerState(States.TWITCH_LAST_BITS_AMOUNT, "");
        registerState(States.TWITCH_LAST_BITS_MESSAGE, "");
        registerState(States.TWITCH_RAID_NAME, "");
        registerState(States.TWITCH_RAID_AMOUNT, "");
        registerState(States.TWITCH_HOST_NAME, "");
        registerState(States.TWITCH_LAST_FOLLOWER, "");
        registerState(States.TWITCH_LAST_VIP_NAME, "");
        registerState(States.TWITCH_LAST_VIP_MESSAGE, "");
        registerState(States.TWITCH_LAST_SUB_NAME, "");
        registerState(States.TWITCH_LAST_SUB_MESSAGE, "");
        registerState(States.TWITCH_LAST_MOD_NAME, "");
        registerState(States.TWITCH_LAST_MOD_MESSAGE, "");
        registerState(States.TWITCH_LAST_STAFF_NAME, "");
        registerState(States.TWITCH_LAST_STAFF_MESSAGE, "");
        registerState(States.TWITCH_LAST_BROADCASTER_NAME, "");
        registerState(States.TWITCH_LAST_BROADCASTER_MESSAGE, "");
        registerState(States.TWITCH_LAST_WHISPER_NAME, "");
        registerState(States.TWITCH_LAST_WHISPER_MESSAGE, "");

        registerState(States.TWITCH_GIFTSUBBOMB_GIFTER, "-");
        registerState(States.TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED, "0");
        registerState(States.TWITCH_GIFTSUBBOMB_TIER, "-1");
        registerState(States.TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED, "0");

        registerState(TwitchStates.STATE_CHAT_FOLLOWERS_ONLY, "Off");
        registerState(TwitchStates.STATE_CHAT_EMOTES_ONLY, "Off");
        registerState(TwitchStates.STATE_SLOW_CHAT_STATE, "Off");
        registerState(TwitchStates.STATE_UNIQUE_CHAT_STATE, "Off");
        registerState(TwitchStates.STATE_SUB_ONLY_STATE, "Off");
        registerState(States.TWITCH_SHIELD_MODE, "Off");

        registerState(States.STATE_XSPLIT_RECORDING, "");
        registerState(States.STATE_XSPLIT_TWITCH_STREAMING, "");
        registerState(States.STATE_XSPLIT_FACEBOOK_STREAMING, "");
        registerState(States.STATE_XSPLIT_YOUTUBE_STREAMING, "");
        registerState(States.STATE_XSPLIT_YOUNOW_STREAMING, "");
        registerState(States.STATE_XSPLIT_USTREAM_STREAMING, "");
        registerState(States.STATE_XSPLIT_RESTREAM_STREAMING, "");
        registerState(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING, "");
        registerState(States.STATE_XSPLIT_PERISCOPE_STREAMING, "");

        // Creates five numbered chat slots, 0 to 4. Slot 2, for example, gets id
        // twitch_chat_message_2, code ${twitch-chat2} and the localized prefix followed by 2.
        // These ids are not in getTwitchIds, so they fall into the other group.
        for (int i = 0; i < 5; i++) {
            StateInfo chat = new StateInfo();
            chat.id = "twitch_chat_message_" + i;
            chat.code = "${twitch-chat" + i + "}";
            chat.prettyName = Messages.getString("DynamicText.twitch_chat_message_prefix") + i;
            registerState(chat, "");
            StateInfo sender = new StateInfo();
            sender.id = "twitch_chat_sender_" + i;
            sender.code = "${twitch-sender" + i + "}";
            sender.prettyName = Messages.getString("DynamicText.twitch_chat_sender_prefix") + i;
            registerState(sender, "");
        }

        // Must run after registration so the snapshots include the states just added.
        reloadStatesLists();
    }

    /*
     * Twitch Ids
     */
    public static ArrayList<String> getTwitchIds() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.TWITCH_LAST_CLIP_URL.id);
        includes.add(States.TWITCH_VIEWER_COUNT.id);
        includes.add(States.TWITCH_CHATTER_COUNT.id);
        includes.add(States.TWITCH_FOLLOWER_COUNT.id);
        includes.add(States.TWITCH_SUBSCRIBER_COUNT.id);
        includes.add(States.TWITCH_LAST_NEW_SUB.id);
        includes.add(States.TWITCH_LAST_SUB_GIFTER.id);
        includes.add(States.TWITCH_LAST_RESUB.id);
        includes.add(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id);
        includes.add(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id);
        includes.add(States.TWITCH_LAST_BITS_PERSON.id);
        includes.add(States.TWITCH_LAST_BITS_AMOUNT.id);
        includes.add(States.TWITCH_LAST_BITS_MESSAGE.id);
        includes.add(States.TWITCH_RAID_NAME.id);
        includes.add(States.TWITCH_RAID_AMOUNT.id);
        includes.add(States.TWITCH_HOST_NAME.id);
        includes.add(States.TWITCH_LAST_FOLLOWER.id);
        includes.add(States.TWITCH_LAST_VIP_NAME.id);
        includes.add(States.TWITCH_LAST_VIP_MESSAGE.id);
        includes.add(States.TWITCH_LAST_SUB_NAME.id);
        includes.add(States.TWITCH_LAST_SUB_MESSAGE.id);
        includes.add(States.TWITCH_LAST_STAFF_NAME.id);
        includes.add(States.TWITCH_LAST_STAFF_MESSAGE.id);
        includes.add(States.TWITCH_LAST_MOD_NAME.id);
        includes.add(States.TWITCH_LAST_MOD_MESSAGE.id);
        includes.add(States.TWITCH_LAST_BROADCASTER_NAME.id);
        includes.add(States.TWITCH_LAST_BROADCASTER_MESSAGE.id);
        includes.add(States.TWITCH_LAST_WHISPER_NAME.id);
        includes.add(States.TWITCH_LAST_WHISPER_MESSAGE.id);
        includes.add(States.TWITCH_GIFTSUBBOMB_GIFTER.id);
        includes.add(States.TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED.id);
        includes.add(States.TWITCH_GIFTSUBBOMB_TIER.id);
        includes.add(States.TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED.id);

        includes.add(TwitchStates.STATE_CHAT_FOLLOWERS_ONLY.id);
        includes.add(TwitchStates.STATE_CHAT_EMOTES_ONLY.id);
        includes.add(TwitchStates.STATE_SLOW_CHAT_STATE.id);
        includes.add(TwitchStates.STATE_UNIQUE_CHAT_STATE.id);
        includes.add(TwitchStates.STATE_SUB_ONLY_STATE.id);
        includes.add(States.TWITCH_SHIELD_MODE.id);

        return includes;
    }

    /*
     * XSplit Ids
     */
    public static ArrayList<String> getXSplitIds() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.STATE_XSPLIT_RECORDING.id);
        includes.add(States.STATE_XSPLIT_TWITCH_STREAMING.id);
        includes.add(States.STATE_XSPLIT_FACEBOOK_STREAMING.id);
        includes.add(States.STATE_XSPLIT_YOUTUBE_STREAMING.id);
        includes.add(States.STATE_XSPLIT_YOUNOW_STREAMING.id);
        includes.add(States.STATE_XSPLIT_USTREAM_STREAMING.id);
        includes.add(States.STATE_XSPLIT_RESTREAM_STREAMING.id);
        includes.add(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING.id);
        includes.add(States.STATE_XSPLIT_PERISCOPE_STREAMING.id);
        return includes;
    }

    /*
     * SLOBS Ids
     */
    public static ArrayList<String> getSlobsStateStrings() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.STATE_SLOBS_RECORDING.id);
        includes.add(States.STATE_SLOBS_STREAMING.id);
        return includes;
    }

    /*
     * OBS Ids
     */
    private static ArrayList<String> getObsStateStrings() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.STATE_OBS_STUDIO_MODE.id);
        includes.add(States.STATE_OBS_VIRTUAL_CAM_STATE.id);
        includes.add(States.STATE_OBS_CONNECTION_STATE.id);
        includes.add(States.STATE_OBS_REPLAY_BUFFER_STATES.id);
        return includes;
    }

    /*
     * Custom value Ids
     */
    public static ArrayList<String> getCustomStateIds() {
        ArrayList<String> includes = new ArrayList<>();
        for (Value state : ValueManager.get().getValuesFlatlist()) {
            includes.add(state.getId());
        }
        return includes;
    }

    /**
     * "other" holds every state whose id is in none of the known lists; each remaining group is an
     * include filter over its own list. Each getFilteredStates call takes its own copy of the
     * registry, and getCustomStateIds reads ValueManager on each call.
     */
    public void reloadStatesLists() {
        ArrayList<String> excludes;

        excludes = new ArrayList<>();

        excludes.addAll(getXSplitIds());
        excludes.addAll(getTwitchIds());
        excludes.addAll(getCustomStateIds());
        excludes.addAll(getSlobsStateStrings());
        excludes.addAll(getObsStateStrings());
        // getInstance() returns this same object once it exists.
        otherStates = getInstance().getFilteredStates(STATE_FILTERING_EXCLUDE, excludes);

        twitchStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getTwitchIds());

        xSplitStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getXSplitIds());

        customStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getCustomStateIds());

        obsStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getObsStateStrings());

        slobsStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getSlobsStateStrings());
    }

    public ArrayList<StateAwareness<?>> getxSplitStates() {
        return xSplitStates;
    }

    /**
     * Replaces the snapshot until the next reloadStatesLists overwrites it.
     */
    public void setxSplitStates(ArrayList<StateAwareness<?>> xSplitStates) {
        this.xSplitStates = xSplitStates;
    }

    public ArrayList<StateAwareness<?>> getCustomStates() {
        return customStates;
    }

    public void setCustomStates(ArrayList<StateAwareness<?>> customStates) {
        this.customStates = customStates;
    }

    public void setTwitchStates(ArrayList<StateAwareness<?>> twitchStates) {
        this.twitchStates = twitchStates;
    }

    public void setObsStates(ArrayList<StateAwareness<?>> obsStates) {
        this.obsStates = obsStates;
    }

    public ArrayList<StateAwareness<?>> getObsStates() {
        return obsStates;
    }

    public void setSlobsStates(ArrayList<StateAwareness<?>> slobsStates) {
        this.slobsStates = slobsStates;
    }

    public ArrayList<StateAwareness<?>> getSlobsStates() {
        return slobsStates;
    }

    public ArrayList<StateAwareness<?>> getOtherStates() {
        return otherStates;
    }

    public void setOtherStates(ArrayList<StateAwareness<?>> defaultStates) {
        this.otherStates = defaultStates;
    }

    /**
     * Rebuilds only the other group, using the same exclusion as reloadStatesLists; the other
     * group lists keep their previous snapshots.
     */
    public void reloadOtherStatesList() {
        ArrayList<String> excludes;

        excludes = new ArrayList<>();

        excludes.addAll(getXSplitIds());
        excludes.addAll(getTwitchIds());
        excludes.addAll(getCustomStateIds());
        excludes.addAll(getSlobsStateStrings());
        excludes.addAll(getObsStateStrings());
        otherStates = getInstance().getFilteredStates(STATE_FILTERING_EXCLUDE, excludes);
    }

    /**
     * Records the value without creating or updating a sender, so devices are not told, but
     * getConnectorState returns the new value.
     */
    public void updateConnectorStateWithoutUpdatingConnectedDevices(String id, double value) {
        // getOrDefault yields -999999.0 when no entry exists, so a first value such as 50 counts
        // as a change and is stored.
        double oldValue = connectorStates.getOrDefault(id, -999999.0);
        if (oldValue != value) {
            connectorStates.put(id, value);
        }
    }

    /**
     * Stores the value, then sends it through the id's sender when the call forces a send or the
     * value changed. A send happens only if the current pages contain a connector with this id.
     */
    public void setConnectorStateWithRange(String id, double value, boolean shouldSendToMobile) {
        double oldValue = connectorStates.getOrDefault(id, -999999.0);
        if (oldValue != value) {
            connectorStates.put(id, value);
        }

        if (shouldSendToMobile || oldValue != value) {
            for (BaseAction action : PageManager.get().getConnectorsCurrentPageWithId(id)) {
            }
        }
        // Repeating an unchanged value with shouldSendToMobile false sends nothing.
        if ((shouldSendToMobile || oldValue != value) && PageManager.get().hasConnectorWithId(id)) {
            ThrottlingValueSender sender = getThrottlingValueSenderById(id);
            if (sender == null) {
                sender = new ThrottlingValueSender(id, value);
                sender.start();
                throttlingValueSenders.add(sender);
            } else {
                sender.updateValue(value);
            }
        }
    }

    /**
     * Example: a first call with 50 stores it and, if a connector exists, creates and starts a
     * sender with 50. A second call with 50 and false does nothing, while with true it hands 50 to
     * the existing sender again.
     */
    public void setConnectorState(String id, double value, boolean shouldSendToMobile) {
        double oldValue = connectorStates.getOrDefault(id, -999999.0);
        if (oldValue != value) {
            connectorStates.put(id, value);
        }

        if ((shouldSendToMobile || oldValue != value) && PageManager.get().hasConnectorWithId(id)) {
            // Reuses the existing sender, so repeated changes only update its value instead of
            // adding another sender for the same id.
            ThrottlingValueSender sender = getThrottlingValueSenderById(id);
            if (sender == null) {
                sender = new ThrottlingValueSender(id, value);
                sender.start();
                throttlingValueSenders.add(sender);
            } else {
                sender.updateValue(value);
            }
        }
    }

    /**
     * Linear scan that returns the first sender whose state id matches ignoring case, or null if
     * none does.
     */
    private ThrottlingValueSender getThrottlingValueSenderById(String id) {
        for (ThrottlingValueSender sender : throttlingValueSenders) {
            if (sender.getStateId().equalsIgnoreCase(id)) {
                return sender;
            }
        }
        return null;
    }

    /**
     * Kills every sender and forgets it; a later setConnectorState for the same id creates and
     * starts a fresh sender.
     */
    public void clearAllThrottlingValueSenders() {
        for (ThrottlingValueSender sender : throttlingValueSenders) {
            sender.kill();
        }
        throttlingValueSenders.clear();
    }

    /**
     * Returns -1 for ids never set. sendCurrentStateToMobile treats any negative value as "nothing
     * to send".
     */
    public double getConnectorState(String id) {
        if (connectorStates.containsKey(id)) {
            return connectorStates.get(id);
        }
        return -1;
    }

    /**
     * Sends the stored value for the connector's slider id, truncated to an int (37.9 becomes 37).
     * Nothing is sent when the value is negative, which includes -1 for ids never set. Connector
     * types other than the two handled here are ignored.
     */
    public void sendCurrentStateToMobile(BaseAction connector, MobileConnection mobileConnection) {
        if (connector instanceof SetVolumeWindowsAudioSourceAction) {
            SetVolumeWindowsAudioSourceAction castConnector = (SetVolumeWindowsAudioSourceAction) connector;
            String id = castConnector.getSliderConnectorId();
            int vol = (int) getConnectorState(id);
            if (vol >= 0) {
                // A null mobileConnection means "send to the main connection"; if there is no main
                // connection, only an error is logged.
                if (mobileConnection == null) {
                    MobileConnection m = MultiConnectionManager.get().getMainMobileConnection();
                    if (m != null) {
                        m.sendConnectorValue(id, vol);
                    } else {
                        Logger.get().logError("MultipleConnection",
                                "No Main connection found, cannot send slider information...");
                    }
                } else {
                    mobileConnection.sendConnectorValue(id, vol);
                }
            }
        } else if (connector instanceof PluginAction) {
            PluginAction castConnector = (PluginAction) connector;
            String id = castConnector.getSliderConnectorId();
            int vol = (int) getConnectorState(id);
            if (vol >= 0) {
                if (mobileConnection == null) {
                    MobileConnection m = MultiConnectionManager.get().getMainMobileConnection();
                    if (m != null) {
                        m.sendConnectorValue(id, vol);
                    } else {
                        Logger.get().logError("MultipleConnection",
                                "No Main connection found, cannot send slider information...");
                    }
                } else {
                    mobileConnection.sendConnectorValue(id, vol);
                }
            }
        }
    }
}
