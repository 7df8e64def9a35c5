/*
 * Holds one node of a Streamlabs Desktop scene as the getScenes result lists it: a scene item or a
 * folder, with its ids, name, resource id, the display it belongs to ("horizontal" or "vertical")
 * and its visibility. The resource id is the address a setVisibility request goes to. fromJson
 * copies only the keys present, and toJson writes the node back out so actions can keep it.
 */
package app.integrations.slobs.v2;

import org.json.JSONObject;

public class StreamlabsObsNode {

    private String id;
    private String sceneItemId;
    private String sourceId;
    private String sceneId;
    private String resourceId;
    private String type;
    private String name = "";
    private String display;
    private boolean isVisible = true;

    /**
     * Ids are read as text whatever their JSON type, so a numeric id compares like a string one.
     * A missing key leaves the field null, a missing visible flag leaves the node visible.
     */
    public static StreamlabsObsNode fromJson(JSONObject json) {
        StreamlabsObsNode result = new StreamlabsObsNode();
        if (json.has("id") && !json.isNull("id")) {
            result.setId(json.get("id").toString());
        }

        if (json.has("sceneItemId") && !json.isNull("sceneItemId")) {
            result.setSceneItemId(json.get("sceneItemId").toString());
        }

        if (json.has("sourceId") && !json.isNull("sourceId")) {
            result.setSourceId(json.get("sourceId").toString());
        }

        if (json.has("sceneId") && !json.isNull("sceneId")) {
            result.setSceneId(json.get("sceneId").toString());
        }

        if (json.has("resourceId") && !json.isNull("resourceId")) {
            result.setResourceId(json.getString("resourceId"));
        }

        if (json.has("_type") && !json.isNull("_type")) {
            result.setType(json.getString("_type"));
        }

        if (json.has("name") && !json.isNull("name")) {
            result.setName(json.getString("name"));
        }

        if (json.has("display") && !json.isNull("display")) {
            result.setDisplay(json.getString("display"));
        }

        if (json.has("visible")) {
            result.setVisible(json.optBoolean("visible", true));
        }

        return result;
    }

    /**
     * With org.json, a null field leaves its key out.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("sceneItemId", this.sceneItemId);
        jsonObject.put("sourceId", this.sourceId);
        jsonObject.put("sceneId", this.sceneId);
        jsonObject.put("resourceId", this.resourceId);
        jsonObject.put("_type", this.type);
        jsonObject.put("name", this.name);
        jsonObject.put("display", this.display);
        jsonObject.put("visible", this.isVisible);

        return jsonObject;
    }

    /**
     * Nodes of the vertical display carry a " (Vertical)" suffix, the counterpart of
     * StreamlabsObsScene.getNodeByName, so both displays can be told apart in a list.
     */
    @Override
    public String toString() {
        if (display != null && display.equalsIgnoreCase("vertical")) {
            return this.name + " (Vertical)";
        }
        return this.name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSceneItemId() {
        return sceneItemId;
    }

    public void setSceneItemId(String sceneItemId) {
        this.sceneItemId = sceneItemId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
