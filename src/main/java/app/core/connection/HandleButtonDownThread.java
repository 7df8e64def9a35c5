/*
 * Handles a button press-down on its own thread. It finds the page from the given connection or,
 * failing that, the main connection, and takes the button at the x and y in the data. It applies
 * the button's hold visual change to that connection, fires the hold action's down step, and
 * records state 1 for the location in the shared key state map.
 */
package app.core.connection;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;

import org.json.JSONObject;

public class HandleButtonDownThread extends Thread {

	private JSONObject data;
	private String titleOfPageToUse;
	private MobileConnection mobileConnection = null;

	public HandleButtonDownThread(JSONObject btnData, MobileConnection mobileConnection) {
		this.data = btnData;
		this.mobileConnection = mobileConnection;
	}

	@Override
	public void run() {
		System.err.println("Button DOWN");
		// getInt throws if x or y is missing, which ends the thread before any state changes.
		int x = data.getInt("x");
		int y = data.getInt("y");
		GridLocation loc = new GridLocation(x, y);

		String pageId = "";
		if (this.mobileConnection != null) { // use the page of the given connection
			pageId = mobileConnection.getCurrentPagePath();
		} else { // fall back to the page of the main connection
			pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
			if (this.titleOfPageToUse != null) {
				pageId = this.titleOfPageToUse;
			}
		}

		TemplatePage page = PageManager.get().getPage(pageId);
		if (page != null) {
			TouchObject buttonPressed = page.getTouchObject(loc);
			
			ChangeButtonVisualsAction visualsAction = (ChangeButtonVisualsAction)buttonPressed.getHoldChangeVisualAction();
			if (visualsAction != null) {
				visualsAction.setButtonIndex(new GridLocation(x, y));
				// The visual change goes to the given connection or, without one, to the main
				// connection, matching how the page was chosen above.
				visualsAction.setPageName(pageId, (this.mobileConnection != null) ? this.mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
				visualsAction.setPagePath(pageId);
				visualsAction.doAction(true, false, null, mobileConnection);
				if (mobileConnection != null) {
					System.err.println("Button DOWN - Send temp change for " + mobileConnection.getDeviceIp());
				}
			}
			
			boolean hasDoneOnhold = false;
			if (buttonPressed.getHoldAction() != null) {
				buttonPressed.getHoldAction().doButtonDown();
				hasDoneOnhold = true;
			}

			// The state is recorded for any button on an existing page, even without a hold
			// action. Only the log line depends on the hold action.
			Communication.keyStatesMap.put(loc.toString(), 1);

			if (hasDoneOnhold) {
				Logger.get().log("Actions", "Button State DOWN for index: " + loc.toString() + " on page " + pageId);
			}
		} else {
			Logger.get().logError("Actions",
					"Button State DOWN for index: " + loc.toString() + " on page " + pageId + " failed. Page does not exist.");
		}
	}
}
