/*
 * Holds replies from the Linux services process, keyed by request id. The communication thread
 * stores each reply with addResult, and callers fetch it once with getResultFor or poll for it
 * with getAndWaitFor. A fetched result is removed, so each reply can be read only once.
 */
package app.os.linux;

import app.utils.Tools;

import java.util.HashMap;

import org.json.JSONObject;

public class LinuxApi {

    /**
     * Written by the communication thread and read by whichever thread polls for a reply.
     */
    public static HashMap<String, String> servicesResults = new HashMap<>();

    public static synchronized boolean hasResultFor(String uuid) {
        return servicesResults.containsKey(uuid);
    }

    public static synchronized void addResult(String id, JSONObject data) {
        servicesResults.put(id, data.toString());
    }

    public static synchronized String getResultFor(String uuid) {
        if (servicesResults.containsKey(uuid)) {
            String result = servicesResults.get(uuid);
            servicesResults.remove(uuid); // This is a temporary buffer pool;
            return result;
        } else {
            // An empty string means no result; getAndWaitFor returns the same thing on timeout.
            return "";
        }
    }

    /**
     * Polls for the result with the given id until it arrives or the timeout (in ms) passes.
     *
     * @return the result, or an empty string on timeout
     */
    public static String getAndWaitFor(String uuid, int timeoutLength) {
        String response = "";
        // For example, a timeoutLength of 1000 allows about five 200 ms polls before giving up.
        long timeout = System.currentTimeMillis() + timeoutLength;

        while (System.currentTimeMillis() < timeout) {
            if (LinuxApi.hasResultFor(uuid)) {
                response = LinuxApi.getResultFor(uuid);
                break;
            }
            Tools.sleep(200);
        }

        return response;
    }


}
