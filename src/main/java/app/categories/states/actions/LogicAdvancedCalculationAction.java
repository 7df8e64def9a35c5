/*
 * Evaluates a free-form formula, after state placeholders are substituted, through the shared
 * MathEvaluator and writes the result as text into one chosen state. The target state is kept as
 * JSON under kS1 and the formula under kV. getActionLayout builds an inline editor: its selector
 * opens showStateMenu to set kS1, and its text field writes kV. doAction checks the Pro session,
 * parses kS1, then resolves and evaluates kV, and finally routes the result either to the run's
 * LocalStates or to StateAwarenessManager, depending on the target id.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.MathEvaluator;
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

import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * Evaluates a formula and stores the result in a state
 * 
 *
 */
public class LogicAdvancedCalculationAction extends BaseAction {

	public static String TYPE = "ADVANCED_CALCULATE_STATES_ACTION";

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
	 * Sets the descriptive metadata and seeds the two editable fields with empty strings: kS1 for
	 * the target state JSON and kV for the formula.
	 */
	public LogicAdvancedCalculationAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Advanced Calculations");
		setInfo("kMN", Messages.getString("Action.menuitem.advanced_calculation"));
		setInfo("kCI", 17004);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "advanced-calculations");
		addData("kS1", "");
		addData("kV", "");
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Pro is checked before anything else, so without it neither the formula nor the target is
		// touched, and the user is shown the menu name from kMN.
		if (!MultiConnectionManager.get().hasProThisSession()) {

			Logger.get().logError("Actions",
					"Could not run the State Calculus action, Pro Upgrade is required for custom state actions. If Pro upgrade active, press refresh on your mobile device.");
			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[]{(String) getInfo("kMN")});
			return;
		}

		Value stateValue = null;
		// If kS1 cannot be parsed, no target state is known, so the action logs and stops rather
		// than evaluate a formula it could not store.
		try {
			stateValue = Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {
			Logger.get().logError("Actions", "Could not run the State Calculus action, store state is undefined");
			return;
		}

		// Lets a run without a local-state scope still resolve placeholders, though anything
		// written to this fresh object is lost when the call returns.
		if (localStates == null) {
			localStates = new LocalStates();
		}

		String operand1 = (String) getData("kV");

		operand1 = StateStore.formatWithStateReplacement(operand1, localStates);
		
		Logger.get().log("Actions", "Advanced Calculation: " + operand1);

		Object result = null;
		// Any evaluator exception, such as one from a malformed formula, is logged with its
		// message and ends the action without changing the target state.
		try {
			MathEvaluator evaluator = MathEvaluator.get();
			result = evaluator.evaluate(operand1);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Advanced Calculation failed, please check your formula: " + e.getMessage());
			return;
		}
		
		Logger.get().log("Actions", "Result: " + result);
		
		// Ids containing $local{ belong to the per-run LocalStates, and every other id is pushed
		// to the global StateAwarenessManager; either way the result is stored as its string form.
		if (stateValue.getId().contains("$local{")) {
			localStates.set(stateValue.getId(), "" + result);

		} else {
			StateAwarenessManager.getInstance().updateState(stateValue.getId(), "" + result);
		}

	}

	private DropDownMultiLevel stateControl = null;

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The layout is built once and reused, so stateControl is assigned only on the first call.
		if (container != null) {
			return container;
		}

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
		// Slot 1 shows the target's pretty name, or nothing when kS1 does not parse, and clicking
		// it opens the state picker.
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_START, name, view -> {
			showStateMenu();
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, " = ");

		// Formula edits go straight into kV, so the next doAction uses them.
		container.addText(InlineActionContainer.SECTION_END, (String) getData("kV"), newvalue -> {
			updateData("kV", (String) newvalue);
		});

		return container;
	}

	/**
	 * Compares the kS1 target id with the given value's id, ignoring case. A blank kS1 means no
	 * reference, while any exception during parsing or comparison counts as a reference.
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

		// On selection, the chosen state's JSON replaces kS1, the selector shows its pretty name,
		// and the error label is re-evaluated against the new target.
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
	 * onto the Value returned by getValue; nothing happens if either lookup yields null.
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
