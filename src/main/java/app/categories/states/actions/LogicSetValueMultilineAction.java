/*
 * Defines an action that fills state placeholders into a multi-line text and writes the result
 * into one chosen Value. The editor layout binds a selector and a text area to the data keys kS1
 * (the target Value as JSON) and kV (the raw text), and doAction later reads both back. Targets
 * whose ID contains "$local{" are written into the LocalStates of the current run; all others go
 * through StateAwarenessManager.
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

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class LogicSetValueMultilineAction extends BaseAction {
	
	public static String TYPE = "SET_CUSTOM_STATE_MULTILINE_ACTION";
	/**
	 * Fixed set of six integer codes, filled once when the class loads; the other state actions in
	 * this package use the same six.
	 */
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(10);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(9);
    	IS_ALLOWED_IN.add(4);
    	IS_ALLOWED_IN.add(5);
    }
	
	/**
	 * Assigned only in getActionLayout and read again by showStateMenu to relabel the selector and
	 * to place the picker.
	 */
	private DropDownMultiLevel stateControl = null;

	public LogicSetValueMultilineAction() {
		super();

		setInfo("kActionType", TYPE);
		setInfo("kName", "Set Value (Multiline)");
		setInfo("kMN", Messages.getString("Action.menuitem.set_value_multiline"));
		setInfo("kCI", 17002);		
		setInfo("kColorIndex", 1);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "set-multiline-value");
		
		// kS1 will hold the target Value as JSON once one is picked; kV holds the text with its
		// placeholders left unresolved.
		addData("kS1", "");
		addData("kV", "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		
		// Values need Pro for this session: without it the run logs an error, shows the upgrade
		// notice under this action's menu label and writes nothing.
		if(MultiConnectionManager.get().hasProThisSession() == false) {
			Logger.get().logError("Actions", "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade is activated, press the refresh button on your mobile device.");
			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] {(String) getInfo("kMN")});
			return;
		}
		
		Value stateValue = null;
		// An unparsable kS1 ends the run before any text is formatted.
		try {
			stateValue = Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {
			Logger.get().logError("Actions", "Could not run the State Calculus action, store state is undefined");
			return;
		}
		
		// An empty LocalStates stands in for a missing one, so both the formatting call and a
		// local write have an object to use.
		if(localStates == null) {
			localStates = new LocalStates();
		}
		
		String value = (String) getData("kV");
		
		// Placeholders are resolved into a separate string at run time, so the stored kV keeps
		// them for the next run.
		String result = StateStore.formatWithStateReplacement(value, localStates);
		
		// Routing rule: an ID containing "$local{" updates only this run's LocalStates; any other
		// ID is pushed to the global StateAwarenessManager.
		if(stateValue.getId().contains("$local{")) {
			localStates.set(stateValue.getId(), result);
		}else {
			StateAwarenessManager.getInstance().updateState(stateValue.getId(), result);
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Parse failures are swallowed here so a broken kS1 still renders, with an empty selector
		// label.
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {}
		
		container = new InlineActionContainer(this);
		
		String name = "";
		if(stateValue != null) {
			name = stateValue.getPrettyName();
		}
		
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_START, name, (view) -> {
			showStateMenu();
		});
		
		// These StackPane constraints only take effect when the selector's parent is a StackPane,
		// the same case that gets 6px of top padding below.
		StackPane.setAlignment(stateControl, Pos.TOP_CENTER);
		StackPane.setMargin(stateControl, new Insets(topMargin, 0, bottomMargin, 0));
		
		if(stateControl.getParent() instanceof StackPane) {
			StackPane parent = (StackPane) stateControl.getParent();
			parent.setPadding(new Insets(6,0,0,0));
		}
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, " = ");
		// Every edit is written straight back to kV, so doAction always reads the latest text.
		container.addTextArea(InlineActionContainer.SECTION_END, (String)getData("kV"), (newvalue) -> {
			updateData("kV", (String) newvalue);
		}, (newHeight) -> {
			
		}, true);
		
		return container;
	}
	
	/**
	 * Matches target IDs case-insensitively; a blank kS1 means no reference, while an unparsable
	 * one is reported as a reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		
		Value stateValue = null;
		try {
			String stateString = (String) getData("kS1");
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

	/**
	 * Opens a 400x400 picker in this action's theme colours, placed by the selector. On a pick it
	 * stores the state object's JSON in kS1, shows its pretty name and rechecks the error label.
	 */
	private void showStateMenu(){
		
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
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
	 * Refreshes name, type and default value from the Value that ValueManager holds for the same
	 * ID. Does nothing if kS1 cannot be parsed or the ID is unknown.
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
	 * Returns null instead of throwing when kS1 cannot be parsed.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData("kS1"));
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setValue(Value val) {
		updateData("kS1", val.getJson().toString());
	}
}
