/*
 * Builds one category of a plugin from its JSON description. It reads, in order, the
 * sub-categories, name, id and icon path, then actions, events and connectors, and finally states.
 * Parsing has effects beyond the returned object: each valid state is registered with
 * StateAwarenessManager, added as a dynamic text variable through Sdk, and recorded on the plugin,
 * so parse should run only once per category. Afterwards, the getters and lookup methods read the
 * resulting lists and match sub-categories and local states by id, ignoring case.
 */
package app.sdk;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicText;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.Json;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCategory {
    private String name = "Plugin Category";
    private String id = "";
    private String iconPath = "";
    /**
     * The getters below hand out these lists directly, not copies.
     */
    private ArrayList<PluginAction> actions = new ArrayList<>();
    private ArrayList<PluginEvent> events = new ArrayList<>();
    private ArrayList<PluginAction> connectors = new ArrayList<>();
    private ArrayList<DynamicText> dynamicTexts = new ArrayList<>();
    /**
     * Holds 100 only until parse overwrites it with the caller's value.
     */
    private int internalCategoryId = 100;
    private String pluginId;
    private ArrayList<PluginSubCategoryInfo> subCategories = new ArrayList<>();

    /**
     * colorLight and colorDark are passed only to action and connector parsing. A missing name or
     * id is logged but is not fatal, leaving the defaults "Plugin Category" and an empty id. The
     * method returns null only when the JSON has neither actions, events nor connectors.
     */
    public static PluginCategory parse(JSONObject json, int internalCategoryId, String pluginId, String pluginName, Color colorLight, Color colorDark, Plugin resultPlugin) {
        PluginCategory resultCategory = new PluginCategory();
        resultCategory.setInternalCategoryId(internalCategoryId);
        resultCategory.setPluginId(pluginId);
        // Sub-categories are read before any actions, and each name is passed to
        // resultPlugin.getCategoryIdInt as it is added.
        if (json.has("subCategories")) {
            JSONArray subCatArray = json.getJSONArray("subCategories");
            for (int i = 0; i < subCatArray.length(); i++) {
                JSONObject subCatJson = subCatArray.getJSONObject(i);
                PluginSubCategoryInfo subCat = PluginSubCategoryInfo.fromJson(subCatJson);
                resultCategory.addSubCategory(subCat);
                resultPlugin.getCategoryIdInt(subCat.getName());
            }
        }
        if (json.has("name")) {
            String name = json.getString("name");
            resultCategory.setName(name);
        } else {
            Logger.get().logError("Plugin System", "Missing Data: Category needs a name, \"name\":\"pluginname\" ");
        }
        if (json.has("id")) {
            String id = json.getString("id");
            resultCategory.setId(id);
        } else {
            Logger.get().logError("Plugin System", "Missing Data: Category needs a id, \"id\":\"idtext\" ");
        }
        // A JSON null and a missing key both leave iconPath empty. Otherwise the placeholder
        // %TP_PLUGIN_FOLDER% is replaced by the plugins directory plus a separator, so
        // "%TP_PLUGIN_FOLDER%x/icon.png" becomes the plugins directory, a separator, then
        // "x/icon.png".
        if (json.has("imagepath")) {
            if (json.isNull("imagepath")) {
                Logger.get().log("Plugin System", "Missing Data: Category has no icon path, default is used");
            } else {
                String iconPath = json.getString("imagepath");
                resultCategory.setIconPath(iconPath.replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator));
            }
        } else {
            Logger.get().log("Plugin System", "Missing Data: Category has no icon path, default is used");
        }
        if (json.has("actions")) {
            JSONArray actionsArray = json.getJSONArray("actions");
            for (int i = 0; i < actionsArray.length(); i++) {
                Json action = Json.fromJsonObject(actionsArray.getJSONObject(i));
                // The final false marks these as ordinary actions, while connectors below pass
                // true. A null result is dropped by addAction.
                PluginAction pluginAction = PluginAction.parse(action, resultPlugin, resultCategory, colorLight, colorDark, false);
                resultCategory.addAction(pluginAction);
            }
        } else {
            Logger.get().log("Plugin System", "No actions found for the plugin.");
        }
        if (json.has("events")) {
            JSONArray eventsArray = json.getJSONArray("events");
            for (int i = 0; i < eventsArray.length(); i++) {
                JSONObject event = eventsArray.getJSONObject(i);
                PluginEvent pluginEvent = PluginEvent.parse(event, resultPlugin, resultCategory);
                resultCategory.addEvent(pluginEvent);
            }
        } else {
            Logger.get().log("Plugin System", "No Events found for the plugin.");
        }
        if (json.has("connectors")) {
            JSONArray connectorsArray = json.getJSONArray("connectors");
            for (int i = 0; i < connectorsArray.length(); i++) {
                Json connector = Json.fromJsonObject(connectorsArray.getJSONObject(i));
                // Connectors are parsed like actions and then forced into connector mode: inline,
                // with no hold behaviour and not static. These settings are applied after parse
                // and override whatever it set.
                PluginAction pluginConnector = PluginAction.parse(connector, resultPlugin, resultCategory, colorLight, colorDark, true);
                if (pluginConnector == null) {
                    continue;
                }
                pluginConnector.setIsConnector();
                pluginConnector.setTryInline(true);
                pluginConnector.setHoldFunctionality(false);
                pluginConnector.setStaticAction(false);
                resultCategory.addConnector(pluginConnector);
            }
        } else {
            Logger.get().log("Plugin System", "No connectors found for the plugin.");
        }
        // This test runs after actions, events and connectors have already been parsed.
        if (!json.has("actions") && !json.has("events") && !json.has("connectors")) {
            Logger.get().log("Plugin System", "No Actions & Events found for the plugin.");
            return null;
        }
        if (json.has("states")) {
            JSONArray statesArray = json.getJSONArray("states");
            for (int i = 0; i < statesArray.length(); i++) {
                JSONObject state = statesArray.getJSONObject(i);
                // Each state needs an id and a type. The default falls back to empty text and the
                // description falls back to the id, so {"id":"vol","type":"text"} becomes a text
                // state described as vol with an empty default.
                String stateId = "";
                String stateType = "";
                String stateDefault = "";
                String stateDesc = "";
                if (state.has("id")) {
                    stateId = state.getString("id");
                    if (state.has("type")) {
                        stateType = state.getString("type");
                        if (state.has("default")) {
                            stateDefault = state.getString("default");
                        } else {
                            Logger.get().log("Plugin System", "Missing Data: State has no default, empty text will be default");
                        }
                        if (state.has("desc")) {
                            stateDesc = state.getString("desc");
                        } else {
                            Logger.get().log("Plugin System", "Missing Data: State has no description, the id will be used for the description.");
                            stateDesc = stateId;
                        }
                        // optString gives an empty group when parentGroup is absent.
                        String parentGroupName = state.optString("parentGroup");
                        StateInfo stateInfo = new StateInfo();
                        stateInfo.id = stateId;
                        stateInfo.prettyName = stateDesc;
                        stateInfo.group = parentGroupName;
                        stateInfo.pluginName = pluginName;
                        String stateTypeName = stateType;
                        // states of an unknown type are dropped
                        switch (stateType.hashCode()) {
                            // choice maps to type 0 with an options list, and text maps to type 1.
                            // Each case confirms the full string with equals before accepting it.
                            case -1361224287:
                                if (stateTypeName.equals("choice")) {
                                    stateInfo.type = 0;
                                    ArrayList<String> choices = new ArrayList<>();
                                    // A choice state without valueChoices is still kept, with an
                                    // empty options list, after an error is logged.
                                    if (state.has("valueChoices")) {
                                        JSONArray array = state.getJSONArray("valueChoices");
                                        for (int j = 0; j < array.length(); j++) {
                                            choices.add(array.getString(j));
                                        }
                                    } else {
                                        Logger.get().logError("Plugin System", "Invalid state: State is of type choice but has not choice options.");
                                    }
                                    stateInfo.options = choices;
                                    break;
                                } else {
                                    Logger.get().logError("Plugin System", "Invalid Data: State has type but type does not exist. Only use 'text' or 'choice' as a type, state is dropped!");
                                    // continue skips registration and moves on to the next state
                                    // in the array.
                                    continue;
                                }
                            case 3556653:
                                if (stateTypeName.equals("text")) {
                                    stateInfo.type = 1;
                                    break;
                                } else {
                                    Logger.get().logError("Plugin System", "Invalid Data: State has type but type does not exist. Only use 'text' or 'choice' as a type, state is dropped!");
                                    continue;
                                }
                            default:
                                Logger.get().logError("Plugin System", "Invalid Data: State has type but type does not exist. Only use 'text' or 'choice' as a type, state is dropped!");
                                continue;
                        }
                        // The state manager gets the state and its default first. Next a dynamic
                        // text is built whose template ${value:id} refers to the state, so id vol
                        // gives ${value:vol}. That text is then added to Sdk under pluginId, to
                        // the plugin's state id references, and to this category.
                        StateAwarenessManager.getInstance().registerState(stateInfo, stateDefault);
                        DynamicText dynamicText = new DynamicText(stateId, stateDesc, "${value:" + stateId + "}");
                        dynamicText.setParentGroup(stateInfo.group);
                        // Only choice states pass their options on to the dynamic text.
                        if (stateInfo.getType() == 0) {
                            dynamicText.setChoices(stateInfo.options);
                        }
                        Sdk.get().addVariable(dynamicText, pluginId, false);
                        resultPlugin.addStateIdReference(dynamicText.getId());
                        resultCategory.addDynamicText(dynamicText);
                    } else {
                        Logger.get().logError("Plugin System", "Missing Data: State has no type, state is dropped!");
                    }
                } else {
                    Logger.get().logError("Plugin System", "Missing Data: State has no id, state is dropped!");
                }
            }
            // The lists are reloaded once after the whole array rather than once per state, and
            // only when the JSON has a states key.
            StateAwarenessManager.getInstance().reloadStatesLists();
        }
        Logger.get().log("Plugin System", "Added Category: " + resultCategory.getName());
        return resultCategory;
    }

    private void addSubCategory(PluginSubCategoryInfo subCat) {
        this.subCategories.add(subCat);
    }

    private void addConnector(PluginAction pluginConnector) {
        // A null connector is skipped without logging. addEvent and addAction apply the same
        // guard, while sub-categories and dynamic texts are added unchecked.
        if (this.connectors != null && pluginConnector != null) {
            this.connectors.add(pluginConnector);
        }
    }

    private void addDynamicText(DynamicText dynamicText) {
        this.dynamicTexts.add(dynamicText);
    }

    private void addEvent(PluginEvent pluginEvent) {
        if (this.events != null && pluginEvent != null) {
            this.events.add(pluginEvent);
        }
    }

    private void addAction(PluginAction pluginAction) {
        if (this.actions != null && pluginAction != null) {
            this.actions.add(pluginAction);
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPluginId() {
        return this.pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getIconPath() {
        return this.iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getInternalCategoryId() {
        return this.internalCategoryId;
    }

    public void setInternalCategoryId(int internalCategoryId) {
        this.internalCategoryId = internalCategoryId;
    }

    public ArrayList<PluginAction> getActions() {
        return this.actions;
    }

    public ArrayList<PluginEvent> getEvents() {
        return this.events;
    }

    public ArrayList<PluginAction> getConnectors() {
        return this.connectors;
    }

    public void setActions(ArrayList<PluginAction> actions) {
        this.actions = actions;
    }

    public ArrayList<DynamicText> getDynamicTexts() {
        return this.dynamicTexts;
    }

    public void setDynamicTexts(ArrayList<DynamicText> dynamicTexts) {
        this.dynamicTexts = dynamicTexts;
    }

    /**
     * Each action is cast to BaseAction, so every entry must be one. Returns true on the first
     * action that is ready for hold.
     */
    public boolean hasHoldActions() {
        Iterator it = getActions().iterator();
        while (it.hasNext()) {
            BaseAction action = (BaseAction) it.next();
            if (action.isOnHoldReady()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasConnectors() {
        if (this.connectors.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Always false, whatever connectors the category holds.
     */
    public boolean hasDialConnectors() {
        return false;
    }

    public ArrayList<PluginSubCategoryInfo> getSubCategories() {
        return this.subCategories;
    }

    /**
     * Returns the name of the first sub-category whose id equals val, ignoring case. With no match
     * it returns the placeholder "-", while getSubCategoryById returns null instead.
     */
    public String getSubCategoryNameById(String val) {
        Iterator it = this.subCategories.iterator();
        while (it.hasNext()) {
            PluginSubCategoryInfo info = (PluginSubCategoryInfo) it.next();
            if (info.getId().equalsIgnoreCase(val)) {
                return info.getName();
            }
        }
        return "-";
    }

    public PluginSubCategoryInfo getSubCategoryById(String val) {
        Iterator it = this.subCategories.iterator();
        while (it.hasNext()) {
            PluginSubCategoryInfo info = (PluginSubCategoryInfo) it.next();
            if (info.getId().equalsIgnoreCase(val)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Searches the events in list order and returns the first local-state object whose id equals
     * text, ignoring case, or null if none does. Events without local states are skipped.
     */
    public JSONObject getLocalStatesStructFor(String text) {
        Iterator it = this.events.iterator();
        while (it.hasNext()) {
            PluginEvent event = (PluginEvent) it.next();
            if (event.getLocalStates() != null) {
                JSONArray localStates = event.getLocalStates();
                for (int i = 0; i < localStates.length(); i++) {
                    JSONObject obj = localStates.getJSONObject(i);
                    if (obj.optString("id", "").equalsIgnoreCase(text)) {
                        return obj;
                    }
                }
            }
        }
        return null;
    }
}
