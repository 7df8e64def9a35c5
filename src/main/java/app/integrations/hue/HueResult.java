/*
 * The text a Hue bridge answered to one HTTP request, as PhilipsHueApiV2.doHttpCall returns it:
 * the body for a success, the error body otherwise, or "" or "Error" when no answer came.
 * getResultAsJson parses a v2 reply ({"errors":[...],"data":[...]}); logIfError writes the errors
 * a reply reports, in the v2 form or in the v1 form [{"error":{...}}], to the log.
 */
package app.integrations.hue;

import app.core.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueResult {

	private String rawResult;

	public HueResult(String rawResult) {
		this.rawResult = rawResult == null ? "" : rawResult;
	}

	public String getRawResult() {
		return rawResult;
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public JSONObject getResultAsJson() {
		String text = rawResult.trim();
		if (!text.startsWith("{")) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	public void logIfError() {
		String text = rawResult.trim();
		if (text.isEmpty() || text.equalsIgnoreCase("error")) {
			Logger.get().logError("Philips Hue", "No valid answer from the Philips Hue bridge.");
			return;
		}

		try {
			if (text.startsWith("{")) {
				JSONArray errors = new JSONObject(text).optJSONArray("errors");
				if (errors != null) {
					for (int i = 0; i < errors.length(); i++) {
						JSONObject error = errors.optJSONObject(i);
						Logger.get().logError("Philips Hue", "Bridge reported an error: " + (error != null ? error.optString("description", error.toString()) : errors.get(i)));
					}
				}
			} else if (text.startsWith("[")) {
				JSONArray results = new JSONArray(text);
				for (int i = 0; i < results.length(); i++) {
					JSONObject item = results.optJSONObject(i);
					if (item != null && item.has("error")) {
						JSONObject error = item.optJSONObject("error");
						Logger.get().logError("Philips Hue", "Bridge reported an error: " + (error != null ? error.optString("description", error.toString()) : item.get("error")));
					}
				}
			} else {
				Logger.get().logError("Philips Hue", "Unexpected answer from the Philips Hue bridge: " + text);
			}
		} catch (Exception e) {
			Logger.get().logError("Philips Hue", "Unreadable answer from the Philips Hue bridge: " + text);
		}
	}
}
