/*
 * Defines an action that fetches a URL with an HTTP GET and stores the response text in a chosen
 * Value. The editor layout binds a URL field and a Value selector to the data keys kU and kS
 * (target as JSON). doAction resolves placeholders in the URL, requests it, then routes the result
 * by the target's ID: IDs containing "$local{" go to the run's LocalStates, others to
 * StateAwarenessManager.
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
import app.utils.HttpUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicUrlToStateAction extends BaseAction {
	
	public static String TYPE = "LOGIC_URL_TO_STATE_ACTION";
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
	 * Keys into the data map shared by the editor callbacks and doAction.
	 */
	private static final String KEY_STATE = "kS";
	private static final String KEY_URL = "kU";
	
	private DropDownMultiLevel stateControl = null;

	public LogicUrlToStateAction() {
		super();
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Url to State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_state"));
		setInfo("kCI", 17002);	
		setInfo("kColorIndex", 1);
		
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "url_to_value");
				
		addData(KEY_STATE, "");
		addData(KEY_URL, "");
	}
	
	@Override
	public void doAction(LocalStates localStates) {

		Value stateValue = null;
		try {
			// A parse failure or a null Value is logged and ends the run before any request is
			// made.
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		}catch (Exception e) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Global State (01)");
			return;
		}
		
		if(stateValue == null) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Global State (02)");
			return;
		}
		
		// Placeholders in the stored URL are filled in at run time, so the requested address can
		// be built from current states.
		String url = StateStore.formatWithStateReplacement((String) getData(KEY_URL), localStates);		
		
		// A URL that is unset or empty after substitution skips the request entirely.
		if(url == null || url.isEmpty()) {
			Logger.get().logError("Actions", "Cannot write url content to a file when no url has been set, skipping action");
			return;
		}
		
		// The response is fetched before the next line runs and is stored without further checks.
		String result = HttpUtils.doGetRequestUtf8(url);
		
		if(stateValue.getId().contains("$local{")) {
			// A fresh LocalStates is created only when the target is local and none was passed in.
			if(localStates == null) 
				localStates = new LocalStates();
			localStates.set(stateValue.getId(), result);
		}else {
			StateAwarenessManager.getInstance().updateState(stateValue.getId(), result);
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// Built once and reused, so stateControl keeps pointing at the selector of the returned
		// container.
		if(container != null) {
			return container;
		}
		
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {}
				
		container = new InlineActionContainer(this);
		
		// Controls in order: label, URL field, label, Value selector.
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicUrlToStateAction.download_content"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_URL), (newvalue) -> {
			updateData(KEY_URL, (String) newvalue);
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicUrlToStateAction.prefex_to_state"));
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
	
	/**
	 * Overwrites kS with the given Value's JSON; val must not be null.
	 */
	public void setValue(Value val) {
		updateData(KEY_STATE, val.getJson().toString());
	}
}
