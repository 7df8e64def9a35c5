/*
 * Wraps one JSON update in an updatePkg message. When run, it encrypts the message and hands it to
 * the connection as a low-priority video update tagged with the button position.
 */
package app.core.connection.multiv2;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateVideoImageThread extends Thread {
	private JSONArray messages = new JSONArray();
	private InterDeviceMessage msg = new InterDeviceMessage("updatePkg");
	
	private MobileConnection connection = null;
	private int btnX = -1;
	private int btnY = -1;
	
	public UpdateVideoImageThread(MobileConnection connection, JSONObject jsonMsg, int btnX, int btnY) {
		messages.put(jsonMsg);
		msg.setData(messages);
		this.connection = connection;
		this.btnX = btnX;
		this.btnY = btnY;
	}
	
	@Override
	public void run() {
		if (connection != null) {
			// The encryption happens on this thread rather than on the caller's.
			VideoUpdateLowPrioMessage lowPrioMsg = new VideoUpdateLowPrioMessage(msg.toEncryptedMessage(), btnX, btnY);
			connection.sendLowPrioMessage(lowPrioMsg, false);
		}
	}
	
}
