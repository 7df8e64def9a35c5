/*
 * Keeps the raw file info text and parses it as JSON when the message is built. If parsing fails,
 * the error is logged and an empty JSONObject is kept, so getFileInfoJson never returns null.
 */
package app.os.windows;

import app.core.logging.Logger;

import org.json.JSONObject;

public class FileInfoReceivedMsg {
	private String fileInfo = "";
	private JSONObject fileInfoJson = new JSONObject();
	public FileInfoReceivedMsg(String rawText) {
		fileInfo = rawText;

		// try to convert to a JSON and if it fails, we should log an error
		try {
			// Only the parsed copy is trimmed; fileInfo keeps the text exactly as received.
			fileInfoJson = new JSONObject(rawText.trim());
		} catch (Exception e) {
			Logger.get().logError("Services", "Could not parse the received file info to JSON: " + e.getMessage());
			Logger.get().logError("Services", "Raw text: " + fileInfo);
		}
	}

	public String getFileInfo() {
		return fileInfo;
	}

	public JSONObject getFileInfoJson() {
		return fileInfoJson;
	}

}
