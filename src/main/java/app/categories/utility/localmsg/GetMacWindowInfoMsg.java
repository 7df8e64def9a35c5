/*
 * Asks the macOS services for the window information of one application. The uuid ties the
 * request to its reply, and the bundle id names the application.
 */
package app.categories.utility.localmsg;

public class GetMacWindowInfoMsg {

	private String uuid = "";
	private String bundleId = "";

	public GetMacWindowInfoMsg(String uuid, String bundleId) {
		this.uuid = uuid;
		this.bundleId = bundleId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getBundleId() {
		return bundleId;
	}

}
