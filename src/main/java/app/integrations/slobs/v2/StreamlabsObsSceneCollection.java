/*
 * Holds one Streamlabs Desktop scene collection as the collections result lists it: its id, which
 * a load request names, and its name, which the state and the pickers show. fromJson copies only
 * the keys present, and toJson writes it back out so actions and events can keep it.
 */
package app.integrations.slobs.v2;

import org.json.JSONObject;

public class StreamlabsObsSceneCollection {

    private String id;
    private String name = "";

    public static StreamlabsObsSceneCollection fromJson(JSONObject json) {
        StreamlabsObsSceneCollection result = new StreamlabsObsSceneCollection();
        if (json.has("id") && !json.isNull("id")) {
            result.setId(json.get("id").toString());
        }

        if (json.has("name") && !json.isNull("name")) {
            result.setName(json.getString("name"));
        }

        return result;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("name", this.name);

        return jsonObject;
    }

    /**
     * Combo boxes without a cell factory show the name.
     */
    @Override
    public String toString() {
        return this.name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }
}
