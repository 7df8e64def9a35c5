/*
 * Waits a configurable time and then returns. The duration is stored as text, so it may hold state
 * placeholders, along with a unit code and a timer-system code. doAction resolves the placeholders
 * through StateStore and parses the text with getTimerValue. getTimerValueInMs then scales the
 * number to milliseconds, and the calling thread blocks for that long. getDescription and the
 * inline editor built by getActionLayout read the same three data keys, and the editor writes them
 * back through updateData.
 */
package app.categories.timers.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

public class TimerAction extends BaseAction {
	private static final long serialVersionUID = -6757410736726020433L;
	public static final String TYPE = "TIMER_ACTION";
	/**
	 * Filled once by the static block when the class loads.
	 */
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
	 * Codes stored under KEY_TIMER_SYSTEM; they are offered in the editor and named in
	 * getDescription, but doAction here does not branch on them, and getTimerSystem hands the code
	 * to other callers.
	 */
	public static final int TIMER_SYSTEM_DEFAULT = 1;
	public static final int TIMER_SYSTEM_EXPERIMENTAL = 2;
	/**
	 * Unit codes stored under KEY_TIMER_TYPE; any other code is treated as milliseconds by
	 * getDescription, getPairFromId and getTimerValueInMs alike.
	 */
	public static final int MILLISECONDS = 0;
	public static final int SECONDS = 1;
	public static final int MINUTES = 2;

	private static final String KEY_TIMER_VALUE = "KEY_TIMER_VALUE";
	private static final String KEY_TIMER_TYPE = "TT";
	private static final String KEY_TIMER_SYSTEM = "kTS";

	public TimerAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Wait for");
		setInfo("kCI", 21);
		setInfo("kColorIndex", 20);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "wait_for_timer");

		// The default is a string so it can carry state placeholders; the stored value may still
		// be an Integer, which migrateFunctionGetTimerValue accepts.
		addData(KEY_TIMER_VALUE, "100");
		addData(KEY_TIMER_TYPE, MILLISECONDS);
		addData(KEY_TIMER_SYSTEM, TIMER_SYSTEM_DEFAULT);
	}

	@Override
	public String getDescription(int type) {
		// Example: value "5", unit SECONDS and system DEFAULT give "Wait for [5 seconds] using the
		// default system " with a trailing space; an unknown system code yields the "<error>" text
		// instead.
		String result = (String) getInfo("kName");
		// Resolved with null local states, so placeholders that depend on one run's local states
		// are not filled here, and a value that fails to parse shows as -1.
		result += " [" + getTimerValue(null) + " ";

		switch ((int) getData(KEY_TIMER_TYPE)) {
		case SECONDS:
			result += "seconds] ";
			break;

		case MINUTES:
			result += "minutes] ";
			break;

		default:
			result += "milliseconds] ";
			break;
		}

		switch ((int) getData(KEY_TIMER_SYSTEM)) {
		case TIMER_SYSTEM_DEFAULT:
			result += "using the default system ";
			break;

		case TIMER_SYSTEM_EXPERIMENTAL:
			result += "using the experimental system ";
			break;

		default:
			result += "unknown system <error> ";
			break;
		}

		return result;
	}

	public int getTimerValue(LocalStates localStates) {
		// Placeholders are replaced before parsing; empty, non-numeric or out-of-int-range text
		// lands in the catch and returns -1, which doAction rejects as not positive.
		String value = StateStore.formatWithStateReplacement(migrateFunctionGetTimerValue(), localStates);

		try {
			return Integer.parseInt(value);

		} catch (Exception e) {
			return -1;
		}
	}

	public String migrateFunctionGetTimerValue() {
		// The value may be stored as an Integer or as a String; both come back as text so callers
		// handle a single type.
		Object value = getData(KEY_TIMER_VALUE);

		if (value instanceof Integer) {
			return "" + (int) value;
		}

		return (String) value;

	}

	@Override
	public void doAction(LocalStates localStates) {
		// A total of zero or below, including -1 from a failed parse, logs an error instead of
		// waiting; otherwise the calling thread blocks for the full time.
		int total = getTimerValueInMs(localStates);

		if (total > 0) {
			Tools.waitBlockingFor(total);
		} else {
			Logger.get().logError("Actions", "The timer value is invalid. Failed to wait for given time.");
		}
	}

	public int getTimerSystem() {
		return (int) getData(KEY_TIMER_SYSTEM);
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Each option pairs a stored code with its localized label, and a selection writes the
		// pair's key back into the data.
		ArrayList<IntStringPair> timeOptions = new ArrayList<>();
		timeOptions.add(new IntStringPair(MILLISECONDS, Messages.getString("Time.milliseconds")));
		timeOptions.add(new IntStringPair(SECONDS, Messages.getString("Time.seconds")));
		timeOptions.add(new IntStringPair(MINUTES, Messages.getString("Time.minutes")));

		ArrayList<IntStringPair> systemOptions = new ArrayList<>();
		systemOptions.add(new IntStringPair(TIMER_SYSTEM_DEFAULT, Messages.getString("TimerAction.system_item_default")));
		systemOptions.add(new IntStringPair(TIMER_SYSTEM_EXPERIMENTAL, Messages.getString("TimerAction.system_item_experimental")));

		// Once built, the editor is kept in container and returned on later calls, so the data
		// keys are read into the controls only on the first build.
		if (container != null) {
			return container;
		}

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TimerAction.label_wait_for"), true);
		// Text is stored unvalidated, placeholders included; it is checked only when getTimerValue
		// parses it at run time.
		container.addText(InlineActionContainer.SECTION_MIDDLE, migrateFunctionGetTimerValue(), newValue -> updateData(KEY_TIMER_VALUE, (String) newValue));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_TIMER_TYPE)), timeOptions, newValue -> updateData(KEY_TIMER_TYPE, ((IntStringPair) newValue).getKey()));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TimerAction.label_using_timer_system"), true);
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getSystemOptionsPairFromId((int) getData(KEY_TIMER_SYSTEM)), systemOptions, newValue -> updateData(KEY_TIMER_SYSTEM, ((IntStringPair) newValue).getKey()));
		return container;
	}

	/**
	 * Turns a stored unit code into the pair used to preselect the list; unknown codes fall back
	 * to milliseconds, as in getTimerValueInMs.
	 */
	private IntStringPair getPairFromId(int id) {
		switch (id) {
		case SECONDS:
			return new IntStringPair(SECONDS, Messages.getString("Time.seconds"));

		case MINUTES:
			return new IntStringPair(MINUTES, Messages.getString("Time.minutes"));

		case MILLISECONDS:
		default:
			return new IntStringPair(MILLISECONDS, Messages.getString("Time.milliseconds"));
		}
	}

	private IntStringPair getSystemOptionsPairFromId(int id) {
		switch (id) {
		case TIMER_SYSTEM_EXPERIMENTAL:
			return new IntStringPair(TIMER_SYSTEM_EXPERIMENTAL, Messages.getString("TimerAction.system_item_experimental"));

		case TIMER_SYSTEM_DEFAULT:
		default:
			return new IntStringPair(TIMER_SYSTEM_DEFAULT, Messages.getString("TimerAction.system_item_default"));
		}
	}

	/**
	 * Calculates the time in milliseconds the timer should wait.<br>
	 * A timer value of 100 and milliseconds selection would result in a timer
	 * of 100 milliseconds.<br>
	 * The same timer value (100) and seconds selection would result in a timer
	 * of 100 * 1000 (seconds to milliseconds conversion).
	 * 
	 * @param localStates
	 * 
	 * @return the timer time in milliseconds.
	 */
	public int getTimerValueInMs(LocalStates localStates) {
		// Example: value "5" with MINUTES gives 5 * 60000 = 300000 ms; a parse failure of -1 stays
		// negative after scaling, so doAction still rejects it.
		int total = getTimerValue(localStates);
		int timeType = (int) getData(KEY_TIMER_TYPE);

		switch (timeType) {
		case SECONDS:
			total *= 1000;
			break;

		case MINUTES:
			total *= 60000;
			break;

		case MILLISECONDS:
		default:
			break;
		}

		return total;
	}

	@Override
	public Node getToolBoxCore() {
		// Unlike the toolbox of ActivateWindowAction, this one has no run button.
		HBox toolbox = new ToolboxBuilder(this) //
				.addVisibilityToggle() //
				.addDocsLinkIfPresent() //
				.build();

		return toolbox;
	}

}
