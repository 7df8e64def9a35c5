/*
 * Defines an action that runs a regular-expression replace on the text of a chosen Value and
 * writes the result back into that same Value. The editor layout binds two text fields and a Value
 * selector to the data keys kR (pattern), kV (replacement) and kS (target as JSON). doAction fills
 * state placeholders into the pattern and the replacement, reads the current text, replaces and
 * stores it: IDs containing "$local{" use the run's LocalStates, others StateAwarenessManager. Two
 * log-line methods describe the action with or without placeholders resolved.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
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
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicStateReplaceTextAction extends BaseAction {
	
	public static String TYPE = "LOGIC_REPLACE_IN_STATE_ACTION";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(10);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(9);
    	IS_ALLOWED_IN.add(5);
    	IS_ALLOWED_IN.add(4);
    }
	
	/**
	 * Keys into the data map; the editor callbacks, the log lines and doAction must all use these
	 * same keys.
	 */
	private static final String KEY_STATE = "kS";
	private static final String KEY_REGEX = "kR";
	private static final String KEY_VAL = "kV";
	
	private DropDownMultiLevel stateControl = null;

	public LogicStateReplaceTextAction() {
		super();
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Replace In Global State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_replace_in_state"));
		setInfo("kCI", 17003);	
		setInfo("kColorIndex", 1);
		
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "replace_in_value");
		
		addData(KEY_STATE, "");
		addData(KEY_REGEX, "");
		addData(KEY_VAL, "");
	}
	
	@Override
	public String writeLogLine(LocalStates localstates) {
		
		// Falls back to "[Value?]" when kS cannot be parsed, so building a log line never fails on
		// a broken target.
		String state = "[Value?]";
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
			state = stateValue.getPrettyName();
		}catch (Exception e) {

		}
		
		// Example: pattern "-" and value "+" on a Value named Count give "[Replace In Global
		// State] '-' with '+' in Count".
		String reg = StateStore.formatWithStateReplacement((String) getData(KEY_REGEX), localstates);
		String val = StateStore.formatWithStateReplacement((String) getData(KEY_VAL), localstates);
		
		return "[" + (String) getInfo("kName") + "] '" + reg + "' with '" + val + "' in " + state;
	}
	
	@Override
	public String writeLogLine() {
		
		String state = "[Value?]";
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
			state = stateValue.getPrettyName();
		}catch (Exception e) {

		}
		
		// Unlike the overload above, pattern and value are logged as stored, placeholders
		// included, since no LocalStates is available here.
		String reg = (String) getData(KEY_REGEX);
		String val = (String) getData(KEY_VAL);
		
		return "[" + (String) getInfo("kName") + "] '" + reg + "' with '" + val + "' in " + state;
	}
	
	@Override
	public void doAction(LocalStates localStates) {

		Value stateValue = null;
		try {
			// A parse failure and a null result are both logged and end the run before anything is
			// read or written.
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		}catch (Exception e) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Value (01)");
			return;
		}
		
		if(stateValue == null) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Value (02)");
			return;
		}
		
		String regex = StateStore.formatWithStateReplacement((String) getData(KEY_REGEX), localStates);		
		String val = StateStore.formatWithStateReplacement((String) getData(KEY_VAL), localStates);
		
		// The literal token {tpnewline} in the replacement becomes the platform line separator, so
		// a single-line field can insert line breaks.
		val = val.replace("{tpnewline}", System.lineSeparator());
		
		try {
			String stateText = "";
			String result = "";
			
			if(stateValue.getId().contains("$local{")) {
				if(localStates == null) 
					localStates = new LocalStates();
				
				stateText = localStates.get(stateValue.getId());
				// String.replaceAll replaces every match: "a-b-c" with pattern "-" and value "+"
				// becomes "a+b+c". A $ or a backslash in the value is read as a group reference or
				// an escape.
				result = stateText.replaceAll(regex, val);
				localStates.set(stateValue.getId(), result);
			}else {
				
				// The global text is read, replaced and written back in three separate calls.
				stateText = (String) StateAwarenessManager.getInstance().getStateById(stateValue.getId()).get();
				result = stateText.replaceAll(regex, val);
					
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), result);
			}
		}catch(Exception e) {
			Logger.get().logError("State System", "Could not find and replace in the state with ID : " + stateValue.getId());
			Logger.get().logError("State System", "Issue: " + e.getMessage());
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// Built once and reused, so later calls return the same container and stateControl keeps
		// pointing at its selector.
		if(container != null) {
			return container;
		}
		
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {}
		
		container = new InlineActionContainer(this);
		
		// Controls in order: label, pattern field, label, replacement field, label, Value
		// selector.
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicStateReplaceTextAction.replace_using_regex"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_REGEX), (newvalue) -> {
			updateData(KEY_REGEX, (String) newvalue);
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicStateReplaceTextAction.prefex_value"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_VAL), (newvalue) -> {
			updateData(KEY_VAL, (String) newvalue);
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicStateReplaceTextAction.prefex_state"));
		String name = "";
		if(stateValue != null) {
			name = stateValue.getPrettyName();
		}
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, (view) -> {
			showStateMenu();
		});
		
		return container;
	}
	
	/**
	 * Matches target IDs case-insensitively; a blank kS means no reference, while an unparsable kS
	 * counts as one.
	 */
	public boolean hasReferenceToValueId(Value value) {
		
		Value stateValue = null;
		try {
			String stateString = (String) getData(KEY_STATE);
			if(stateString == null || stateString.isBlank()) 
				return false;
			
			stateValue = Value.fromJsonString(stateString);
			
			if(stateValue.getId().equalsIgnoreCase(value.getId())) {
				return true;
			}else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}

	private void showStateMenu(){
		
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		// On a pick, stores the state object's JSON under kS, relabels the selector and rechecks
		// the error label.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

			updateData(KEY_STATE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			
			reEvaluateErrorLabel(errorLabel);
		});
		
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	/**
	 * Copies name, type and default value from the Value that ValueManager holds for the same ID,
	 * when one exists.
	 */
	public void fixIntegrityValue() {
		Value v = getValue();
		if(v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if(valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}
	
	/**
	 * Returns null when kS cannot be parsed.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setValue(Value val) {
		updateData(KEY_STATE, val.getJson().toString());
	}
}
