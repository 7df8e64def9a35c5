/*
 * Collects JSON update packages and, when started, sends them together as one "updatePkg"
 * inter-device message. With no page path set, only the main connection receives it. With a path,
 * every valid connection whose current page matches it, ignoring case, gets a copy. Packages and
 * the path must be supplied before start, since run reads them once.
 */
package app.core.connection;

import app.core.connection.multiv2.InterDeviceMessage;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUpdateWithPackageThread extends Thread {

	public final static String PREFIX = "upkg=";
	private JSONArray messages = new JSONArray();
	private String pagePath = "";
	
	public DeviceUpdateWithPackageThread(JSONObject newPackage) {
		// A null initial package is skipped, so the batch may start empty.
		if (newPackage != null) {
			messages.put(newPackage);
		}
	}
	
	public void addPackage(JSONObject newPackage) {
		messages.put(newPackage);
	}
	
	@Override
	public void run() {
		InterDeviceMessage msg = new InterDeviceMessage("updatePkg");
		msg.setData(messages);
		
		if (pagePath == null || pagePath.isBlank()) {
			MobileConnection m = MultiConnectionManager.get().getMainMobileConnection();
			if (m != null) {
				m.sendMessage(msg.toEncryptedMessage(), false);
			}
		} else {
			for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
				if (m.isValidConnection()) {
					if (m.getCurrentPagePath().equalsIgnoreCase(this.pagePath)) {
						m.sendMessage(msg.toEncryptedMessage(), false);
					}
				}
			}
		}
	}
	
	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
}
