/*
 * Defines a rule for an event supplied by a plug-in. The rule is built from the plug-in's JSON
 * description, saved and restored through a compact JSON form, and drawn as a row of editable
 * tags. The event system also asks it whether an incoming message matches. parse checks the
 * description and fills in the fixed definition: ids, format, value type, watched state id,
 * choices and comparator family. The user's own settings are kept in userValue and
 * compareOptionSelected. The layout controls write these settings and evaluate reads them.
 * Matching uses shared static comparator lists, whose integer keys are the codes that evaluate
 * switches on, and both trigger kinds pass an upgrade check before any comparison.
 */
package app.sdk;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.sdk.localmessages.PluginEventTriggerMsg;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold two kinds of data: the definition that comes from the plug-in, and the choices made
 * for each instance. Only the fields that toJson writes survive saving and restoring.
 */
public class PluginEvent extends BaseAction {

    /**
     * Option lists for the layout's operator dropdown, one list per compareOptions family. The key
     * of each pair is the code that is stored in compareOptionSelected and tested in evaluate.
     */
    private static ArrayList<IntStringPair> comparatorsText = new ArrayList<>();
    private static ArrayList<IntStringPair> comparatorsChoice = new ArrayList<>();
    private static ArrayList<IntStringPair> comparatorsNumbers = new ArrayList<>();
	private final static long serialVersionUID = 1978468564323434L;
    /**
     * Written by toJson under the literal key "KEY_TYPE".
     */
    public static final String TYPE = "PLUGIN_EVENT";
    /**
     * Values for the type field, picked by parse from the strings "execute" and "communicate".
     * toJson does not write type, so a restored instance keeps 0.
     */
    public static final int TYPE_EXECUTE = 1;
    public static final int TYPE_COMMUNICATE = 2;

    static {
        // The key ranges are kept apart (0-1 choice, 10-21 text, 100-103 number), so one stored
        // int names the operator without knowing which list it came from. Labels come from
        // Messages, so the same label text appears in several lists while the keys differ.
        comparatorsChoice.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
        comparatorsChoice.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
        comparatorsText.add(new IntStringPair(10, Messages.getString("Compare.is_equal")));
        comparatorsText.add(new IntStringPair(11, Messages.getString("Compare.is_not_equal")));
        comparatorsText.add(new IntStringPair(12, Messages.getString("Compare.contains")));
        comparatorsText.add(new IntStringPair(13, Messages.getString("Compare.does_not_contain")));
        comparatorsText.add(new IntStringPair(14, Messages.getString("Compare.begins_with")));
        comparatorsText.add(new IntStringPair(15, Messages.getString("Compare.ends_with")));
        comparatorsText.add(new IntStringPair(16, Messages.getString("Compare.size_is")));
        comparatorsText.add(new IntStringPair(17, Messages.getString("Compare.size_is_not")));
        comparatorsText.add(new IntStringPair(18, Messages.getString("Compare.size_greater_than")));
        comparatorsText.add(new IntStringPair(19, Messages.getString("Compare.size_less_than")));
        comparatorsText.add(new IntStringPair(20, Messages.getString("Compare.is_equal_case_sensitive")));
        comparatorsText.add(new IntStringPair(21, Messages.getString("Compare.is_not_equal_case_sensitive")));
        comparatorsNumbers.add(new IntStringPair(100, Messages.getString("Compare.is_equal")));
        comparatorsNumbers.add(new IntStringPair(101, Messages.getString("Compare.is_not_equal")));
        comparatorsNumbers.add(new IntStringPair(102, Messages.getString("Compare.is_greater_than")));
        comparatorsNumbers.add(new IntStringPair(103, Messages.getString("Compare.is_less_than")));
    }

    /**
     * Short keys of the saved JSON form. Renaming one stops earlier saved events from restoring
     * that field, because fromJsonString skips missing keys without any message.
     */
    private static final String KEY_ID = "kID";
    private static final String KEY_PLUGIN_ID = "kPID";
    private static final String KEY_NAME = "kName";
    private static final String KEY_FORMAT = "kFormat";
    private static final String KEY_VALUE_TYPE = "kVT";
    private static final String KEY_EXPECTED_VALUE = "kEV";
    private static final String KEY_VALUE_STATE_ID = "kVSI";
    private static final String KEY_CHOICES = "kChoices";
    private static final String KEY_USER_VALUE = "kVal";
    private static final String KEY_PARENT_ICON_PATH = "kpip";
    private static final String KEY_LS = "kLS";
    private static final String KEY_CO = "kCO";
    private static final String KEY_CSO = "kCSO";

    private String id;
    private String pluginId;
    private String name;
    private String format;
    private String valueType;
    private String expectedValue;
    private int type;
    private String valueStateId;
    /**
     * Fallback choice list from the plug-in. getChoices prefers a live list for valueStateId when
     * one exists.
     */
    private ArrayList<String> choices = new ArrayList();
    /**
     * Name of the comparator family. "none" makes evaluate use plain equality that ignores case
     * and skip compareOptionSelected, and makes the layout replace $compare with fixed text.
     */
    private String compareOptions = "none";
    /**
     * Operator code picked from one of the static lists. -1 matches no key, so evaluate falls to
     * its default branch, which is equality that ignores case.
     */
    private int compareOptionSelected = -1;
    /**
     * The value the user compares against. At evaluation time it passes through
     * StateStore.formatWithStateReplacement together with the local states.
     */
    private String userValue;
    /**
     * Controls built by the most recent getActionLayout call. Each call replaces them.
     */
    private ComboBox<String> valueCombobox;
    private TextFieldWithVisualTagsSingleRow valueTextField;
    private JSONArray localstates = new JSONArray();
    /**
     * Stays -1 until parse finds a subcategory. It is not part of the saved form.
     */
    private int parentCategory = -1;
    private String parentCategoryIcon = "";

    public PluginEvent() {

    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_ID, this.id);
        jsonObject.put(KEY_PLUGIN_ID, this.pluginId);
        jsonObject.put(KEY_NAME, this.name);
        jsonObject.put(KEY_FORMAT, this.format);
        jsonObject.put(KEY_VALUE_TYPE, this.valueType);
        jsonObject.put(KEY_EXPECTED_VALUE, this.expectedValue);
        jsonObject.put(KEY_VALUE_STATE_ID, this.valueStateId);
        jsonObject.put(KEY_CHOICES, this.choices);
        jsonObject.put(KEY_USER_VALUE, this.userValue);
        jsonObject.put(KEY_PARENT_ICON_PATH, this.parentCategoryIcon);
        jsonObject.put(KEY_LS, this.localstates);
        jsonObject.put(KEY_CO, this.compareOptions);
        jsonObject.put(KEY_CSO, this.compareOptionSelected);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        // Every key is optional. A partial object therefore only overwrites the fields it carries
        // and leaves the others at their current values. A key whose value is not a string makes
        // the getter throw JSONException to the caller.
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(KEY_ID)) {
            this.id = jsonObject.getString(KEY_ID);
        }
        if (jsonObject.has(KEY_PLUGIN_ID)) {
            this.pluginId = jsonObject.getString(KEY_PLUGIN_ID);
        }
        if (jsonObject.has(KEY_NAME)) {
            this.name = jsonObject.getString(KEY_NAME);
        }
        if (jsonObject.has(KEY_FORMAT)) {
            this.format = jsonObject.getString(KEY_FORMAT);
        }
        if (jsonObject.has(KEY_VALUE_TYPE)) {
            this.valueType = jsonObject.getString(KEY_VALUE_TYPE);
        }
        if (jsonObject.has(KEY_USER_VALUE)) {
            this.userValue = jsonObject.getString(KEY_USER_VALUE);
        }
        if (jsonObject.has(KEY_CHOICES)) {
            JSONArray array = jsonObject.getJSONArray(KEY_CHOICES);
            // Clearing first stops a restore from appending to choices already held, for example
            // ones added by parse.
            this.choices.clear();
            for (int i = 0; i < array.length(); i++) {
                this.choices.add(array.getString(i));
            }
        }
        if (jsonObject.has(KEY_EXPECTED_VALUE)) {
            this.expectedValue = jsonObject.getString(KEY_EXPECTED_VALUE);
        }
        if (jsonObject.has(KEY_VALUE_STATE_ID)) {
            this.valueStateId = jsonObject.getString(KEY_VALUE_STATE_ID);
        }
        if (jsonObject.has(KEY_PARENT_ICON_PATH)) {
            this.parentCategoryIcon = jsonObject.getString(KEY_PARENT_ICON_PATH);
        }
        if (jsonObject.has(KEY_LS)) {
            // Keeps the parsed array itself rather than copying its entries.
            this.localstates = jsonObject.getJSONArray(KEY_LS);
        }
        if (jsonObject.has("kIEn")) {
            // has() guards the read, so the true fallback is used only when the stored value is
            // not a boolean.
            this.setEnabled(jsonObject.optBoolean("kIEn", true));
        }
        if (jsonObject.has(KEY_CO)) {
            this.compareOptions = jsonObject.getString(KEY_CO);
        }
        if (jsonObject.has(KEY_CSO)) {
            this.compareOptionSelected = jsonObject.getInt(KEY_CSO);
        }
    }

    @Override
    public String toJsonString() {
        // Serialises a fresh toJson result on every call.
        return toJson().toString();
    }

    @Override
    public void doAction(LocalStates localstates) {

    }

    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage currentPage, int rufChain, int rufElement,
            LocalStates localstates, MobileConnection mobileConnection) {

        if (trigger instanceof PluginEventTriggerMsg) {
            // check if upgrade is active
            boolean hasUpgrade = false;
            // With a connection, the upgrade comes from entry 1 of that connection's upgrade list,
            // cast to UpgradePurchaseInfo. Without one, the session-wide check in
            // MultiConnectionManager decides.
            if (mobileConnection != null) {
                hasUpgrade = ((UpgradePurchaseInfo) mobileConnection.getUpgrades().get(1)).isActive();
            } else {
                hasUpgrade = MultiConnectionManager.get().hasProThisSession();
            }
            if (hasUpgrade) {
                PluginEventTriggerMsg pte = (PluginEventTriggerMsg) trigger;

                // The id test ignores case, so "Alarm" and "alarm" both match. A null getId()
                // never matches.
                if (pte.getEventId().equalsIgnoreCase(getId())) {
                    return 1;
                }
            }
        } else if (trigger instanceof StateAwareChangeEvent) {
            // check if upgrade is active
            boolean hasUpgrade = false;
            if (mobileConnection != null) {
                hasUpgrade = ((UpgradePurchaseInfo) mobileConnection.getUpgrades().get(1)).isActive();
            } else {
                hasUpgrade = MultiConnectionManager.get().hasProThisSession();
            }
            // Without the upgrade, no state change is compared at all.
            if (!hasUpgrade) {
                return 2;
            }
            StateAwareChangeEvent sace = (StateAwareChangeEvent) trigger;
            if (sace != null) {
                String value = sace.getStringValue();
                // A change that carries no string value cannot match.
                if (value != null) {
                    // Only changes of the state named by valueStateId count, and this id test also
                    // ignores case.
                    if (!sace.getId().equalsIgnoreCase(getValueStateId())) {
                        return EVAL_NOT_TRIGGERED;
                    }
                    // An unset user value is compared as the empty string. Contains, begins with
                    // and ends with then match every event value, and the length and number codes
                    // find no number to parse.
                    String userVal = "";
                    if (getUserValue() != null) {
                        userVal = StateStore.formatWithStateReplacement(getUserValue(), localstates);
                    }
                    // With no comparator family, the selected code is ignored: an event value "ON"
                    // equals a user value "on".
                    if (compareOptions.equalsIgnoreCase("none")) {
                        if (userVal.equalsIgnoreCase(sace.getStringValue())) {
                            return EVAL_TRIGGERED;
                        }
                    } else {
                        String eventValue = sace.getStringValue();
                        // Codes 0 and 10 act alike, and so do 1 and 11, so the same operator works
                        // whichever list supplied it.
                        switch (compareOptionSelected) {
                            case 0:
                                if (userVal.equalsIgnoreCase(eventValue)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 1:
                                if (!userVal.equalsIgnoreCase(eventValue)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 10:
                                if (userVal.equalsIgnoreCase(eventValue)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 11:
                                if (!userVal.equalsIgnoreCase(eventValue)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            // Contains, begins with and ends with compare with case, unlike the
                            // equality codes 0, 1, 10 and 11.
                            case 12: // Contains
                                if (eventValue.contains(userVal)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 13: // Does not contain
                                if (!eventValue.contains(userVal)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 14: // Starts with
                                if (eventValue.startsWith(userVal)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 15: // Ends with
                                if (eventValue.endsWith(userVal)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 16: // Length is
                                try {
                                    // The user value is read as a decimal and cut down by
                                    // intValue, so "3.7" means length 3. An event value "abcd", of
                                    // length 4, then passes code 18 but fails code 16.
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    if (eventValue.length() == userSpecifiedNumber.intValue()) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception e) {
                                    // not a number, no match
                                }
                                break;
                            case 17: // Length is not
                                // Any user value that is not a number lands in the catch. So even
                                // "length is not" gives no match rather than a match.
                                try {
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    if (eventValue.length() != userSpecifiedNumber.intValue()) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception e) {
                                    // not a number, no match
                                }
                                break;
                            case 18: // Length greater than
                                try {
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    if (eventValue.length() > userSpecifiedNumber.intValue()) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception e) {
                                    // not a number, no match
                                }
                                break;
                            case 19: // Length less than
                                try {
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    if (eventValue.length() < userSpecifiedNumber.intValue()) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception e) {
                                    // not a number, no match
                                }
                                break;
                            case 20: // Is equal case sensitive
                                if (userVal.equals(eventValue)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 21: // Is not equal case sensitive
                                if (!userVal.equals(eventValue)) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                            case 100: // Number equal
                                try {
                                    // Both sides must parse as BigDecimal. compareTo ignores
                                    // scale, so an event value "2.0" equals a user value "2" here,
                                    // while code 20 would treat them as different strings.
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    BigDecimal eventNumber = new BigDecimal(eventValue);
                                    if (eventNumber.compareTo(userSpecifiedNumber) == 0) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception nre) {
                                    // not a number, no match
                                }
                                break;
                            case 101: // Number not equal
                                try {
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    BigDecimal eventNumber = new BigDecimal(eventValue);
                                    if (eventNumber.compareTo(userSpecifiedNumber) != 0) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception nre) {
                                    // not a number, no match
                                }
                                break;
                            case 102: // Number greater than
                                try {
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    BigDecimal eventNumber = new BigDecimal(eventValue);
                                    if (eventNumber.compareTo(userSpecifiedNumber) > 0) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception nre) {
                                    // not a number, no match
                                }
                                break;
                            case 103: // Number less than
                                try {
                                    BigDecimal userSpecifiedNumber = new BigDecimal(userVal);
                                    BigDecimal eventNumber = new BigDecimal(eventValue);
                                    if (eventNumber.compareTo(userSpecifiedNumber) < 0) {
                                        return EVAL_TRIGGERED;
                                    }
                                } catch (Exception nre) {
                                    // not a number, no match
                                }
                                break;
                            // Any other code, including the starting -1, falls back to equality
                            // that ignores case.
                            default:
                                if (userVal.equalsIgnoreCase(sace.getStringValue())) {
                                    return EVAL_TRIGGERED;
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Reached by every path that did not return a match.
        return EVAL_NOT_TRIGGERED;
    }

    /**
     * Builds an event from one entry of a plug-in's JSON definition, or logs the reason and
     * returns null. Required keys are checked in the order name, id, format, type, valueType,
     * valueStateId, so only the first missing one is reported. Optional keys add the expected
     * value, choices, comparator family, subcategory and local states.
     */
    public static PluginEvent parse(JSONObject eventJson, Plugin plugin, PluginCategory category) {
        PluginEvent resultEvent = new PluginEvent();
        resultEvent.setPluginId(plugin.getId());
        try {
            if (!eventJson.has("name")) {
                Logger.get().logError("Plugin System", "Missing Data: Event needs a name, \"name\":\"eventname\" ");
                return null;
            }
            String name = eventJson.getString("name");
            resultEvent.setName(name);

            if (!eventJson.has("id")) {
                Logger.get().logError("Plugin System", "Missing Data: Event needs an id, \"id\":\"idtext\" ");
                return null;
            }

            String id = eventJson.getString("id");
            resultEvent.setId(id);

            if (!eventJson.has("format")) {
                Logger.get().logError("Plugin System", "Missing Data: Action needs a format, \"format\":\"format_text\" ");
                return null;
            }

            String format = eventJson.getString("format");
            resultEvent.setFormat(format);

            if (eventJson.has("type")) {
                String type = eventJson.getString("type");
                // The type string is matched with case, so "Execute" is rejected.
                switch (type) {
                    case "communicate":
                        resultEvent.setType(TYPE_COMMUNICATE);
                        break;
                    case "execute":
                        resultEvent.setType(TYPE_EXECUTE);
                        break;
                    default:
                        Logger.get().logError("Plugin System", "Incorrect Data: Event needs a valid type, \"type\":\"communicate\" ");
                        return null;
                }
            } else {
                Logger.get().logError("Plugin System", "Missing Data: Event needs a type, \"type\":\"communicate\" ");
                return null;
            }

            // valueType
            if (!eventJson.has("valueType")) {
                Logger.get().logError("Plugin System", "Missing Data: Event needs a valueType, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\"");
                return null;
            }
            String valueType = eventJson.getString("valueType");
            // Set before it is checked, but an invalid value makes the method return null, so no
            // event carrying it is returned.
            resultEvent.setValueType(valueType);
            switch (valueType) {
                case "text":
                case "choice":
                case "none":
                    break;
                default:
                    Logger.get().logError("Plugin System", "Incorrect Data: Event needs a valid value type, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\" ");
                    return null;
            }

            // state ID
            if (!eventJson.has("valueStateId")) {
                Logger.get().logError("Plugin System", "Missing Data: Event needs an valueStateId, \"valueStateId\":\"idtext\" ");
                return null;
            } else {
                String valueStateId = eventJson.getString("valueStateId");
                resultEvent.setValueStateId(valueStateId);
            }

            // expectedValue
            if (eventJson.has("expectedValue")) {
                String expectedValue = eventJson.getString("expectedValue");
                resultEvent.setExpectedValue(expectedValue);
            }

            if (eventJson.has("valueChoices")) {
                JSONArray array = eventJson.getJSONArray("valueChoices");
                // Appended in array order. getChoices may still prefer a live state list over
                // these.
                for (int i = 0; i < array.length(); i++) {
                    resultEvent.addChoice(array.getString(i));
                }
            }

            // optional comparator
            if (eventJson.has("compareOptions")) {
                String co = eventJson.getString("compareOptions");
                resultEvent.setCompareOptions(co);
            }
            // optional category
            if (eventJson.has("subCategoryId")) {
                // A subcategory that is not found is logged but does not reject the event. The
                // event then keeps parentCategory -1 and an empty icon path.
                PluginSubCategoryInfo info = category.getSubCategoryById(eventJson.optString("subCategoryId", "Error"));
                // A blank icon path is skipped, so the empty default stays.
                if (info != null && info.getIconPath() != null && !info.getIconPath().isBlank()) {
                    resultEvent.setParentCategoryIconPath(info.getIconPath());
                }
                if (info != null) {
                    // The numeric category id is looked up on the plug-in by the subcategory's
                    // name, not by the subCategoryId string.
                    int idInt = plugin.getCategoryIdInt(info.getName());
                    resultEvent.setParentCategory(idInt);
                } else {
                    Logger.get().logError("Plugin System", "Error in JSON structure: Event is pointing to a subCategoryId that is not defined.");
                }
            }

            // get localstates from plugin
            if (eventJson.has("localstates")) {
                resultEvent.setLocalStates(eventJson.getJSONArray("localstates"));
            }

            return resultEvent;
        } catch (JSONException err) {
            Logger.get().logError("Plugin System", "Error in JSON structure: " + err.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Keeps the given array itself, and toJson writes it unchanged under kLS.
     */
    public void setLocalStates(JSONArray jsonArray) {
        this.localstates = jsonArray;
    }

    public JSONArray getLocalStates() {
        return this.localstates;
    }

    private void addChoice(String value) {
        choices.add(value);
    }

    /**
     * If the state awareness manager has a list for valueStateId, that list wins. Otherwise the
     * field itself is returned, not a copy, so a caller that changes it changes this event.
     */
    public ArrayList<String> getChoices() {
        ArrayList<String> list = StateAwarenessManager.getInstance().getStateList(valueStateId);
        if (list == null) {
            return choices;
        }
        return list;
    }

    /**
     * Replaces the list reference. Later getChoices calls return this list when no live state list
     * exists.
     */
    public void setChoices(ArrayList<String> choices) {
        this.choices = choices;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCompareOptions() {
        return compareOptions;
    }

    public void setCompareOptions(String val) {
        this.compareOptions = val;
    }

    public int getCompareOptionSelected() {
        return compareOptionSelected;
    }

    public void setCompareOptionSelected(int val) {
        this.compareOptionSelected = val;
    }

    public String getExpectedValue() {
        return expectedValue;
    }

    public void setExpectedValue(String expectedValue) {
        this.expectedValue = expectedValue;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueStateId() {
        return valueStateId;
    }

    public void setValueStateId(String valueStateId) {
        this.valueStateId = valueStateId;
    }

    public String getUserValue() {
        return userValue;
    }

    public void setUserValue(String userValue) {
        this.userValue = userValue;
    }

    @Override
    public String toDetailedString() {
        if (name != null) {
            return "Plug-in event" + " - " + name;
        }
        return "Plug-in event";
    }

    @Override
    public String getTypeString() {
        if (name != null) {
            return "Plug-in event" + " - " + name;
        }
        return "Plug-in event";
    }

    @Override
    public String getUserDataString() {
        return name;
    }

    @Override
    public Color getColorPrimary() {
        return ColorUtil.CAT_IF_STATEMENTS;
    }

    @Override
    public Color getColorPrimaryDark() {
        return ColorUtil.CAT_IF_STATEMENTS_DARK;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    @Override
    public String getActionType() {
        return "ON_STATE_AWARENESS_CHANGE";
    }

    /**
     * Splits a format string into runs of literal text and $words. The pattern alternates between
     * a run with no dollar sign and a dollar sign followed by word characters, and each match is
     * trimmed. So "Temp $compare $val" gives "Temp", "$compare" and "$val". A dollar sign not
     * followed by a word character matches neither branch and is dropped.
     */
    private List<String> tokenize(String input) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = Pattern.compile("([^$]+)|\\$\\w+").matcher(input);
        while (matcher.find()) {
            tokens.add(matcher.group().trim());
        }
        return tokens;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        HBox line = new HBox(0.0);
        String actionLine = getFormat();
        // With no comparator family, the operator placeholder becomes fixed text before
        // tokenizing. "Temp $compare $val" turns into the tokens "Temp is equal" and "$val".
        if (compareOptions.equalsIgnoreCase("none")) {
            actionLine = actionLine.replace("$compare", "is equal");
        }
        boolean hasValue = false;
        boolean isSingle = false;
        boolean isFirst = true;
        List<String> tokens = tokenize(actionLine);
        // A lone token gets its own set of rounded corners.
        if (tokens.size() == 1) {
            isSingle = true;
        }
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            String css = "-fx-background-color: " + color + "; -fx-pref-height: 36px; -fx-text-fill: #ffffff;";
            if (isSingle) { // single tag
                css += "-fx-background-radius: 10 10 10 0;";
            } else {
                if (isFirst) { // first tag
                    css += "-fx-background-radius: 10 0 0 0;";
                    isFirst = false;
                } else if (i == tokens.size() - 1) { // last tag
                    css += "-fx-background-radius: 0 10 10 0;";
                }
            }
            // This is a prefix test, so "$value" also counts as a value placeholder, and
            // "$compare" or "$comparator" count as an operator.
            if (token.startsWith("$val")) { // it is a value
                StackPane valueContainer = new StackPane();
                css += "-fx-padding: 0 10 0 10;";
                valueContainer.setStyle(css);
                // The value type "choice" gets a dropdown of getChoices(). Any other value type
                // gets a text field that can show tags.
                if (getValueType().equalsIgnoreCase("choice")) { // it's a choice, use a combobox
                    valueCombobox = new ComboBox<>();
                    valueCombobox.setStyle("-fx-background-color: " + colorSecond
                            + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
                    valueCombobox.setCellFactory(listView -> createChoiceCell(colorSecond, listView));
                    valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Each selection is written straight back to userValue, which toJson
                            // then stores.
                            setUserValue(((ComboBox<String>) event.getSource()).getValue());
                        }
                    });
                    // Items are read from getChoices when the layout is built, so a live state
                    // list takes the place of the plug-in's fixed choices when one exists.
                    valueCombobox.getItems().addAll(getChoices());
                    valueCombobox.setValue(getUserValue());
                    valueContainer.getChildren().add(valueCombobox);
                } else { // it's not a choice, use a visual tag text box
                    // The text field reports edits through this callback, which keeps userValue in
                    // step with what is typed.
                    valueTextField = new TextFieldWithVisualTagsSingleRow((String newValue) -> {
                        setUserValue(newValue);
                    });
                    valueTextField.setValue(getUserValue());
                    valueTextField.setColor(colorSecond, color);
                    valueContainer.getChildren().add(valueTextField);
                }
                line.getChildren().add(valueContainer);
                HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
            } else if (token.startsWith("$comp")) { // it is an operator
                StackPane valueContainer = new StackPane();
                css += "-fx-padding: 0 10 0 10;";
                valueContainer.setStyle(css);
                // A local dropdown, separate from the valueCombobox field, so building the
                // operator never replaces the value control stored there.
                ComboBox<IntStringPair> valueCombobox = new ComboBox<>();
                valueCombobox.setStyle("-fx-background-color: " + colorSecond
                        + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
                valueCombobox.setCellFactory(listView -> createComparatorCell(colorSecond, listView));
                valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Stores the chosen pair's key, which is the code evaluate switches on.
                        setCompareOptionSelected(valueCombobox.getValue().getKey());
                    }
                });
                // The family name picks the list without regard to case. "choices" and "choice"
                // share one list, as do "string" and "text", and "number" and "nr". Any other
                // family leaves the dropdown empty.
                if (compareOptions.equalsIgnoreCase("none")) {
                    valueCombobox.getItems().addAll(comparatorsChoice);
                    // The stored code is looked up only in the list just added.
                    valueCombobox.setValue(IntStringPair.getFromIntValue(getCompareOptionSelected(), comparatorsChoice));
                } else if (compareOptions.equalsIgnoreCase("choices")
                        || compareOptions.equalsIgnoreCase("choice")) {
                    valueCombobox.getItems().addAll(comparatorsChoice);
                    valueCombobox.setValue(IntStringPair.getFromIntValue(getCompareOptionSelected(), comparatorsChoice));
                } else if (compareOptions.equalsIgnoreCase("string") || compareOptions.equalsIgnoreCase("text")) {
                    valueCombobox.getItems().addAll(comparatorsText);
                    valueCombobox.setValue(IntStringPair.getFromIntValue(getCompareOptionSelected(), comparatorsText));
                } else if (compareOptions.equalsIgnoreCase("number") || compareOptions.equalsIgnoreCase("nr")) {
                    valueCombobox.getItems().addAll(comparatorsNumbers);
                    valueCombobox.setValue(IntStringPair.getFromIntValue(getCompareOptionSelected(), comparatorsNumbers));
                }
                valueContainer.getChildren().add(valueCombobox);
                line.getChildren().add(valueContainer);
                HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
            } else { // it is text
                // Literal text is shown as a plain label styled like the rest of the row.
                Label ifPrefix = new Label(token);
                ifPrefix.setStyle(css);
                line.getChildren().add(ifPrefix);
                HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
            }
        }
        return line;
    }

    public int getParentCategory() {
        return this.parentCategory;
    }

    public void setParentCategory(int parentCategory) {
        this.parentCategory = parentCategory;
    }

    public void setParentCategoryIconPath(String path) {
        this.parentCategoryIcon = path;
    }

    public String getParentCategoryIconPath() {
        return this.parentCategoryIcon;
    }

    /**
     * Cell factory for the value dropdown. Non-empty items show as white text on the darker
     * colour, and empty or null items get blank text.
     */
    private ListCell createChoiceCell(final String colorSecond, ListView listView) {
        ListCell<String> cell = new ListCell<String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                // super.updateItem must run first so the cell's item and empty state are current
                // before they are read.
                super.updateItem(item, empty);

                if (item != null && !item.isEmpty()) {
                    this.setText(item);
                    String css = "-fx-background-color: " + colorSecond
                            + ";-fx-text-fill: #ffffff;-fx-border-width: 0px;";

                    this.setStyle(css);
                } else {
                    this.setText("");
                }
            }
        };

        return cell;
    }

    /**
     * Cell factory for the operator dropdown. It shows each pair's label in the same colours, and
     * gives blank text to null pairs or pairs with an empty label.
     */
    private ListCell createComparatorCell(final String colorSecond, ListView listView) {
        ListCell<IntStringPair> cell = new ListCell<IntStringPair>() {

            @Override
            protected void updateItem(IntStringPair item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !item.getValue().isEmpty()) {
                    this.setText(item.getValue());
                    String css = "-fx-background-color: " + colorSecond
                            + ";-fx-text-fill: #ffffff;-fx-border-width: 0px;";

                    this.setStyle(css);
                } else {
                    this.setText("");
                }
            }
        };

        return cell;
    }
}
