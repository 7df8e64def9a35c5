/*
 * Posted when the user picks another network interface for device connections. Holds the chosen
 * interface as the text the interface chooser shows.
 */
package app.core.connection.localevents;

public class UseNewServerIpEvent {

	private String serverIp;

	public UseNewServerIpEvent(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerIp() {
		return serverIp;
	}
}
