/*
 * One sub-category of a plug-in category, read from an entry of its subCategories array: an id
 * that actions and events point to with subCategoryId, a display name and an optional icon path.
 * As for the category icon, %TP_PLUGIN_FOLDER% in the path is replaced by the plug-ins folder.
 */
package app.sdk;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;

import org.json.JSONObject;

public class PluginSubCategoryInfo {

    private String id = "";
    private String name = "";
    private String iconPath = "";

    public static PluginSubCategoryInfo fromJson(JSONObject json) {
        PluginSubCategoryInfo info = new PluginSubCategoryInfo();
        if (json.has("id")) {
            info.id = json.optString("id", "");
        } else {
            Logger.get().logError("Plugin System", "Missing Data: Sub category needs an id, \"id\":\"idtext\" ");
        }
        if (json.has("name")) {
            info.name = json.optString("name", "");
        } else {
            Logger.get().logError("Plugin System", "Missing Data: Sub category needs a name, \"name\":\"subcategoryname\" ");
        }
        if (json.has("imagepath") && !json.isNull("imagepath")) {
            info.iconPath = json.optString("imagepath", "").replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
        }
        return info;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }
}
