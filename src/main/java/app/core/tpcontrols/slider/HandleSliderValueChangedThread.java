/*
 * Runs on its own thread to apply a slider value from a client message. It reads x, y and value,
 * then picks the page of the given mobile connection, or of the main connection when there is
 * none. It finds the control at those coordinates and, if that control is a slider, passes the
 * value to every enabled connector. An unknown page or a control that is not a slider is skipped
 * silently.
 */
package app.core.tpcontrols.slider;

import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.tpcontrols.base.BaseControl;

import org.json.JSONObject;

/**
 * Handles a value change of a slider control.
 * All this is running in its own thread.
 */
public class HandleSliderValueChangedThread extends Thread {

	private JSONObject data;
	private MobileConnection mobileConnection;
	
	public HandleSliderValueChangedThread(JSONObject btnData, MobileConnection mobileConnection) {
		this.data = btnData;
		this.mobileConnection = mobileConnection;
	}
	
	@Override
	public void run() {
		int x = data.getInt("x");
		int y = data.getInt("y");
		
		double value = data.getDouble("value");

		// get the current page id
		String pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
		if(mobileConnection!=null) pageId = mobileConnection.getCurrentPagePath();
		TemplatePage page = PageManager.get().getPage(pageId);
		if(page!=null) {
			// get the slider control
			TouchObject slider = page.getTouchObject(x, y);
			
			// only continue if we have a control and its a slider (control type 2)
			if(slider!=null && slider.getControlType()==BaseControl.TYPE_SLIDER) {
				for(BaseAction connector : slider.getConnectors()) {
					if(connector.isEnabled()) {
						// Negative values are clamped to 0, so -3.5 becomes 0 while 42.0 passes
						// through unchanged.
						connector.processConnectorValue(Math.max(value, 0));
					}
				}
			}
		}
	}
}
