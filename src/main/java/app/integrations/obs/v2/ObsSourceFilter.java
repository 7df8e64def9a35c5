/*
 * Represents one filter on a named OBS source and sends requests to enable or disable it.
 * setVisible queues a v5 SetSourceFilterEnabled message or a legacy message but does not change
 * the cached isVisible. That cache only changes through updateVisibile, so toggleVisibility
 * inverts whatever state was last reported.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;
import app.integrations.obs.pluginv5.ObsV5Message;

import org.json.JSONObject;

public class ObsSourceFilter {

	private String name = "";
	private String sourceName = "";
	private boolean isVisible = true;

	public ObsSourceFilter(String name, String sourceName) {
		this.name = name;
		this.sourceName = sourceName;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * An empty name marks the placeholder that ObsSource.getFilterByName returns for an unknown
	 * filter; setVisible then only logs an error.
	 */
	public boolean isValid() {
		return !name.isEmpty();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;

	}

	/**
	 * Toggle visibility true to false. vice versa.
	 */
	public void toggleVisibility() {
		setVisible(!isVisible);
	}

	public void setVisible(boolean isVisible) {

		if (isValid()) {
			if (Obs.get().isUsingV5()) {
				JSONObject data = new JSONObject();
				data.put("sourceName", sourceName);
				data.put("filterName", name);
				data.put("filterEnabled", isVisible);

				Obs.get().addMessageToQueue(new ObsV5Message("SetSourceFilterEnabled", data));
			} else {
				ObsMessage msg = new ObsMessage("SetSourceFilterVisibility");
				msg.addData("sourceName", sourceName);
				msg.addData("filterName", name);
				msg.addData("filterEnabled", isVisible);

				Obs.get().addMessageToQueue(msg);
			}
		} else {
			Logger.get()
					.logError("OBS",
							"This is an unknown filter in Touch Portal. Please try again, if this persists, restart Touch Portal. (Filter name: "
									+ name + ") (Source name: " + sourceName + ")");
		}

	}

	public void updateVisibile(boolean isVisible) {
		this.isVisible = isVisible;
	}

}
