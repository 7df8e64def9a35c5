/*
 * Builds a JSON object holding a type, the app version code and a nested data object.
 */
package app.core.connection.multiv2;

import app.core.MainJavaFXApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterDeviceMessage {

    private JSONObject main;
    private JSONObject data;

    public InterDeviceMessage(String type)
    {
        main = new JSONObject();
        data = new JSONObject();

        main.put("type", type);
        main.put("version", MainJavaFXApp.app_version_code);
    }

    /**
     * The data object is attached only at this point, so setData calls made earlier are included.
     * The result is the JSON text of main as it stands.
     */
    public String toEncryptedMessage() {
        main.put("data", data);
        return main.toString();
    }

    /**
     * The array is stored as its string form under "msg" with type "array", so the receiver has to
     * parse it a second time. A later call overwrites both keys.
     */
    public void setData(JSONArray array) {
        data.put("type", "array");
        data.put("msg", array.toString());
    }
}
