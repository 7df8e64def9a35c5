/*
 * Collects OBS messages and packs them into one ExecuteBatch message, which holds their JSON forms
 * under "requests". finalize must run after the last add, because it copies the list as it stands
 * at that moment. findOriginal maps an id back to the request that was added.
 */
package app.integrations.obs.pluginv4;

import app.integrations.obs.v2.ObsMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ObsBatch extends ObsMessage {

    ArrayList<ObsMessage> requests = new ArrayList<>();

    public ObsBatch() {
        super("ExecuteBatch", 999);
    }

    public void add(ObsMessage msg) {
        requests.add(msg);
    }

    @Override
    public void finalize() {
        if (data == null) data = new HashMap<>();
        JSONArray jArray = new JSONArray();
        for (ObsMessage msg : requests) jArray.put(msg.toJson());
        data.put("requests", jArray);
        data.put("abortOnFail", false);
    }

    /**
     * A null or blank id gives null. Matching ignores case and returns the first hit, so "ABC"
     * finds a request with id "abc".
     */
    public ObsMessage findOriginal(String opt) {
        if (opt == null) return null;
        if (opt.isBlank()) return null;
        for (ObsMessage msg : requests) {
            if (msg.getId().equalsIgnoreCase(opt)) {
                return msg;
            }
        }
        return null;
    }
}
