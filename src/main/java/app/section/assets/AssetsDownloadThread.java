/*
 * Fetches an asset list over HTTP on its own thread and reports the parsed JSON to a listener. run
 * does the GET, then reads statusCode: 0 means success and any other code goes to onAssetsFailed.
 * A reply without statusCode reports 99, and a parse or other exception reports 98 after logging.
 * Listener calls happen on this thread, not the JavaFX thread, so UI updates in a listener need to
 * be moved to the JavaFX thread.
 */
package app.section.assets;

import app.core.logging.Logger;
import app.utils.HttpUtils;

import org.json.JSONObject;

public class AssetsDownloadThread extends Thread {

	private String url;
	private AssetsDownloadListener listener;
	
	public AssetsDownloadThread(String url, AssetsDownloadListener listener) {
		this.url = url;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		String result = HttpUtils.doGetRequest(url);
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("statusCode")) {
				int code = json.getInt("statusCode");
				if (code == 0) {
					listener.onAssetsReady(json);
				}
				else {
					listener.onAssetsFailed(code);
				}
			}
			else {
				if (listener != null)
					listener.onAssetsFailed(99);
			}
		}
		catch(Exception e) {
			if (listener != null) {
				Logger.get().log("Asset Gallery", "Failed to parse the assets value: "+e.getMessage());
				listener.onAssetsFailed(98);
			}
		}
	}
	
	public interface AssetsDownloadListener {
		void onAssetsReady(JSONObject json);
		void onAssetsFailed(int code);
	}
	
}
