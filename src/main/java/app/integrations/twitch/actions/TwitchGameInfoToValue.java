/*
 * Action that reads the current Twitch stream's title or category and writes it into a user-chosen
 * value. The target value is kept as serialized JSON under kS and the choice under kG (0 title, 1
 * category). Both are set through the inline layout, where showStateMenu opens the value picker.
 * doAction parses the target, fetches stream info through TwitchApi.getStreamInfo, and stores the
 * chosen field either in the run's LocalStates for $local{ ids or in StateAwarenessManager for
 * global values. When the reply is not valid JSON, the target is cleared to an empty string
 * instead.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchGameInfoToValue extends BaseAction {

    public static String TYPE = "TWITCH_STREAM_INFO_TO_VALUE_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Holds serialized Value JSON; an empty string means no target has been picked yet.
     */
    private static final String KEY_STATE = "kS";
    /**
     * 0 selects the title and 1 the category; any other number makes doAction write nothing.
     */
    private static final String KEY_GAME_INFO_SELECTION = "kG";

    /**
     * Set by getActionLayout and used by showStateMenu to show the picked name and to position the
     * picker.
     */
    private DropDownMultiLevel stateControl = null;

    public TwitchGameInfoToValue() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Stream Info to Value");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_game_info_to_value"));
        setInfo("kCI", 11);
        setInfo("kColorIndex", 10);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "twitch-stream-info-to-value");
        setInfo("orderNr", 400);

        addData(KEY_STATE, ""); // Storage value. Can be $local or global.
        addData(KEY_GAME_INFO_SELECTION, 0); // whether to capture the stream title or category
    }

    @Override
    public void doAction(LocalStates localStates) {

        Value state = null;
        // An empty or unparseable kS ends the run either here or at the null check below, always
        // with a log entry.
        try {
            state = Value.fromJsonString((String) getData(KEY_STATE));
        } catch (Exception e) {
            Logger.get().logError("State System", "Cannot write Stream Info to an not existing Value (01)");
            return;
        }

        if (state == null) {
            Logger.get().logError("State System", "Cannot write Stream Info to an not existing Value (02)");
            return; // Exit because the value is probably invalid or has been deleted anyway.
        }

        // The cast expects kG to hold an Integer, as written by the constructor and by the
        // layout's list.
        int streamInfoChoice = (int) getData(KEY_GAME_INFO_SELECTION);
        String result = TwitchApi.getStreamInfo();

        try {
            JSONObject response = new JSONObject(result);

            // A reply without data is ignored silently; only an empty data array produces the
            // not-live message.
            if (response.has("data")) {
                JSONArray array = response.getJSONArray("data");

                if (array.length() > 0) {
                    JSONObject data = array.getJSONObject(0); // Select the first object in the first entry

                    if (streamInfoChoice == 0) {
                        if (data.has("title")) {
                            // Ids containing $local{ belong to this run's LocalStates; all others
                            // go to the global StateAwarenessManager.
                            if (state.getId().contains("$local{")) {

                                if (localStates == null) {
                                    localStates = new LocalStates(); // guarantees local values work, even if there is
                                                                     // no other action or trigger that created local
                                                                     // values before this
                                }

                                // Example: with kG set to 0 and a stream titled Speedrun, the
                                // target id now maps to Speedrun.
                                localStates.set(state.getId(), data.getString("title"));

                            } else {
                                StateAwarenessManager.getInstance().updateState(state.getId(), data.getString("title"));
                            }
                        } else {
                            Logger.get().logError("Twitch", "Could not retrieve stream info. Unexpected data: " + result);
                        }
                    } else if (streamInfoChoice == 1) {
                        if (data.has("game_name")) {
                            if (state.getId().contains("$local{")) {

                                if (localStates == null) {
                                    localStates = new LocalStates(); // guarantees local values work, even if there is
                                                                     // no other action or trigger that created local
                                                                     // values before this
                                }

                                localStates.set(state.getId(), data.getString("game_name"));
                            } else {
                                StateAwarenessManager.getInstance().updateState(state.getId(),
                                        data.getString("game_name"));
                            }
                        } else {
                            Logger.get().logError("Twitch", "Could not retrieve stream info. Unexpected data: " + result);
                        }
                    }

                } else {
                    Logger.get().logError("Twitch", "Could not retrieve stream info. Are you currently live?");
                }
            }

        } catch (JSONException e) {
            // Any JSON error, including a reply that is not JSON at all, clears the target to an
            // empty string so it does not keep an earlier title or category.
            Logger.get().logError("State System", "Cannot write Stream Info because retrieved data is incorrect (03)");

            if (streamInfoChoice == 0) {
                if (state.getId().contains("$local{")) {

                    if (localStates == null) {
                        localStates = new LocalStates(); // guarantees local values work, even if there is no
                                                         // other action or trigger that created local values before
                                                         // this
                    }

                    localStates.set(state.getId(), "");

                } else {
                    StateAwarenessManager.getInstance().updateState(state.getId(), "");
                }
            } else if (streamInfoChoice == 1) {
                if (state.getId().contains("$local{")) {

                    if (localStates == null) {
                        localStates = new LocalStates(); // guarantees local values work, even if there is no
                                                         // other action or trigger that created local values before
                                                         // this
                    }

                    localStates.set(state.getId(), "");
                } else {
                    StateAwarenessManager.getInstance().updateState(state.getId(), "");
                }
            }
        }
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        // The container is built once per action and then reused, so later calls return the same
        // controls without rebuilding options or labels.
        if (container != null) {
            return container; // container already exists
        }

        ArrayList<IntStringPair> streamInfoOptions = new ArrayList<IntStringPair>();
        streamInfoOptions
                .add(new IntStringPair(0, Messages.getString("StreamInfo.label_stream_title")));
        streamInfoOptions
                .add(new IntStringPair(1, Messages.getString("StreamInfo.label_stream_category")));

        // Parse errors are swallowed here: a missing or broken target just shows an empty name in
        // the selector.
        Value state = null;
        try {
            state = Value.fromJsonString((String) getData(KEY_STATE));
        } catch (Exception e) {
        }

        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchGameInfoToValue.stream_info_selector_prefix"));

        // Edits go straight into kG through updateData.
        container.addList(InlineActionContainer.SECTION_MIDDLE,
                IntStringPair.class,
                getPairFromId((int) getData(KEY_GAME_INFO_SELECTION)),
                streamInfoOptions,
                newValue -> updateData(KEY_GAME_INFO_SELECTION, ((IntStringPair) newValue).getKey()));

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchGameInfoToValue.value_selector_prefix"));
        String name = "";

        if (state != null) {
            name = state.getPrettyName();
        }

        // Clicking the selector opens the value picker; the control is kept in a field so the
        // picker's callback can update the shown name.
        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, view -> showStateMenu());

        return container;
    }

    private IntStringPair getPairFromId(int id) {
        // Any id other than 1 maps to the title entry, so a stored 5 shows as title even though
        // doAction would write nothing for it.
        switch (id) {
            case 0:
                return new IntStringPair(0, Messages.getString("StreamInfo.label_stream_title"));
            case 1:
                return new IntStringPair(1, Messages.getString("StreamInfo.label_stream_category"));
            default:
                return new IntStringPair(0, Messages.getString("StreamInfo.label_stream_title"));
        }
    }

    /**
     * Returns true if the given action has reference to the value ID
     *
     * @param value Value to test for in action
     * @return If reference is found
     */
    public boolean hasReferenceToValueId(Value value) {

        // An empty target never references anything. A parsed target matches when the ids are
        // equal ignoring case, e.g. MyVal and myval.
        Value state = null;
        try {
            String stateString = (String) getData(KEY_STATE);

            if (stateString == null || stateString.isBlank()) {
                return false;
            }

            state = Value.fromJsonString(stateString);

            if (!state.getId().equalsIgnoreCase(value.getId())) {
                return false;
            }

        } catch (Exception e) {
            return true; // value might be compromised, this is why we return true
        }

        return true;
    }

    private void showStateMenu() {
        // Both colors follow the kColorIndex info entry, which the constructor sets to 10.
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

        // The callback stores the picked value's state object as JSON, shows its pretty name, and
        // re-runs the error-label check against the new data.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
            updateData(KEY_STATE, value.getStateObject().getJson().toString());
            String prettyName = value.getStateObject().getPrettyName();
            stateControl.setText(prettyName);
            reEvaluateErrorLabel(errorLabel);
        });

        // The 400 by 400 size matches the stage's own size and is used to place the stage next to
        // the selector inside the screen.
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        select.initOwner(MainStage.ref);
        select.show();
    }

    /**
     * Returns null instead of throwing when kS cannot be parsed, so callers must check for null.
     */
    public Value getValue() {
        try {
            return Value.fromJsonString((String) getData(KEY_STATE));
        } catch (Exception e) {
            return null;
        }
    }

    public void setValue(Value val) {
        // val must not be null; its JSON replaces the stored target.
        updateData(KEY_STATE, val.getJson().toString());
    }

    /**
     * Our stored serialized version string might be out of date, so this syncs it with the
     * value currently held by the ValueManager.
     */
    public void fixIntegrityValue() {
        // Does nothing when kS does not parse or ValueManager knows no value with that id.
        // Otherwise the in-memory value's name, type and default are copied onto the Value parsed
        // from kS.
        Value v = getValue();
        if (v != null) {
            Value valInMem = ValueManager.get().getValueById(v.getId());
            if (valInMem != null) {
                v.setPrettyName(valInMem.getPrettyName());
                v.setType(valInMem.getType());
                v.setDefaultValue(valInMem.getDefaultValue());
                setValue(v);
            }
        }
    }
}
