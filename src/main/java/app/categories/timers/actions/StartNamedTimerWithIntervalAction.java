/*
 * Configurable action that starts a named repeating timer. The constructor stores defaults for the
 * id, interval, interval unit, cycles, delay and delay unit, and the editor layout binds text
 * fields and unit lists to those same data keys. doAction reads them back, resolves the text
 * values against local states, maps each unit index to a ChronoUnit, parses the numbers and hands
 * them to TimerManager. A missing id or an unparsable number is logged, and the action returns
 * without starting a timer.
 */
package app.categories.timers.actions;

import app.categories.timers.TimerManager;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class StartNamedTimerWithIntervalAction extends BaseAction {
    private static final long serialVersionUID = -6757410736726020433L;

    public static final String TYPE = "NAMED_TIMER_WITH_INTERVAL_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private static final String KEY_TIMER_INTERVAL = "kNTInt";
    private static final String KEY_TIMER_CYCLES = "kNTC";
    private static final String KEY_TIMER_TYPE = "TT";
    private static final String KEY_TIMER_DELAY_TYPE = "TDT";
    private static final String KEY_TIMER_ID = "kNTI";
    private static final String KEY_TIMER_DELAY = "kNTD";


    /**
     * Unit choices shown in both unit lists. The integer keys are what the unit data entries store
     * and what the switches in doAction map to a ChronoUnit.
     */
    private static ArrayList<IntStringPair> timeOptions = new ArrayList<>();
    static {
        timeOptions.add(new IntStringPair(0, Messages.getString("Time.milliseconds")));
        timeOptions.add(new IntStringPair(1, Messages.getString("Time.seconds")));
        timeOptions.add(new IntStringPair(2, Messages.getString("Time.minutes")));
        timeOptions.add(new IntStringPair(3, Messages.getString("Time.hours")));
    }

    public StartNamedTimerWithIntervalAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Start Named Timer With Interval");
        setInfo("kMN", Messages.getString("Timers.MenuItem_start_named_timer_with_interval"));
        setInfo("kCI", 21);
        setInfo("kColorIndex", 20);
        setInfo("kIsEvent", Boolean.FALSE);
        setInfo("kIsEdit", Boolean.FALSE);
        setInfo("kIsOnHoldReady", Boolean.FALSE);
        setInfo("link_ref", "start-named-timer-with-interval");

        // Numeric values are kept as text so they can be resolved against local states at run
        // time, while the unit entries are Integer indexes into timeOptions. The defaults describe
        // ten ticks, ten seconds apart, with no delay.
        addData(KEY_TIMER_INTERVAL, "10");
        addData(KEY_TIMER_DELAY, "0");
        addData(KEY_TIMER_CYCLES, "10");
        addData(KEY_TIMER_TYPE, 1);
        addData(KEY_TIMER_ID, "");
        addData(KEY_TIMER_DELAY_TYPE, 1);
    }

    @Override
    public String getDescription(int mode) {
        return (String) getInfo("kName");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // The unit entries are cast to int, so they must hold Integer values like those set in the
        // constructor and by the unit lists.
        int timerType = (int) getData(KEY_TIMER_TYPE);
        int delayType = (int) getData(KEY_TIMER_DELAY_TYPE);
        String timerInterval = StateStore.formatWithStateReplacement((String) getData(KEY_TIMER_INTERVAL), localStates);
        String timerCycles = StateStore.formatWithStateReplacement((String) getData(KEY_TIMER_CYCLES), localStates);
        String id = StateStore.formatWithStateReplacement((String) getData(KEY_TIMER_ID), localStates);
        String timerDelay = StateStore.formatWithStateReplacement((String) getData(KEY_TIMER_DELAY), localStates);

        // Checked on the resolved value, so an id that resolves to blank also aborts the action.
        if (id == null || id.isBlank()){
            Logger.get().logError("Timers", "Timer does not have an ID. It can't be started. Please ensure that the timer has an ID.");
            return;
        }

        ChronoUnit unit;
        // Any index outside 0 to 3 falls back to milliseconds, and so does the delay switch below.
        switch (timerType){
            case 0: unit = ChronoUnit.MILLIS; break;
            case 1: unit = ChronoUnit.SECONDS; break;
            case 2: unit = ChronoUnit.MINUTES; break;
            case 3: unit = ChronoUnit.HOURS; break;
            default: unit = ChronoUnit.MILLIS; break;
        }

        ChronoUnit unitDelay;
        switch (delayType){
            case 0: unitDelay = ChronoUnit.MILLIS; break;
            case 1: unitDelay = ChronoUnit.SECONDS; break;
            case 2: unitDelay = ChronoUnit.MINUTES; break;
            case 3: unitDelay = ChronoUnit.HOURS; break;
            default: unitDelay = ChronoUnit.MILLIS; break;
        }

        long interval = -1;
        long delay = -1;
        long cycles = -1;

        // Parsed in the order interval, delay, cycles, and the first failure logs and returns.
        // Long.parseLong rejects blanks and surrounding spaces, so "" or " 10" fails here.
        try {
            interval = Long.parseLong(timerInterval);
        } catch (Exception e) {
            Logger.get().logError("Timers", "Timer does not have a valid interval. It can't be started. Please ensure that the timer has a valid interval");
            return;
        }

        try {
            delay = Long.parseLong(timerDelay);
        } catch (Exception e) {
            Logger.get().logError("Timers", "Timer does not have a valid delay. It can't be started. Please ensure that the timer has a valid delay");
            return;
        }

        try {
            cycles = Long.parseLong(timerCycles);
        } catch (Exception e) {
            Logger.get().logError("Timers", "Timer does not have a valid cycle. It can't be started. Please ensure that the timer has a valid cycle");
            return;
        }

        // Example: interval "10" with unit index 1 and delay "0" with index 1 give Duration.of(10,
        // SECONDS) and a zero delay. The first tick is then immediate, and later ticks come every
        // 10000 ms. The delay Duration is never null here, so the no-delay overload of
        // TimerManager is not used.
        TimerManager.get().startTimer(id, Duration.of(interval, unit), cycles, Duration.of(delay, unitDelay));
    }

    @Override
    public Pane getActionLayout(int defaultWidth, int previousMenuIndex1, int previousMenuIndex2, int previousMenuItemIndex1, int previousMenuItemIndex2) {
        // Rows are stacked in a VBox inside an HBox: the id first, then the interval with the
        // cycles, then the delay.
        HBox mainContainer = new HBox();
        VBox actionContainer = new VBox();
        mainContainer.getChildren().add(actionContainer);

        addLineId(actionContainer);
        addLineInterval(actionContainer);
        addLineDelay(actionContainer);

        return mainContainer;
    }

    private void addLineDelay(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this,InlineActionContainer.LINE_TYPE_MIDDLE, false);
        line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StartNamedTimerWithIntervalAction.prefix_start_delay"), true);
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TIMER_DELAY), newvalue -> updateData(KEY_TIMER_DELAY, (String) newvalue));
        // A selection writes the chosen pair's integer key back, which matches the int cast in
        // doAction.
        line.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_TIMER_DELAY_TYPE), timeOptions), timeOptions, newValue -> updateData(KEY_TIMER_DELAY_TYPE, ((IntStringPair) newValue).getKey()));
        actionContainer.getChildren().add(line);
    }

    private void addLineInterval(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this,InlineActionContainer.LINE_TYPE_MIDDLE, false);
        line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StartNamedTimerWithIntervalAction.prefix_time_interval"), true);
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TIMER_INTERVAL), newvalue -> updateData(KEY_TIMER_INTERVAL, (String) newvalue));
        // This list edits the interval unit under KEY_TIMER_TYPE; the cycles text on the same row
        // edits the cycle count.
        line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_TIMER_TYPE), timeOptions), timeOptions, newValue -> updateData(KEY_TIMER_TYPE, ((IntStringPair) newValue).getKey()));
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StartNamedTimerWithIntervalAction.prefix_time_cycles"), true);
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TIMER_CYCLES), newvalue -> updateData(KEY_TIMER_CYCLES, (String) newvalue));
        line.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StartNamedTimerWithIntervalAction.postfix_time_cycles"), true);
        actionContainer.getChildren().add(line);
    }

    private void addLineId(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this,InlineActionContainer.LINE_TYPE_MIDDLE, false);
        line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StartNamedTimerWithIntervalAction.prefix_time_type"), true);
        line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TIMER_ID), newvalue -> updateData(KEY_TIMER_ID, (String) newvalue));
        actionContainer.getChildren().add(line);
    }
}
