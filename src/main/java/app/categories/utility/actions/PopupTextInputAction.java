/*
 * Shows a text-input dialog while the action runs and stores what the user typed into a chosen
 * value, either a local state or a global state. doAction parses the linked value from its "kVL"
 * JSON data and, on Windows, records the foreground process and title. It then blocks in
 * getFromPopup until the dialog closes, writes the result, and posts an ActivateWindowMsg so the
 * earlier window can be refocused. The editor layout has a question field and a value selector.
 * The selector's picker callback rewrites the same "kVL" string that doAction, getValue and
 * hasReferenceToValueId parse later, and updates the shared stateControlValue.
 */
package app.categories.utility.actions;

import app.categories.utility.localmsg.ActivateWindowMsg;
import app.core.alert.TpPopupUserInputText;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class PopupTextInputAction extends BaseAction {

	public static String TYPE = "USER_INTERACTION_POPUP_TEXT_ACTION";
	/**
	 * Integer codes for the contexts that accept this action; all the actions in this package
	 * declare the same six codes.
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

	private static final String KEY_TEXT = "kT";
	/**
	 * Holds the linked value as a JSON string. It starts empty, and doAction rejects that through
	 * either its parse-failure branch or its null branch, so nothing runs until a value is picked.
	 */
	private static final String KEY_VALUE_LINK = "kVL";
	
	/**
	 * Created in addLineValue and written by showStateMenu's picker callback, so the layout must
	 * be built before the picker can open.
	 */
	private DropDownMultiLevel stateControlValue = null;

	public PopupTextInputAction() {
		setInfo("kActionType", TYPE);

		setInfo("kName", "User Input - Text Popup");
		setInfo("kMN", Messages.getString("Action.MenuItem_user_input_text_popup"));
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "user-input-text-popup");

		addData(PopupTextInputAction.KEY_VALUE_LINK, "");
		addData(PopupTextInputAction.KEY_TEXT, "Please specify the value");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		Value value = null;
		try {
			// A parse failure and a null result both stop the action before any dialog opens, so
			// no state is written.
			value = Value.fromJsonString((String) getData(PopupTextInputAction.KEY_VALUE_LINK));
		}catch (Exception e) {
			Logger.get().logError("Actions", "Cannot process user input message, given value data is invalid");
			return;
		}
		if (value == null) {
			Logger.get().logError("Actions", "Cannot process user input message, no value present");
			return;
		}
		
		String currentAppProcess = "";
		String currentAppTitle = "";
		// The foreground process and title are read before the dialog takes focus. If either
		// cannot be read it stays an empty string, and the action still runs.
		if (OSUtils.isWindowsOs()) {
			StateAwareness<?> stateObjectProcess = StateAwarenessManager.getInstance().getStateById("CurrentActiveWindowProcess");
			if (stateObjectProcess == null)
				Logger.get().logWarning("Actions", "Cannot get current process, user input action will focus Touch Portal but will not give focus back to previous application because of this.");
			else {
				try {
					currentAppProcess = (String) stateObjectProcess.get();
				} catch (Exception e) {
					Logger.get().logError("Actions", "Failed to process the current process, user input action will focus Touch Portal but will not give focus back to previous application because of this.");
				}
			}
			
			StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById("CurrentActiveWindowTitle");
			if (stateObject == null)
				Logger.get().logWarning("Actions", "Cannot get current title, user input action will focus Touch Portal but will possibly not give focus back to previous application because of this.");
			else {
				try {
					currentAppTitle = (String) stateObject.get();
				} catch (Exception e) {
					Logger.get().logError("Actions", "Failed to process the current title, user input action will focus Touch Portal but will possibly not give focus back to previous application because of this.");
				}
			}
		}
		
		String questionMessage = (String) getData(PopupTextInputAction.KEY_TEXT);
		// The dialog shows the stored text after state placeholders are replaced from this run's
		// local states, not the raw template.
		questionMessage = StateStore.formatWithStateReplacement(questionMessage, localStates);
		
		// show dialog
		String message = getFromPopup(questionMessage);
		// A null result means the dialog was cancelled or confirmed with no text reported. A local
		// value is then cleared to "", while a global state is left unchanged.
		if (message == null) {
			Logger.get().log("Actions", "User aborted the message popup, if local value is used, the local value is set to empty.");
			
			if (value.getId().contains("$local{")) {
				if (localStates == null)
					localStates = new LocalStates();
				
				localStates.set(value.getId(), "");
				
			}
		}else {
			// Ids containing "$local{" are written to the per-run LocalStates, created here if the
			// caller passed null. Any other id is updated as a global state through
			// StateAwarenessManager.
			if (value.getId().contains("$local{")) {
				if (localStates == null)
					localStates = new LocalStates();
				
				localStates.set(value.getId(), message);
				
			}else {
				StateAwarenessManager.getInstance().updateState(value.getId(), message);
			}
		}
		
		
		// give active application back focus
		if (OSUtils.isWindowsOs()) {
			PubSub.get().post(new ActivateWindowMsg("1\u001e" + currentAppProcess + "\u001e" + currentAppTitle));
			
			Tools.sleep(100);
		}
	}
	
	/**
	 * Blocks the calling thread until the dialog closes, then returns the last text reported, or
	 * null on cancel. The dialog is built on the JavaFX thread through runLater. This must
	 * therefore not run on that thread, because the wait loop would keep the queued lambda from
	 * ever executing.
	 */
	private String getFromPopup(String questionText) {
		String[] result = new String[1];
		Boolean[] done = new Boolean[1];
		
		Platform.runLater(()->{
			// The confirm callback only ends the wait. result[0] already holds the latest text
			// from the third callback, and stays null if no text was reported.
			TpPopupUserInputText.createAndShow(null, questionText, ()->{
				// 			confirmed
				done[0] = true;
				
			}, ()->{
				// 			cancelled
				result[0] = null;
				done[0] = true;
				
			}, (text)->{
				// 			new text value
				result[0] = text;
			});
		});
		
		// Polls every 10 ms and swallows interrupts, so the loop ends only when a dialog callback
		// sets done[0].
		while(done[0] == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
			
		}
		
		return result[0];
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);

		addLineQuestion(actionContainer);
		addLineValue(actionContainer);

		return mainContainer;
	}
	
	private void addLineQuestion(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("UserInteractionTextInputAction.label_question_prefix"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(PopupTextInputAction.KEY_TEXT), (newvalue)->{
			updateData(PopupTextInputAction.KEY_TEXT, (String) newvalue);
		});
		
		actionContainer.getChildren().add(line);
	}
	
	private void addLineValue(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, false);
		Value value = null;
		try {
			value = Value.fromJsonString((String) getData(PopupTextInputAction.KEY_VALUE_LINK));	
		}catch (Exception e) {}
		
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("UserInteractionTextInputAction.label_value_prefix"));
		
		String valueName = "";
		if (value != null) {
			valueName = value.getPrettyName();
		}
		
		// The label starts with the stored value's pretty name, or empty if "kVL" is empty or
		// cannot be parsed. Clicking it opens the value picker.
		stateControlValue = line.addMultiLevelSelector(InlineActionContainer.SECTION_END, valueName, (view)->{
			PopupTextInputAction.this.showStateMenu();
		});
		
		actionContainer.getChildren().add(line);
	}
	
	private void showStateMenu() {
		
		// Picker colours come from the current theme entries at this action's "kColorIndex", so
		// the picker matches the action's own colour.
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) PopupTextInputAction.this.getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) PopupTextInputAction.this.getInfo("kColorIndex")));
		
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value)->{
			// Stores the picked value's state object as JSON under "kVL", which is the string
			// doAction parses on its next run, then shows its pretty name in the selector.
			PopupTextInputAction.this.updateData(PopupTextInputAction.KEY_VALUE_LINK, value.getStateObject().getJson().toString());
			
			String prettyName = value.getStateObject().getPrettyName();
			PopupTextInputAction.this.stateControlValue.setText(prettyName);
		});
		
		Tools.setLocationStageInScreen(select, 400, 400, PopupTextInputAction.this.stateControlValue);
		// JavaFX requires the owner to be set before the stage is shown.
		select.initOwner(MainStage.ref);
		
		select.show();
		
	}
	
	/**
	 * Returns null when "kVL" cannot be parsed, because parse exceptions are swallowed.
	 */
	public Value getValue() {
		Value state = null;
		try {
			state = Value.fromJsonString((String) getData(PopupTextInputAction.KEY_VALUE_LINK));
		} catch (Exception e) {}
		return state;
	}

	public void setValue(Value val) {
		updateData(PopupTextInputAction.KEY_VALUE_LINK, val.getJson().toString());
	}
	
	/**
	 * Looks up the value with the same id in ValueManager and copies its pretty name, type and
	 * default value onto the value parsed from "kVL" and stores it back. Nothing is done when
	 * either value is missing.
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

	/**
	 * Returns false for empty data or for an id that differs ignoring case, and true on a match.
	 * Any exception, including one from a null parse result or a null argument, counts as a
	 * reference. Example: stored id "myVal" and argument id "MYVAL" return true.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value state = null;
		try {
			String stateString = (String) getData(PopupTextInputAction.KEY_VALUE_LINK);
			if (stateString == null || stateString.isBlank())
				return false;
			
			state = Value.fromJsonString(stateString);
			if (!state.getId().equalsIgnoreCase(value.getId()))
				return false;
			
		} catch (Exception e) {
			// Just to be sure, return true for any weird scenario's
			return true;
		}
		return true;
	}
}
