/*
 * Builds an op 8 message that carries the "d" payloads of other messages, under a random id of the
 * form "tp" followed by a long. Added payloads are only written into "requests" when finalize
 * runs, so it must be called after the last add and before sending.
 */
package app.integrations.obs.pluginv5;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsBatchV5 extends ObsV5Message {

	ArrayList<JSONObject> requests = new ArrayList<JSONObject>();
	public ObsBatchV5() {
		put("op", 8);
		put("d", new JSONObject());
		Random rnd = new Random();
		id = "tp" + rnd.nextLong();
		addData("requestId", id);
	}
	
	public void add(ObsV5Message msg) {
		// Messages without a "d" object are skipped silently.
		if(msg.has("d")) {
			requests.add(msg.getJSONObject("d"));
		}
	}
	@Override
	public void finalize() {
		JSONArray jArray = new JSONArray();
		for(JSONObject msg : requests) {
			jArray.put(msg);
		}
		addData("requests", jArray);
	}
	
}
