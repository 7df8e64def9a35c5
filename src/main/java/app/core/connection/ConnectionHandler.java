/*
 * Declares base device-connection operations (images, page refresh and update, messages, connector
 * values, shutdown) whose bodies here do nothing, plus a connector-value prefix constant.
 */
package app.core.connection;

import app.core.objects.TemplatePage;

public class ConnectionHandler {
	
	public static final String PREFIX_CONNECTOR_VAL="cval=";

	public void sendImage(String imageName) {
	}

	public void refreshPageOnDevice(String pageName, TemplatePage page, boolean hardReset) {
	}
	
	public void updatePageOnDevice(String pageName, TemplatePage page, boolean hardReset) {
	}

	public void kill() {
	}

	public void sendMessage(String message) {
	}
	
	public void sendConnectorValueUpdate(String connectorId, double value) {
	}


}
