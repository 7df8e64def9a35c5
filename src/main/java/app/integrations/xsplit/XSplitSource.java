/*
 * Holds an XSplit source name and id, built from JSON or from a raw "name(tp4)id" string, and
 * written back to that raw form.
 */
package app.integrations.xsplit;

import org.json.JSONObject;

/** XSplit source, identified by name and id. */

public class XSplitSource {

    // Raw form: name(tp4)id
    public static final String SEPARATOR_REGEX = "\\(tp4\\)";
    public static final String SEPARATOR_STRING = "(tp4)";

    private String name;
    private String id;

    public XSplitSource(String id, String name){
        this.id = id;
        this.name = name;
    }

    /**
     * Parts that are not found keep the defaults: "" gives name "source" and id "-1"; "cam(tp4)7"
     * gives "cam" and "7"; "cam" alone keeps id "-1"; tokens after the second are dropped.
     */
    public XSplitSource(String rawSource){
        name = "source";
        id = "-1";

        if(!rawSource.isEmpty()){
            String[] rawSceneTokens = rawSource.split(SEPARATOR_REGEX);
            if(rawSceneTokens.length > 0){
                // SOURCE NAME
                name = rawSceneTokens[0];
                // SOURCE ID
                if(rawSceneTokens.length > 1){
                    id = rawSceneTokens[1];
                }
            }
        }
    }

    public static XSplitSource fromJson(JSONObject json){
        // Missing keys fall back to id "-1" and name "Unknown Sources".
        return new XSplitSource(json.optString("id", "-1"), json.optString("name", "Unknown Sources"));
    }

    @Override
    public String toString(){
        return name;
    }

    public String toRawString(){
        // Reverses the raw constructor only while the name itself contains no "(tp4)".
        return name + SEPARATOR_STRING + id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
