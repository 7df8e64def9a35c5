/*
 * Runs on its own thread to apply a dial value sent by a client. It reads the grid coordinates,
 * value and precision from the JSON message and resolves the page shown on the sending connection,
 * or on the main connection when none is given. It then finds the control at those coordinates and
 * passes the value to each enabled connector of that control. If x, y or value is missing or not
 * numeric, org.json throws and the thread ends without processing anything.
 */
package app.core.tpcontrols.dial;

import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.tpcontrols.base.BaseControl;

import org.json.JSONObject;

/**
 * Handles a value change of a dial control.
 * All this is running in its own thread.
 */
public class HandleDialValueChangedThread extends Thread {

	private JSONObject data;
	private MobileConnection mobileConnection;
	
	public HandleDialValueChangedThread(JSONObject btnData, MobileConnection mobileConnection) {
		this.data = btnData;
		this.mobileConnection = mobileConnection;
	}
	
	@Override
	public void run() {
		int x = data.getInt("x");
		int y = data.getInt("y");
		
		// Precision falls back to 0 when the message has no precision entry.
		int precision = data.optInt("precision", 0);
		
		double value = data.getDouble("value");

		// get the current page id
		String pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
		// A given mobile connection overrides the main connection's page, so each client's dial
		// acts on the page that client is viewing.
		if(mobileConnection!=null) pageId = mobileConnection.getCurrentPagePath();
		TemplatePage page = PageManager.get().getPage(pageId);
		if(page!=null) {
			// get the dial control
			TouchObject dial = page.getTouchObject(x, y);
			
			// only continue if we have a control and its a dial (control type 3)
			if(dial!=null && dial.getControlType()==BaseControl.TYPE_DIAL) {
				for(BaseAction connector : dial.getConnectors()) {
					if(connector.isEnabled()) {
						// Values below the dial's range start are raised to it. With a range start
						// of 0, a value of -5 is sent as 0; nothing limits the upper end here.
						connector.processDialValue(Math.max(value, dial.getDialRangeStartDouble()), precision);
					}
				}
			} else {
				// Error state
				Logger.get().logError("System", "Received Dial change information for a none Dial control. Message is not processed.");
			}
		}
	}
}
