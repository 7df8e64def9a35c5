/*
 * Acts as an event trigger that matches when the StreamElements alerts-pause state changes to the
 * state the user picked. One stored option, 1 for paused or 2 for unpaused and seeded to 1, is
 * chosen through a list and read by evaluate and getDescription. evaluate accepts only
 * StateAwareChangeEvent triggers carrying a non-null string value and the alerts-pause id, and
 * turns "On" into 1 and anything else into 2 before the comparison. doAction has no body.
 */
package app.integrations.streamelements.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsOnAlertPauseEvent extends BaseAction {

    public static String TYPE = "STREAM_ELEMENTS_ON_PAUSE_PLAY_EVENT";
    /**
     * Filled by the static block with the same four codes as the other event classes here, not the
     * six used by the actions.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();
    public static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnAlertPauseEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Alert Paused Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_alert_pause_changed"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        // Default 1 is the paused entry, so a new trigger matches when alerts become paused.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(int type) {
        int val = (int) getData(KEY_OPTION);

        // A stored 2 describes the state as the unpaused label; any value except 1 does the same.
        return "When SE.Live Pause Alerts state changes to " + getPairFromId(val).getValue();
    }

    /**
     * Empty body: running this item does nothing, and matching happens only in evaluate.
     */
    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
    }

    @Override
    public void doAction(LocalStates localStates) {

    }

    // Returns 1 when the alerts-pause state changed to the selected option, 2 otherwise
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {

        // Triggers of any other type skip to the final result of 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;

            String value = triggerEvent.getStringValue();

            // A null value yields 2 and keeps equalsIgnoreCase below from being called on null.
            if (value != null) {

                int userDefinedState = (int) getData(KEY_OPTION);

                String idOfEvent = triggerEvent.getId();
                // "On" in any letter case becomes 1; every other string, including "Off" or an
                // empty one, becomes 2.
                int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;

                // Both the state and the fixed alerts-pause id must match. A mute-state event with
                // a matching value still returns 2 here.
                if (valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.alerts-pause")) {
                    return EVAL_TRIGGERED;
                }
            }
        }

        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> alertActions = new ArrayList();
        alertActions.add(new IntStringPair(1, Messages.getString("General.paused")));
        alertActions.add(new IntStringPair(2, Messages.getString("General.unpaused")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsOnAlertPauseEvent.prefix"));
        // The handler stores only the key of the chosen pair, keeping the saved option at 1 or 2.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) this.getData(KEY_OPTION)), alertActions, (newvalue) -> {
            updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
        });
        return container;
    }

    /**
     * Any id other than 1 maps to the unpaused pair with key 2, just as evaluate treats every
     * value other than "On" as 2.
     */
    private IntStringPair getPairFromId(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, Messages.getString("General.paused"));
            default:
                return new IntStringPair(2, Messages.getString("General.unpaused"));
        }
    }

}
