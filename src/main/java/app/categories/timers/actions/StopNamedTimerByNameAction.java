/*
 * Action that stops all timers registered under one id. The id is kept as text under the same key
 * the start action uses and is edited through a single text field. When the action runs, the id is
 * resolved against the caller's local states, and a blank result is logged with nothing stopped.
 */
package app.categories.timers.actions;

import app.categories.timers.TimerManager;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class StopNamedTimerByNameAction extends BaseAction {
    private static final long serialVersionUID = -6757410736726020433L;

    public static final String TYPE = "NAMED_TIMER_STOP_BY_ID_ACTION";

    /**
     * Same key string as the start action's id entry.
     */
    private static final String KEY_TIMER_ID = "kNTI";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public StopNamedTimerByNameAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Stop Named Timer by ID");
        setInfo("kMN", Messages.getString("Timers.MenuItem_stop_interval_timer_by_id"));
        setInfo("kCI", 21);
        setInfo("kColorIndex",	20);
        setInfo("kIsEvent", Boolean.FALSE);
        setInfo("kIsEdit", Boolean.FALSE);
        setInfo("kIsOnHoldReady", Boolean.FALSE);
        setInfo("link_ref", "stop-named-timer-with-interval-by-id");

        addData(KEY_TIMER_ID, "");
    }

    @Override
    public String getDescription(int mode) {
        return (String) getInfo("kName");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Resolved on every run against the local states passed in.
        String id = StateStore.formatWithStateReplacement((String) getData(KEY_TIMER_ID), localStates);
        if (id == null || id.isBlank()){
            Logger.get().logError("Timers", "Action does not have a valid ID. Can't executed action. Please ensure that the timer has an ID.");
            return;
        }
        // Unknown ids do nothing. Every timer sharing the id is stopped, and one that already ran
        // out its cycles returns at once from stop, so it sends no second stopped event.
        TimerManager.get().stopTimer(id);
    }

    @Override
    public HBox getActionLayout(int defaultWidth, int previousMenuIndex1, int previousMenuIndex2, int previousMenuItemIndex1, int previousMenuItemIndex2) {
        InlineActionContainer container = new InlineActionContainer(this);
            container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StopNamedTimerByNameAction.label_prefix_id"), true);
            // Edits write straight back to the id entry, which doAction reads on its next run.
            container.addText(InlineActionContainer.SECTION_END,
                    (String) getData(KEY_TIMER_ID),
                    newvalue -> updateData(KEY_TIMER_ID, (String) newvalue));
        return container;
    }
}
