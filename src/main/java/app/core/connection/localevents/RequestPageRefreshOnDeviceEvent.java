/*
 * Holds one pageJson string that is set at construction and can be read or replaced later.
 */
package app.core.connection.localevents;

public class RequestPageRefreshOnDeviceEvent {

	public RequestPageRefreshOnDeviceEvent(String pageJson)
	{
		this.pageJson = pageJson;
	}

	public String getPageJson() {
		return pageJson;
	}

	public void setPageJson(String pageJson) {
		this.pageJson = pageJson;
	}

	private String pageJson;
}
