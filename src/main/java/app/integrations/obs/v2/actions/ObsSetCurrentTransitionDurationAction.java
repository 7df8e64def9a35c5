/*
 * Defines an action that sets the OBS transition duration from a text value stored under one data
 * key. doAction expands state placeholders in that text, parses it as whole milliseconds, clamps
 * it and passes the result to the shared Obs instance. The layout shows a label and a text field
 * bound to the same key.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetCurrentTransitionDurationAction extends BaseAction {

    public static final String TYPE = "OBS_SET_CURRENT_TRANSITION_DURATION_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private static final String KEY_TEXT = "kT";

    public ObsSetCurrentTransitionDurationAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_set_transition_duration"));
        setInfo("kMN", Messages.getString("ObsAction.title_set_transition_duration"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 53);
        setInfo("link_ref", "obs-set-transition-duration");

        addData(KEY_TEXT, "");
    }

    @Override
    public void doAction(LocalStates localStates) {
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);

        // Falls back to 2000 ms when the text is not an integer, for example 1.5s or an empty
        // string. The parse error is logged and the action still runs with the default.
        int duration = 2000;
        try {
            duration = Integer.parseInt(text);
        } catch (Exception e) {
            Logger.get().logError("OBS",
                    "Could not parse the given value for duration, it does not appear to be a correct number: "
                            + text);
        }
        // Clamped to the range 50 to 20000 ms: 10 becomes 50, 25000 becomes 20000, and values in
        // between pass unchanged. Each clamp logs an error.
        if (duration < 50) {
            Logger.get().logError("OBS", "Duration is too short. Set to 50ms.");
            duration = 50;
        }
        if (duration > (30000 - 10000)) {
            Logger.get().logError("OBS", "Duration is too long. Set to 20000ms.");
            duration = 20000;
        }

        Obs.get().setTransitionDuration(duration);
    }

  @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        // Builds a fresh container on every call and stores it in the inherited container field.
        // Edits to the text field go straight into the data map.
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetCurrentTransitionDurationAction.action_prefix"));
        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT),
                newvalue -> updateData(KEY_TEXT, newvalue));
        return container;
    }
    
}
