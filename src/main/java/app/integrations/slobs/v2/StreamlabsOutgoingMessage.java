/*
 * Builds a JSON-RPC 2.0 request for Streamlabs Desktop as a JSON object holding jsonrpc, id,
 * method and params.resource, plus params.args in the array forms. toString adds a line separator,
 * so each request is sent as exactly one line.
 */
package app.integrations.slobs.v2;

import java.util.Random;

import org.json.JSONObject;

public class StreamlabsOutgoingMessage extends JSONObject {

    /**
     * Constructor for most commands
     */
    public StreamlabsOutgoingMessage(String method, String resource) {
        this.put("jsonrpc", "2.0");
        // The id is random and can be any int, including a negative one.
        this.put("id", new Random().nextInt());
        this.put("method", method);
        final JSONObject params = new JSONObject();
        params.put("resource", resource);

        this.put("params", params);
    }

    /**
     * Constructor with strings array for commands which accept an array of string.
     */
    public StreamlabsOutgoingMessage(String method, String resource, String[] args) {
        this.put("jsonrpc", "2.0");
        this.put("id", new Random().nextInt());
        this.put("method", method);
        final JSONObject params = new JSONObject();
        params.put("resource", resource);
        // org.json stores the Java array as a JSON array, for example
        // {"resource":"r","args":["a","b"]}.
        params.put("args", args);

        this.put("params", params);
    }

    /**
     * Constructor with boolean array for commands which accept an array of booleans.
     */
    public StreamlabsOutgoingMessage(String method, String resource, Boolean[] args) {
        this.put("jsonrpc", "2.0");
        this.put("id", new Random().nextInt());
        this.put("method", method);
        final JSONObject params = new JSONObject();
        params.put("resource", resource);
        params.put("args", args);

        this.put("params", params);
    }

    /**
     * Constructor for commands that need a forced id.
     * No random Ids will be generated to be able to distinguish 
     * between commands with result types using their id.
     */
    public StreamlabsOutgoingMessage(int forceId, String method, String resource) {
        this.put("jsonrpc", "2.0");
        // The caller's id is used as given. handleMessage recognises scene, scene collection and
        // audio source results by these forced ids.
        this.put("id", forceId);
        this.put("method", method);
        final JSONObject params = new JSONObject();
        params.put("resource", resource);

        this.put("params", params);
    }

    @Override
    public String toString(){
        // Appending the separator makes every write from send() end a line.
        return super.toString() + System.lineSeparator();
    }
}
