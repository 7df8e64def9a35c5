/*
 * Combines two operands with the operation coded in kC and writes the outcome as text into one
 * chosen state. The left operand comes from kS2 and the right from kV, both after
 * state-placeholder substitution, while the target state is stored as JSON in kS1. doAction tries
 * three readings in turn: both operands as int, then both as BigDecimal, then as plain strings,
 * and the first that parses decides the arithmetic. getActionLayout builds the inline editor,
 * whose selector opens showStateMenu to set kS1 while its text fields and operation list write
 * kS2, kC and kV.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

/**
 * Calculates two operands and stores the result in a state
 * 
 *
 */
public class LogicCalculateStatesAction extends BaseAction {

	public static String TYPE = "CALCULATE_STATES_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(5);
	}

	/**
	 * kC starts at 1, so a new action adds its operands until another operation is chosen.
	 */
	public LogicCalculateStatesAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Calculate and Store States");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_calculus_custom_state"));
		setInfo("kCI", 17004);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "state-number-calculation");
		addData("kS1", "");
		addData("kS2", "");
		addData("kC", 1);
		addData("kV", "");
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Without Pro the action stops before reading any operand and names itself through kMN.
		if (!MultiConnectionManager.get().hasProThisSession()) {

			Logger.get().logError("Actions",
					"Could not run the State Calculus action, Pro Upgrade is required for custom state actions. If Pro upgrade active, press refresh on your mobile device.");
			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[]{(String) getInfo("kMN")});
			return;
		}

		Value stateValue = null;
		// An unparseable kS1 means there is nowhere to store a result, so the action logs and
		// stops.
		try {
			stateValue = Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {
			Logger.get().logError("Actions", "Could not run the State Calculus action, store state is undefined");
			return;
		}

		// Placeholders still resolve without a caller scope, but local writes to this fresh object
		// vanish after the call.
		if (localStates == null) {
			localStates = new LocalStates();
		}

		String operand1 = (String) getData("kS2");
		String operand2 = (String) getData("kV");

		// A null operand ends the action silently, with no log entry.
		if (operand1 == null || operand2 == null) {
			return;
		}
		
		operand1 = StateStore.formatWithStateReplacement(operand1, localStates);
		operand2 = StateStore.formatWithStateReplacement(operand2, localStates);

		// The int path is taken only when both strings parse. One non-integer such as "2.5", or a
		// value beyond int range such as "3000000000", sends both operands to the BigDecimal path.
		boolean isInts = false;
		int opInt1 = 0;
		int opInt2 = 0;
		try {
			opInt1 = Integer.parseInt(operand1);
			opInt2 = Integer.parseInt(operand2);
			isInts = true;
		} catch (Exception e) {
		}

		if (isInts) {
			long result = 0;
			// kC 1 adds, 2 subtracts, 3 multiplies and 5 takes the remainder, while 4 or any
			// unknown code divides. Integer division truncates, so "7" and "2" store "3", and "1"
			// and "3" store "0".
			switch ((int) getData("kC")) {
			case 1:
				result = (long) opInt1 + opInt2;
				break;
			case 2:
				result = (long) opInt1 - opInt2;
				break;
			case 3:
				result = (long) opInt1 * opInt2;
				break;
			case 5:
				if (opInt2 == 0) {
					Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
					return;
				}
				result = opInt1 % opInt2;
				break;
			case 4:
			default:

				// A zero divisor is logged and the target is left unchanged.
				if (opInt2 != 0) {
					result = opInt1 / opInt2;
				} else {
					Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
					return;
				}
				break;
			}
			// Ids containing $local{ go to this run's LocalStates and all others to
			// StateAwarenessManager; the same routing repeats in the branches below.
			if (stateValue.getId().contains("$local{")) {
				localStates.set(stateValue.getId(), "" + result);

			} else {
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), "" + result);
			}
			Logger.get().log("State System", "Calculate result: " + result);
			return;
		}

		boolean isDoubles = false;
		BigDecimal opDble1 = new BigDecimal(0.0);
		BigDecimal opDble2 = new BigDecimal(0.0);
		try {
			opDble1 = new BigDecimal(operand1);
			opDble2 = new BigDecimal(operand2);
			isDoubles = true;
		} catch (Exception e) {
		}

		if (isDoubles) {
			BigDecimal result = new BigDecimal(0.0);
			switch ((int) getData("kC")) {
			case 1:
				result = opDble1.add(opDble2);
				break;
			case 2:
				result = opDble1.subtract(opDble2);
				break;
			case 3:
				result = opDble1.multiply(opDble2);
				break;
			case 5:
				if (opDble2.compareTo(new BigDecimal(0.0)) == 0) {
					Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
					return;
				}
				result = opDble1.remainder(opDble2);
				break;
			case 4:
			default:

				if (opDble2.compareTo(new BigDecimal(0.0)) != 0) {
					// Division keeps five decimal places, rounded half-up: "7.5" and "2" give
					// 3.75000, and "1.0" and "3" give 0.33333.
					result = opDble1.divide(opDble2, 5, RoundingMode.HALF_UP);
				} else {
					Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
					return;
				}
				break;
			}
			if (stateValue.getId().contains("$local{")) {
				// stripTrailingZeros removes padding, so 3.75000 becomes "3.75", and toPlainString
				// keeps a stripped value such as 100 out of exponent notation.
				localStates.set(stateValue.getId(), "" + result.stripTrailingZeros().toPlainString());

			} else {
				StateAwarenessManager.getInstance().updateState(stateValue.getId(),
						"" + result.stripTrailingZeros().toPlainString());
			}
			Logger.get().log("State System", "Calculate result: " + result.stripTrailingZeros().toPlainString());
			return;
		}

		// Neither operand is numeric here, so only add and subtract apply. Add concatenates, so
		// "abc" and "def" store "abcdef". Subtract removes every occurrence of the right operand,
		// so "hello world" minus "o" stores "hell wrld". Any other code leaves the target
		// unchanged.
		switch ((int) getData("kC")) {
		case 1:
			if (stateValue.getId().contains("$local{")) {
				localStates.set(stateValue.getId(), operand1 + operand2);

			} else {
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), operand1 + operand2);
			}
			Logger.get().log("State System", "Calculate result: " + operand1 + operand2);
			break;
		case 2:
			String result = operand1.replace(operand2, "");
			if (stateValue.getId().contains("$local{")) {
				localStates.set(stateValue.getId(), result);

			} else {
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), result);
			}
			Logger.get().log("State System", "Calculate result: " + result);
			break;
		default:
			break;
		}
	}

	private DropDownMultiLevel stateControl = null;

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Built once and reused, so stateControl is assigned only on the first call.
		if (container != null) {
			return container;
		}

		// Each Pair holds a kC code and its display label, in the same pairing that getPairFromId
		// produces.
		ArrayList<Object> arithmetics = new ArrayList<>();
		arithmetics.add(new Pair<>(1, Messages.getString("Calculus.add")));
		arithmetics.add(new Pair<>(2, Messages.getString("Calculus.substract")));
		arithmetics.add(new Pair<>(3, Messages.getString("Calculus.multiply")));
		arithmetics.add(new Pair<>(4, Messages.getString("Calculus.divide")));
		arithmetics.add(new Pair<>(5, Messages.getString("Calculus.modulo")));

		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {

		}

		container = new InlineActionContainer(this);

		String name = "";
		if (stateValue != null) {
			name = stateValue.getPrettyName();
		}
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_START, name, view -> {
			showStateMenu();
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, " = ");

		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData("kS2"), newvalue -> {
			updateData("kS2", (String) newvalue);
		});

		// The list opens on the entry for the stored kC, and a choice writes back only the Pair's
		// integer key.
		container.addList(InlineActionContainer.SECTION_MIDDLE, Pair.class,
				getPairFromId((int) getData("kC")), arithmetics, newvalue -> {
					updateData("kC", ((Pair<Integer, String>) newvalue).getKey());
				});

		container.addText(InlineActionContainer.SECTION_END, (String) getData("kV"), newvalue -> {
			updateData("kV", (String) newvalue);
		});

		return container;
	}

	/**
	 * Unknown codes display as divide, which matches the int and decimal branches of doAction,
	 * where an unknown code also divides.
	 */
	private Pair<Integer, String> getPairFromId(int id) {
		switch (id) {
		case 1:
			return new Pair<Integer, String>(1, Messages.getString("Calculus.add"));
		case 2:
			return new Pair<Integer, String>(2, Messages.getString("Calculus.substract"));
		case 3:
			return new Pair<Integer, String>(3, Messages.getString("Calculus.multiply"));
		case 4:
			return new Pair<Integer, String>(4, Messages.getString("Calculus.divide"));
		case 5:
			return new Pair<Integer, String>(5, Messages.getString("Calculus.modulo"));

		default:
			return new Pair<Integer, String>(4, Messages.getString("Calculus.divide"));
		}
	}

	/**
	 * Matches the kS1 target id against the given value's id, ignoring case. A blank kS1 means no
	 * reference, and any exception counts as a reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value stateValue = null;
		try {
			String stateString = (String) getData("kS1");
			if (stateString == null || stateString.isBlank()) {
				return false;
			}
			stateValue = Value.fromJsonString(stateString);
			if (stateValue.getId().equalsIgnoreCase(value.getId())) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	private void showStateMenu() {

		String colorLight = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		// A pick replaces kS1 with the chosen state's JSON, updates the selector text and
		// re-evaluates the error label.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			updateData("kS1", value.getStateObject().getJson().toString());

			String prettyName = value.getStateObject().getPrettyName();

			stateControl.setText(prettyName);

			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();

	}

	/**
	 * Returns the parsed target, or null when kS1 does not parse.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {
		}
		return null;
	}

	public void setValue(Value val) {
		updateData("kS1", val.getJson().toString());
	}

	/**
	 * Copies the pretty name, type and default value from the ValueManager entry with the same id
	 * onto the Value from getValue and stores it back into kS1; it does nothing if either lookup is
	 * null.
	 */
	public void fixIntegrityValue() {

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
