/*
 * Builds the JSON envelope for commands written to the StreamElements pipe; the object's toString
 * is the text that is sent. Every constructor lays down version, source and target through
 * createBase. The action constructors then add a payload of class command holding command.name and
 * command.data, which is an empty object when no data is given.
 */
package app.integrations.streamelements;

import org.json.JSONObject;

public class StreamElementsMessage extends JSONObject {

    /**
     * Leaves payload unset; addPayload supplies it or replaces it.
     */
    public StreamElementsMessage() {
        createBase();
    }

    public StreamElementsMessage(String actionId) {
        createBase();

        // add payload
        JSONObject payload = new JSONObject();
        payload.put("class", "command");
        JSONObject command = new JSONObject();
        command.put("name", actionId);
        command.put("data", new JSONObject());
        payload.put("command", command);

        put("payload", payload);
    }

    public StreamElementsMessage(String actionId, JSONObject data) {
        createBase();

        // add payload
        JSONObject payload = new JSONObject();
        payload.put("class", "command");
        JSONObject command = new JSONObject();
        command.put("name", actionId);
        command.put("data", data);
        payload.put("command", command);

        put("payload", payload);
    }

    /**
     * Fixed header shared by every message: version 1, source controller/button, and a broadcast
     * target.
     */
    private void createBase() {

        // create defaults
        put("version", 1);
        JSONObject source = new JSONObject();
        source.put("class", "controller");
        source.put("element", "button");
        put("source", source);
        JSONObject target = new JSONObject();
        target.put("scope", "broadcast");
        put("target", target);

    }

    public void addPayload(JSONObject payload) {
        put("payload", payload);
    }
}
