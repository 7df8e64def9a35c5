/*
 * Holds one Streamlabs Desktop audio source as the getSources result of the audio service lists
 * it: its source id, name, resource id and mute flag. The resource id is the address a setMuted
 * request goes to. fromJson copies only the keys present, and toJson writes it back out so
 * actions can keep it.
 */
package app.integrations.slobs.v2;

import org.json.JSONObject;

public class StreamlabsObsAudioSource {

    private String sourceId;
    private String resourceId;
    private String name = "";
    private boolean isMuted = false;

    public static StreamlabsObsAudioSource fromJson(JSONObject json) {
        StreamlabsObsAudioSource result = new StreamlabsObsAudioSource();
        if (json.has("sourceId") && !json.isNull("sourceId")) {
            result.setSourceId(json.get("sourceId").toString());
        }

        if (json.has("resourceId") && !json.isNull("resourceId")) {
            result.setResourceId(json.getString("resourceId"));
        }

        if (json.has("name") && !json.isNull("name")) {
            result.setName(json.getString("name"));
        }

        if (json.has("muted")) {
            result.setMuted(json.optBoolean("muted", false));
        }

        return result;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sourceId", this.sourceId);
        jsonObject.put("resourceId", this.resourceId);
        jsonObject.put("name", this.name);
        jsonObject.put("muted", this.isMuted);

        return jsonObject;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }
}
