/*
 * Models one user value: an id, a display name, a default text, a CSS color, a numeric type code
 * and a persistence flag. It round-trips through JSON with getJson and fromJsonString, sorts by
 * display name ignoring case, and counts two values as equal when their ids match ignoring case.
 * makeIdAndNameUnique asks ValueManager for a free id so that a value can become a copy.
 */
package app.section.values.model;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.sdk.Plugin;
import app.section.values.ValueManager;

import org.json.JSONObject;

public class Value implements Comparable<Value> {

    public static final int TYPE_FREEFORM = -1;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_CHOICE = 2;
    public static final int TYPE_TIME = 3;
    public static final int TYPE_DATE = 4;
    public static final int TYPE_COLOR = 5;

    /**
     * These are the JSON keys. The color, type and persistent keys are optional when reading, so
     * objects without them keep the field defaults.
     */
    private static final String KEY_ID = "STATE_ID";
    private static final String KEY_PRETTY = "STATE_PRETTY_NAME";
    private static final String KEY_DEFAULT = "STATE_DEFAULT_VALUE";
    private static final String KEY_COLOR = "STATE_COLOR";

    private static final String KEY_TYPE = "kT";
    private static final String KEY_PERSISTENT = "kiP";

    private String id;
    private String prettyName;
    private String defaultValue;
    private String color = "#4682d4";

    /**
     * The default of -1 equals TYPE_FREEFORM.
     */
    private int type = -1;
    private boolean isPersistant = false;

    public Value(String id, String prettyName, String defaultValue) {
        this.id = id;
        this.prettyName = prettyName;
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Value) {
            // Ids are compared ignoring case, so "Vol" equals "vol". The other value's id must not
            // be null, or this call throws.
            return ((Value) obj).getId().equalsIgnoreCase(id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        json.put(KEY_ID, id);
        json.put(KEY_PRETTY, prettyName);
        json.put(KEY_DEFAULT, defaultValue);
        json.put(KEY_COLOR, color);

        json.put(KEY_TYPE, type);
        // Persistence is stored as 1 or 0 rather than as a boolean.
        json.put(KEY_PERSISTENT, isPersistant ? 1 : 0);

        return json;
    }

    public static Value fromJsonString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        // Id, pretty name and default are required, because getString throws when any of them is
        // missing.
        Value state = new Value(json.getString(KEY_ID), json.getString(KEY_PRETTY), json.getString(KEY_DEFAULT));
        if (json.has(KEY_COLOR)) {
            state.setColor(json.getString(KEY_COLOR));
        }

        if (json.has(KEY_TYPE)) {
            state.setType(json.getInt(KEY_TYPE));
        }
        if (json.has(KEY_PERSISTENT)) {
            int persistant = json.getInt(KEY_PERSISTENT);
            // Any number other than 1 reads as not persistent.
            state.setPersistant((persistant == 1));
        }
        return state;
    }

    @Override
    public String toString() {
        return prettyName;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public String getCode() {
        // The code is the id wrapped between Plugin.CODE_PREFIX and a closing brace.
        return Plugin.CODE_PREFIX + id + "}";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPersistant() {
        return isPersistant;
    }

    public void setPersistant(boolean isPersistant) {
        this.isPersistant = isPersistant;
    }

    @Override
    public int compareTo(Value o) {
        return prettyName.compareToIgnoreCase(o.getPrettyName());
    }

    public IntStringPair getTypeComboBoxItem() {
        // Only text, number and time get their own entry; every other code, including choice, date
        // and color, maps to the freeform item.
        switch (type) {
            case TYPE_TEXT: {
                return new IntStringPair(TYPE_TEXT, Messages.getString("Global.text"));
            }
            case TYPE_NUMBER: {
                return new IntStringPair(TYPE_NUMBER, Messages.getString("Global.number"));
            }
            case TYPE_TIME: {
                return new IntStringPair(TYPE_TIME, Messages.getString("Global.time"));
            }
            default: {
                return new IntStringPair(TYPE_FREEFORM, Messages.getString("Global.freeform"));

            }
        }
    }

    /**
     * Tries id + "_copy" first and then adds a counter. For example, if "vol_copy" is taken, it
     * tries "vol_copy_1" with the name "Volume - copy 1", then "_2", and so on until ValueManager
     * reports the id as free. Only the id is checked; the name follows the same counter.
     */
    public void makeIdAndNameUnique() {
        String newId = id + "_copy";
        String newName = prettyName + " - copy";

        boolean isUnique = !ValueManager.get().doesIdExist(newId);
        int counter = 1;
        while (!isUnique) {
            String nId = newId + "_" + counter;
            String nName = newName + " " + counter;
            isUnique = !ValueManager.get().doesIdExist(nId);
            if (isUnique) {
                newId = nId;
                newName = nName;
            }
            counter++;
        }

        setPrettyName(newName);
        setId(newId);
    }


}
