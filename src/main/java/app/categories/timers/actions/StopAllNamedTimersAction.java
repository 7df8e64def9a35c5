/*
 * Action that stops every named timer at once. It stores no data of its own. doAction calls
 * TimerManager.stopAllTimers, which removes each name and stops every timer under it, and each
 * timer not yet stopped sends one stopped event. The editor layout is a single label row.
 */
package app.categories.timers.actions;

import app.categories.timers.TimerManager;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class StopAllNamedTimersAction extends BaseAction {
    private static final long serialVersionUID = -6757410736726020433L;

    public static final String TYPE = "NAMED_TIMER_STOP_ALL_ACTION";

    /**
     * A static set shared by all instances; this class stores its values but never reads them.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public StopAllNamedTimersAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Stop All Interval Timers");
        setInfo("kMN", Messages.getString("Timers.MenuItem_stop_all_interval_timers"));
        setInfo("kCI", 21);
        setInfo("kColorIndex",	20);
        setInfo("kIsEvent", Boolean.FALSE);
        setInfo("kIsEdit", Boolean.FALSE);
        setInfo("kIsOnHoldReady", Boolean.FALSE);
        setInfo("link_ref", "stop-all-interval-timers");
    }

    @Override
    public String getDescription(int mode) {
        return (String) getInfo("kName");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Ignores the local states, and does nothing when no timers are registered.
        TimerManager.get().stopAllTimers();
    }

    @Override
    public HBox getActionLayout(int defaultWidth, int previousMenuIndex1, int previousMenuIndex2, int previousMenuItemIndex1, int previousMenuItemIndex2) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("StopAllNamedTimersAction.label"), true);
        return container;
    }
}
