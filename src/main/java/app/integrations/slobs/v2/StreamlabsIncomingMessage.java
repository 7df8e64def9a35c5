/*
 * Parses one incoming text message as a JSON object and classifies it once, in the constructor,
 * from its "id" and "result" members into an id, a type string, a resource id and a success flag.
 * An object result takes its type from "_type", unless it holds all three status keys, which mark
 * it as the streaming-state result. A boolean or null result is a plain result. getData, getResult
 * and getBooleanData then read values out of an object result, returning an empty string or false
 * otherwise.
 */
package app.integrations.slobs.v2;

import org.json.JSONObject;

public class StreamlabsIncomingMessage extends JSONObject {

    public static final String TYPE_ERROR = "ERROR";
    public static final String TYPE_HELPER = "HELPER";
    public static final String TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_RESULT = "RESULT";
    public static final String TYPE_RESULT_STREAMING_SERVICE_STATE = "TYPE_RESULT_STREAMING_SERVICE_STATE";
    
    /**
     * Stays 0 when "id" is missing or JSON null.
     */
    private long id = 0;
    /**
     * A message with no "result" member, or with an array result, keeps this default type.
     */
    private String type = TYPE_ERROR;
    private String resourceId = "";
    private boolean hasResultObject = false;
    private boolean isSuccess = false;

    public StreamlabsIncomingMessage(String msg) {
        // The superclass parses the text first, so malformed JSON throws before any field below is
        // set.
        super(msg);

        if(has("id")) {
            if(!isNull("id")) {
                // Read as an int and widened to long.
                this.id = getInt("id"); 
            }
        }
        if(has("result")) {
                
            if(get("result") instanceof JSONObject) {
                JSONObject result = getJSONObject("result");
                if(result.has("_type")) {
                    this.type = result.getString("_type");
                }
                if(result.has("resourceId")) {
                    this.resourceId = result.getString("resourceId");
                }
                // Checked after "_type", so these three keys override any "_type" value.
                if(result.has("streamingStatus") && result.has("recordingStatus") && result.has("replayBufferStatus")) {
                    this.type = TYPE_RESULT_STREAMING_SERVICE_STATE;
                }
                // Gates the three getters, so they call getJSONObject("result") only when the
                // result is known to be an object.
                this.hasResultObject = true;
            } else if(get("result") instanceof Boolean) {
                this.type = TYPE_RESULT;
                this.isSuccess = getBoolean("result");
            } else if(isNull("result")) {
                // A null result counts as success.
                this.type = TYPE_RESULT;
                this.isSuccess = true;
            } else {
                // throws if the result is not an array either
                getJSONArray("result");
            }
            
                    
        }

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * If "data" is a string it is returned for any key; for example, data "abc" gives "abc"
     * whatever key is asked. Otherwise "data" is read as an object and the key looked up inside
     * it.
     */
    public String getData(String key) {

        if(hasResultObject) {
            
            JSONObject result = this.getJSONObject("result");
            if(result.has("data")) {
                if(result.get("data") instanceof String) {
                    return result.getString("data");
                } else {
                    JSONObject data = result.getJSONObject("data");
                    if(data.has(key)) {
                        return data.getString(key);
                    }
                }
            }

        }
        return "";

    }

    /**
     * Reads top-level members of the result object, not members of its "data".
     */
    public String getResult(String key) {

        if(hasResultObject) {
            
            JSONObject result = this.getJSONObject("result");
            if(result.has(key)) {
                return result.getString(key);
            }

        }
        return "";

    }

    /**
     * Has no string branch: a string "data" makes getJSONObject throw here. A missing key gives
     * false.
     */
    public boolean getBooleanData(String key) {

        if(hasResultObject) {
            
            JSONObject result = this.getJSONObject("result");
            if(result.has("data")) {
                JSONObject data = result.getJSONObject("data");
                if(data.has(key)) {
                    return data.getBoolean(key);
                }
            }

        }
        return false;

    }

    public boolean isSuccess() {
        return this.isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

}
