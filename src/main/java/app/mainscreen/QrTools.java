/*
 * Builds the text that the connection QR code in the main window's bottom bar carries, for the
 * phone to read instead of searching the network: this computer's address on the interface the
 * server uses and the Wi-Fi port, in the same JSON shape as the discovery reply
 * ({"type", "data":{"serverip", "requiresSecurityCode", ...}}).
 */
package app.mainscreen;

import app.core.logging.Logger;
import app.core.objects.NetworkObject;
import app.core.utilities.Pref;
import app.utils.Tools;

import org.json.JSONObject;

public class QrTools {

	/**
	 * The interface chosen in the bottom bar (stored setting) gives the address; without one, the
	 * local address is used, as in the discovery reply.
	 */
	public static String generateConnectionInfo() {
		String serverIp;
		NetworkObject no = Tools.getCurrentNetworkInterface();
		if (no != null && no.getIp() != null && !no.getIp().isBlank()) {
			serverIp = no.getIp();
		} else {
			serverIp = Tools.getLocalIp();
		}

		JSONObject data = new JSONObject();
		data.put("serverip", serverIp);
		data.put("port", Pref.get().getPortWifi());
		data.put("requiresSecurityCode", Pref.get().isSecuredClientConnection());

		JSONObject json = new JSONObject();
		json.put("type", "connectionInfo");
		json.put("data", data);

		Logger.get().log("Connection", "Created connection QR code for " + serverIp + ":" + Pref.get().getPortWifi());
		return json.toString();
	}
}
