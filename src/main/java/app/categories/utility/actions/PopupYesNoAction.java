/*
 * Shows a yes/no dialog while the action runs and stores the answer, "1" for yes or "0" for no, in
 * a chosen local or global value. doAction parses the linked value from "kVL" and records the
 * foreground window on Windows. It then blocks in showPopup until a button is pressed, writes the
 * answer, and posts an ActivateWindowMsg followed by a short pause. The layout has a question
 * field and a value selector. The selector's picker callback rewrites "kVL" and updates
 * stateControlValue, the field shared by addLineValue and showStateMenu.
 */
package app.categories.utility.actions;

import app.categories.utility.localmsg.ActivateWindowMsg;
import app.core.alert.TpPopupUserMessageYesNo;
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

public class PopupYesNoAction extends BaseAction {

	public static String TYPE = "USER_POPUP_YES_NO_ACTION";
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
	 * JSON of the linked value. It starts empty, which doAction rejects through its parse-failure
	 * branch or its null branch, so nothing runs until a value is picked.
	 */
	private static final String KEY_VALUE_LINK = "kVL";
	
	/**
	 * Created in addLineValue and written by the picker callback in showStateMenu, so the layout
	 * must exist before the picker is used.
	 */
	private DropDownMultiLevel stateControlValue = null;

	public PopupYesNoAction() {
		setInfo("kActionType", TYPE);

		setInfo("kName", "Text Message Popup - Yes / No");
		setInfo("kMN", Messages.getString("Action.MenuItem_desktop_message_popup_yesno"));
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "desktop-message-yes-no-popup");

		addData(PopupYesNoAction.KEY_VALUE_LINK, "");
		addData(PopupYesNoAction.KEY_TEXT, "Please specify the message");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		Value value = null;
		try {
			// The value is checked before any window state is read or any dialog is shown, so an
			// unlinked action has no effect beyond the log entry.
			value = Value.fromJsonString((String) getData(PopupYesNoAction.KEY_VALUE_LINK));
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
		// The process and title are captured before the dialog takes focus. Failures leave empty
		// strings and do not stop the action.
		if (OSUtils.isWindowsOs()) {
			StateAwareness<?> stateObjectProcess = StateAwarenessManager.getInstance().getStateById("CurrentActiveWindowProcess");
			if (stateObjectProcess == null)
				Logger.get().logWarning("Actions", "Cannot get current process, user popup action will focus Touch Portal but will not give focus back to previous application because of this.");
			else {
				try {
					currentAppProcess = (String) stateObjectProcess.get();
				} catch (Exception e) {
					Logger.get().logError("Actions", "Failed to process the current process, user popup action will focus Touch Portal but will not give focus back to previous application because of this.");
				}
			}
			
			StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById("CurrentActiveWindowTitle");
			if (stateObject == null)
				Logger.get().logWarning("Actions", "Cannot get current title, user popup action will focus Touch Portal but will possibly not give focus back to previous application because of this.");
			else {
				try {
					currentAppTitle = (String) stateObject.get();
				} catch (Exception e) {
					Logger.get().logError("Actions", "Failed to process the current title, user popup action will focus Touch Portal but will possibly not give focus back to previous application because of this.");
				}
			}
		}
		
		String msg = (String) getData(PopupYesNoAction.KEY_TEXT);
		// The question is the stored text with state placeholders replaced from this run's local
		// states.
		msg = StateStore.formatWithStateReplacement(msg, localStates);
		
		// show dialog
		int result = showPopup(msg);
		
		
		// Every answer is written, because this dialog has no cancel path. Ids containing
		// "$local{" go to LocalStates, created if null; others update a global state. Example:
		// pressing No gives result 0, stored as the string "0".
		if (value.getId().contains("$local{")) {
			if (localStates == null)
				localStates = new LocalStates();
			
			localStates.set(value.getId(), "" + result);
			
		}else {
			StateAwarenessManager.getInstance().updateState(value.getId(), ""+result);
		}
		
		// give active application back focus
		if (OSUtils.isWindowsOs()) {
			PubSub.get().post(new ActivateWindowMsg("1\u001e" + currentAppProcess + "\u001e" + currentAppTitle));
			
			Tools.sleep(100);
		}
	}
	
	/**
	 * Blocks the caller until a button is pressed and returns 1 or 0. The dialog is created
	 * through runLater, so calling this on the JavaFX thread would keep the wait loop from ever
	 * ending.
	 */
	private int showPopup(String msg) {
		Boolean[] done = new Boolean[1];
		Integer[] result = new Integer[1];
		
		Platform.runLater(()->{
			TpPopupUserMessageYesNo.createAndShow(null, msg, ()->{
				// 			answer yes
				result[0] = 1;
				// result[0] is set before done[0] in both callbacks, so once the loop exits the
				// unboxing in the return cannot meet null.
				done[0] = true;
				
			}, ()->{
				// 			answer no
				result[0] = 0;
				done[0] = true;
				
			});
		});
		
		// Polls every 10 ms and swallows interrupts; only a button callback ends the wait.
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
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_NORMAL, false);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PopupYesNoAction.label_question_prefix"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(PopupYesNoAction.KEY_TEXT), (newvalue)->{
			updateData(PopupYesNoAction.KEY_TEXT, (String) newvalue);
		});
		
		actionContainer.getChildren().add(line);
	}
	
	private void addLineValue(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, false);
		Value value = null;
		try {
			value = Value.fromJsonString((String) getData(PopupYesNoAction.KEY_VALUE_LINK));	
		}catch (Exception e) {}
		
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PopupYesNoAction.label_value_prefix"));
		
		String valueName = "";
		if (value != null) {
			valueName = value.getPrettyName();
		}
		
		// The label starts with the stored value's pretty name, or empty when "kVL" is empty or
		// cannot be parsed; clicking opens the value picker.
		stateControlValue = line.addMultiLevelSelector(InlineActionContainer.SECTION_END, valueName, (view)->{
			PopupYesNoAction.this.showStateMenu();
		});
		
		actionContainer.getChildren().add(line);
	}
	
	private void showStateMenu() {
		
		// Picker colours are taken from the current theme at this action's "kColorIndex".
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) PopupYesNoAction.this.getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) PopupYesNoAction.this.getInfo("kColorIndex")));
		
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value)->{
			// Stores the chosen value's state object JSON under "kVL" for the next doAction run,
			// then shows its pretty name in the selector.
			PopupYesNoAction.this.updateData(PopupYesNoAction.KEY_VALUE_LINK, value.getStateObject().getJson().toString());
			
			String prettyName = value.getStateObject().getPrettyName();
			PopupYesNoAction.this.stateControlValue.setText(prettyName);
		});
		
		Tools.setLocationStageInScreen(select, 400, 400, PopupYesNoAction.this.stateControlValue);
		// The owner has to be set before show, as JavaFX rejects initOwner on a visible stage.
		select.initOwner(MainStage.ref);
		
		select.show();
		
	}
	
	/**
	 * Parse exceptions are swallowed, so unreadable or empty data yields null.
	 */
	public Value getValue() {
		Value state = null;
		try {
			state = Value.fromJsonString((String) getData(PopupYesNoAction.KEY_VALUE_LINK));
		} catch (Exception e) {}
		return state;
	}

	public void setValue(Value val) {
		updateData(PopupYesNoAction.KEY_VALUE_LINK, val.getJson().toString());
	}
	
	/**
	 * Copies pretty name, type and default value from the ValueManager entry with the same id onto
	 * the value parsed from "kVL" and stores it back; nothing is done if either is missing.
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
	 * Empty data or a different id (compared ignoring case) gives false, and a match gives true.
	 * Any exception, such as a null parse result or a null argument, is treated as a reference and
	 * gives true.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value state = null;
		try {
			String stateString = (String) getData(PopupYesNoAction.KEY_VALUE_LINK);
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
