package app.categories.utility.actions;

import app.categories.utility.localmsg.ActivateWindowMsg;
import app.core.alert.TpPopupUserMessageOk;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class PopupUserTextAction extends BaseAction {

	public static String TYPE = "USER_POPUP_TEXT_ACTION";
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

	public PopupUserTextAction() {
		setInfo("kActionType", TYPE);

		setInfo("kName", "Text Message Popup");
		setInfo("kMN", Messages.getString("Action.MenuItem_desktop_message_popup_ok"));
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "desktop-message-popup");

		// Default message shown in the editor and at run time until the user edits it.
		addData(PopupUserTextAction.KEY_TEXT, "Please specify the message");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		String currentAppProcess = "";
		String currentAppTitle = "";
		// Unlike the other popup actions, the process and title states are read on every OS,
		// though they are only used on Windows. Missing or failing states leave empty strings and
		// are only logged.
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
		
		String msg = (String) getData(PopupUserTextAction.KEY_TEXT);
		// State replacement uses this run's local states, so the popup shows resolved values
		// instead of placeholders.
		msg = StateStore.formatWithStateReplacement(msg, localStates);
		
		// show dialog
		showPopup(msg);
		
		// give active application back focus
		if (OSUtils.isWindowsOs())
			PubSub.get().post(new ActivateWindowMsg("1\u001e" + currentAppProcess + "\u001e" + currentAppTitle));
		
	}
	
	/**
	 * Blocks until OK is pressed. The dialog is created on the JavaFX thread through runLater, so
	 * calling this from that thread would leave the wait loop spinning forever.
	 */
	private void showPopup(String msg) {
		Boolean[] done = new Boolean[1];
		
		Platform.runLater(()->{
			TpPopupUserMessageOk.createAndShow(null, msg, ()->{
				
				done[0] = true;
			});
		});
		
		// Polls every 100 ms and ignores interrupts; only the OK callback ends the loop.
		while(done[0] == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);

		addLineQuestion(actionContainer);

		return mainContainer;
	}
	
	private void addLineQuestion(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_NORMAL, false);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PopupUserTextAction.label_message_prefix"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(PopupUserTextAction.KEY_TEXT), (newvalue)->{
			// Each edit is stored at once under "kT", so the next doAction run shows the new text.
			updateData(PopupUserTextAction.KEY_TEXT, (String) newvalue);
		});
		
		actionContainer.getChildren().add(line);
	}

}
