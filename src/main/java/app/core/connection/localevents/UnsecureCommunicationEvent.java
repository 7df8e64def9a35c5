/*
 * Posted when a device is refused because its security code is not on the allowed list. Holds the
 * code the device sent and its name, so the main window can offer to allow it.
 */
package app.core.connection.localevents;

public class UnsecureCommunicationEvent {

	private String appCode;
	private String deviceName;

	public UnsecureCommunicationEvent(String appCode, String deviceName) {
		this.appCode = appCode;
		this.deviceName = deviceName;
	}

	public String getAppCode() {
		return appCode;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
