/*
 * Holds one Streamlabs Desktop scene. fromJson builds it from a JSON result, migrate builds it
 * from a string with upper-case keys, and toJson writes it back out. fromJson also builds the
 * scene's nodes, which getNodeByName searches by name and, where asked, by display orientation.
 */
package app.integrations.slobs.v2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamlabsObsScene {

    private String id;
    private String resourceId;
    private String type;
    private String name;
    /**
     * Starts empty, so a scene with no nodes key has an empty node list rather than null.
     */
    private ArrayList<StreamlabsObsNode> nodes = new ArrayList<>();

    /**
     * Only keys present in the JSON are copied, and missing ones leave the field null. getString
     * throws on a key that is present but whose value is not a string.
     */
    public static StreamlabsObsScene fromJson(JSONObject json) {
        StreamlabsObsScene result = new StreamlabsObsScene();
        if (json.has("resourceId")) {
            result.setResourceId(json.getString("resourceId"));
        }

        if (json.has("_type")) {
            result.setType(json.getString("_type"));
        }

        if (json.has("name")) {
            result.setName(json.getString("name"));
        }

        if (json.has("id")) {
            result.setId(json.getString("id"));
        }

        if (json.has("nodes")) {
            JSONArray nodesArray = json.getJSONArray("nodes");
            for (int i = 0; i < nodesArray.length(); i++) {
                StreamlabsObsNode node = StreamlabsObsNode.fromJson(nodesArray.getJSONObject(i));
                result.addNode(node);
            }
        }

        return result;
    }

    /**
     * Nodes are not written, so a scene read back with fromJson has none. With org.json, putting a
     * null field leaves that key out entirely.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("resourceId", this.resourceId);
        jsonObject.put("_type", this.type);
        jsonObject.put("name", this.name);
        jsonObject.put("id", this.id);

        return jsonObject;
    }

    @Override
    public String toString() {
        return this.name;
    }

    private void addNode(StreamlabsObsNode node) {
        nodes.add(node);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
        this.name = name;
    }

    public ArrayList<StreamlabsObsNode> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<StreamlabsObsNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Reads a stored scene whose keys are FULL_RESOURCE_ID, NAME and ID, leaving type and nodes
     * unset. The string must be valid JSON, or the JSONObject constructor throws.
     */
    public static StreamlabsObsScene migrate(String val) {
        JSONObject migrationObject = new JSONObject(val);
        StreamlabsObsScene result = new StreamlabsObsScene();
        if (migrationObject.has("FULL_RESOURCE_ID")) {
            result.setResourceId(migrationObject.getString("FULL_RESOURCE_ID"));
        }

        if (migrationObject.has("NAME")) {
            result.setName(migrationObject.getString("NAME"));
        }

        if (migrationObject.has("ID")) {
            result.setId(migrationObject.getString("ID"));
        }
        return result;
    }

    /**
     * Matches names case-insensitively and returns the first match in list order, or null if none
     * matches. A key ending in " (Horizontal)" or " (Vertical)" has that suffix removed, and the
     * node's display must also match. For example, "Camera (Vertical)" finds a node named "camera"
     * with display "vertical", but not one with display "horizontal" or with no display. All other
     * keys match on name alone.
     */
    public StreamlabsObsNode getNodeByName(String key) {
        for (StreamlabsObsNode n : this.nodes) {
            if (key.endsWith(" (Horizontal)")) {
                if (n.getName().equalsIgnoreCase(key.replace(" (Horizontal)", "")) && n.getDisplay() != null && n.getDisplay().equalsIgnoreCase("horizontal")) {
                    return n;
                }
            } else if (key.endsWith(" (Vertical)")) {
                if (n.getName().equalsIgnoreCase(key.replace(" (Vertical)", "")) && n.getDisplay() != null && n.getDisplay().equalsIgnoreCase("vertical")) {
                    return n;
                }
            } else {
                if (n.getName().equalsIgnoreCase(key)) {
                    return n;
                }
            }
        }

        return null;
    }
}
