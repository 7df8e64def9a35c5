/*
 * Handles the release of a grid button. It picks the page the release belongs to and finds the
 * touch object at the x/y cell. It then undoes any visual change applied while the button was
 * held, fires the hold action's button-up, and clears the cell's pressed entry. Last, it starts a
 * separate flow thread with the button's actions and local states describing the button. Which
 * constructor was used decides the page: a device connection's current page, or the main
 * connection's page, optionally replaced by an explicit title.
 */
package app.core.connection;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.ExecuteFlowThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.utils.Tools;

import org.json.JSONObject;

public class HandleButtonUpThread extends Thread  {

	private JSONObject data;
	private String titleOfPageToUse;

	/**
	 * Stays null when the second constructor is used; run then falls back to the main connection,
	 * and null is passed on to the visuals action and the flow thread.
	 */
	private MobileConnection mobileConnection = null;
	
	public HandleButtonUpThread (JSONObject btnData, MobileConnection mobileConnection) {
		data = btnData;
		this.mobileConnection = mobileConnection;
	}

	/**
	 * When title is non-null it replaces the main connection's current page path as the page id;
	 * with the other constructor the title is never consulted.
	 */
	public HandleButtonUpThread (JSONObject btnData, String title) {
		data = btnData;
		this.titleOfPageToUse = title;
	}
	
	public void run() {
		int x = data.getInt("x");
		int y = data.getInt("y");
		GridLocation loc = new GridLocation(x, y);

		String pageId = "";
		if (this.mobileConnection != null) {
			pageId = this.mobileConnection.getCurrentPagePath();
		}else {
			pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
			if (titleOfPageToUse != null) {
				pageId = titleOfPageToUse;
			}
		}
		TemplatePage page = PageManager.get().getPage(pageId);
		// If no page matches the id, the release is dropped completely: no visual restore, no
		// button-up, the key state entry is left in place and no flow runs.
		if (page != null) {
			TouchObject buttonPressed = page.getTouchObject(loc);

			// Polls every 10 ms until the matching press has stored its entry under loc's string,
			// so a release that arrives just before its press is recorded still pairs with it; cnt
			// breaks out after 21 sleeps (about 210 ms) and processing continues either way.
			int cnt = 0;
			while(!Communication.keyStatesMap.containsKey(loc.toString())) {
				Tools.sleep(10);
				cnt++;
				if (cnt > 20) {
					break;
				}
			}

			//State up event
			ChangeButtonVisualsAction visualsAction = (ChangeButtonVisualsAction) buttonPressed.getHoldChangeVisualAction();
			if (visualsAction != null) {
				visualsAction.setButtonIndex(new GridLocation(x, y));
				// The page name is tied to the device connection, or to the main connection when
				// the release carries none.
				visualsAction.setPageName(pageId, this.mobileConnection != null ? this.mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
				visualsAction.setPagePath(this.mobileConnection != null ? this.mobileConnection.getCurrentPagePath() : pageId);
				visualsAction.doAction(false, true, null, this.mobileConnection);
				System.err.println("Button UP - Send Restore for " + (this.mobileConnection != null ? this.mobileConnection.getDeviceIp() : ""));
			}

			if (buttonPressed.getHoldAction() != null) {
				buttonPressed.getHoldAction().doButtonUp();
			}
			
			// Removing the entry ends this cell's pressed state, so the next release for the same
			// cell waits for a fresh press.
			Communication.keyStatesMap.remove(loc.toString());

			//Creating local state for easy access
			LocalStates localState = new LocalStates();
			// The device id state is an empty string when there is no device connection.
			localState.add(LocalStatesManager.LOCAL_STATE_BUTTON_PRESSED_DEVICE_ID.code, this.mobileConnection == null ? "" : this.mobileConnection.getInstanceName());
			localState.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_ID.code, buttonPressed.getId());
			localState.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_TEXT.code, buttonPressed.getCurrentTitle() );
			localState.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_POSITION_COLUMN.code, "" + x );
			localState.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_POSITION_ROW.code, "" + y );

			Logger.get().log("Action Flow", "Button Pressed at " + loc.toString() + " on Page: " + pageId);

			// The flow runs on its own thread, so this thread ends right after starting it; pageId
			// here may be the override title, while page.getTitle() and page.getPath() come from
			// the resolved page.
			ExecuteFlowThread thread = new ExecuteFlowThread(buttonPressed.getActions(), pageId, loc, buttonPressed.isInitialBooleanState(), page.getTitle(), localState, this.mobileConnection, page.getPath());
			thread.start();

		}
	}
	
	
}
