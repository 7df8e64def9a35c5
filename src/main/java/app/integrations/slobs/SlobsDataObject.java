/*
 * Holds the id, name, full resource id and scene item id of a Streamlabs Desktop scene or scene
 * item, and converts them to and from a flat JSON string through the key constants.
 */
package app.integrations.slobs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container to store Streamlabs Desktop scenes and sources.
 */
public class SlobsDataObject {
    /**
     * Keys used by both toJsonString and fromJsonString; renaming one stops strings written with
     * the old key from being read back.
     */
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String FULL_RESOURCE_ID = "FULL_RESOURCE_ID";
    public static final String ITEM_ID = "ITEM_ID";

    private String id;
    private String name;
    private String fullResourceId;
    private String itemId;

    /**
     * The argument is ignored, and every field starts as an empty string.
     */
    public SlobsDataObject(String empty) {
        id = "";
        name = "";
        fullResourceId = "";
        itemId = "";
    }

    public SlobsDataObject(String id, String name, String fullResourceId) {
        this.id = id;
        this.name = name;
        this.fullResourceId = fullResourceId;
        // itemId always starts empty here; only setItemId fills it.
        this.itemId = "";
    }

    /**
     * Writes all four fields, including empty ones; a null field is left out because org.json
     * removes a key when it is given a null value.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ID, id);
        jsonObject.put(NAME, name);
        jsonObject.put(FULL_RESOURCE_ID, fullResourceId);
        jsonObject.put(ITEM_ID, itemId);
        return jsonObject.toString();
    }

    /**
     * Only keys that are present are applied, so absent keys keep their current values. Text that
     * is not valid JSON throws JSONException, which is swallowed here and leaves the object
     * unchanged.
     */
    public void fromJsonString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(ID)) {
                id = jsonObject.getString(ID);
            }
            if (jsonObject.has(NAME)) {
                name = jsonObject.getString(NAME);
            }
            if (jsonObject.has(FULL_RESOURCE_ID)) {
                fullResourceId = jsonObject.getString(FULL_RESOURCE_ID);
            }
            if (jsonObject.has(ITEM_ID)) {
                itemId = jsonObject.getString(ITEM_ID);
            }
        } catch (JSONException ex) {
        }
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
        this.name = name;
    }

    public String getFullResourceId() {
        return fullResourceId;
    }

    public void setFullResourceId(String fullResourceId) {
        this.fullResourceId = fullResourceId;
    }

    public void setItemId(String newItemId) {
        itemId = newItemId;
    }

    public String getItemId() {
        return itemId;
    }
}
