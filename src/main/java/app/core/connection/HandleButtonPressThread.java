/*
 * Holds button data together with either a connection or a page title. Its run method has no body,
 * so starting the thread does nothing.
 */
package app.core.connection;

import app.core.connection.multiv2.MobileConnection;

import org.json.JSONObject;

public class HandleButtonPressThread extends Thread {

	private JSONObject data;
	private String titleOfPageToUse;
	private MobileConnection mobileConnection;

	public HandleButtonPressThread(JSONObject btnData, MobileConnection mobileConnection) {
		this.data = btnData;
		this.mobileConnection = mobileConnection;
	}

	
	public HandleButtonPressThread(JSONObject btnData, String title) {
		this.data = btnData;
		this.titleOfPageToUse = title;
	}

	@Override
	public void run() {
	}

}
