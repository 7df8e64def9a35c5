/*
 * Provides the common base for every macro action. Each subclass describes itself through the info
 * map (color index, name, and flags such as event, editable or connector) and keeps its user
 * settings in the data map. toJson and fromJsonString convert the data map to and from a JSON
 * object that also carries the type and the enabled flag. The list UI asks for a row through
 * getActionLayout or the cached getActionLineViews, and for a toolbox through getToolBoxCore. It
 * re-checks the action with isValid and reEvaluateErrorLabel, which depend on the level and
 * event-use fields. Nesting is recognised through the static isLevelStart, isLevelMid and
 * isLevelEnd checks.
 */
package app.core.api.actions;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.api.InlineActionContainer;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.enums.ActionListVariant;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public abstract class BaseAction implements Serializable {

    private static final long serialVersionUID = -153402152790292121L;


    //very important variables
    public static final String KEY_TYPE = "KEY_TYPE";
    /**
     * Written by toJson from the isEnabled field after all data entries, so it always reflects the
     * field. fromJsonString reads it back with a default of true.
     */
    public static final String KEY_ISENABLED = "kIEn"; //is enabled

    /**
     * Static and not final, so a subclass's own TYPE field does not replace it. getActionType
     * returns this value unless a subclass overrides that method.
     */
    public static String TYPE = "BASE_ACTION";

    /**
     * Assigned by subclass layouts that keep their row, such as EndEventAction. The base
     * getActionLayout builds a local row instead. clearVisuals releases it.
     */
    protected HBox line;
    protected InlineActionContainer container;
    protected Node toolboxWrapper;


    /**
     * Set by the seven-argument getActionLayout, and null until then.
     */
    public Hyperlink errorLabel;

    /**
     * Read by isValid, and updated through setLevel or the seven-argument getActionLayout.
     */
    private int level; //0 = root level; used to display conditional actions correctly and indent them

    public abstract void doAction(LocalStates localStates);

    public String getActionType() { return TYPE; }

    public int getLevel() { return level; }

    public void setLevel(int level) {
        this.level = level;
    }


    /**
     * Together with level and isEvent this decides isValid: when it is true, level is 0 and the
     * action is not an event, the action is invalid.
     */
    private boolean isUsedInEvent = false; //wheter or not this action is used inside an event

    public void setIsUsedInEvent(boolean isUsedInEvent) { this.isUsedInEvent = isUsedInEvent; }


    //selection
    private boolean isSelected = false;
    public boolean isSelected() { return isSelected; }
    public void setSelected(boolean isSelected) { this.isSelected = isSelected; }

    /**
     * By default every action is enabled.
     *
     */
    protected boolean isEnabled = true;
    public boolean isEnabled() { return isEnabled; }
    public boolean isDisabled() { return !isEnabled; }
    public void setEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }

    /**
     * Keys into the info map. COLOR_INDEX selects the theme colors, and NAME feeds the
     * descriptions and the row labels.
     */
    public static final String COLOR_INDEX = "kColorIndex";
    public static final String NAME = "kName";
    public static final String MENU_NAME = "kMN";
    public static final String CATEGORY_ID = "kCI"; //if an action is configured in a primarily different category
    public static final String IS_EVENT = "kIsEvent";
    public static final String EDIT_WINDOW_CLASS = "kESC";


    /**
     * Info keys used inside the action hierarchy. Each flag getter below treats a missing key as
     * false.
     */
    protected static final String ACTION_TYPE = "kActionType";
    protected static final String IS_EDITABLE = "kIsEdit";
    protected static final String IS_ONHOLD = "kIsOnHoldReady";
    protected static final String USES_EVENT_REGISTRY = "kUsesER"; //uses the 'on' registry
    protected static final String IS_SLIDER_CONNECTOR = "kISC";
    protected static final String IS_DIAL_CONNECTOR = "kIKC";
    protected static final String IS_BUTTON_ACTION = "kIBA";
    protected static final String IS_ON_MOBILE_SIDE = "kIOMS"; //is action is run on the mobile side of the mobile connection client

    protected static final String ORDER_NR = "orderNr";




    /**
     * Data keys, so they are serialized, read by getRangeStart, getRangeEnd and getRangeScale.
     */
    public static final String RANGE_START = "kRangeStart";
    public static final String RANGE_END = "kRangeEnd";
    public static final String RANGE_SCALE = "kRangeScale";

    public BaseAction() {

    }


    /**
     *
     * @param radius Border radius of overall action
     * @param topMargin
     * @param bottomMargin
     * @param overrideRadiusLeftTop Border radius for only left part of left element
     * @param overrideRadiusLeftBottom
     * @param errorLabel
     * @param level Whether this action is on the highest or 2nd highest lvl in a macro, 0=root lvl which can be used with triggers
     * @return
     */
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {
        // Stores the label and the nesting level before building, so isValid and later error
        // checks see them. The five-argument call is virtual, so a subclass's layout is the one
        // returned.
        this.errorLabel = errorLabel;
        this.level = level;
        return getActionLayout(radius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom);
    }


    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {


        // Both colors come from the current theme through the COLOR_INDEX info entry. Subclasses
        // without that entry override the color getters, as EndEventAction and ErrorAction do.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);


        // The left half shows getTypeString and the right half shows getUserDataString. In this
        // class both resolve to the NAME info, so the same name appears twice unless a subclass
        // overrides one of them.
        Label actionType = new Label(getTypeString());
        actionType.setStyle(
                "-fx-background-color: " + color + ";" +
                "-fx-background-radius: " + "10 0 0 10" + ";" +
                "    -fx-pref-height: 36px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;");

        Label values = new Label(getUserDataString());
        values.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: " + "0 10 10 0" + ";" +
                "    -fx-pref-height: 36px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;");



        line.getChildren().addAll(actionType, values);

        // Only top and bottom are padded, so stacked rows keep their vertical spacing while the
        // two labels touch horizontally.
        HBox.setMargin(actionType, new Insets(topMargin,0,bottomMargin,0));
        HBox.setMargin(values, new Insets(topMargin,0,bottomMargin,0));

        return line;
    }


    /**
     * The base versions return null. getActionLineViews uses the slider and dial layouts for the
     * connector list variants, so those variants need a subclass that returns a layout.
     */
    public Pane getHoldLayout() {
        return null;
    }

    public Pane getSliderConnectorLayout() {
        return null;
    }
    public Pane getDialConnectorLayout() { return null; }

    /**
     * Removes this instance from the PubSub registry.
     */
    public void unregister() {
        PubSub.get().unregister(this);
    }

    public void reEvaluateErrorLabel(Hyperlink errorLabel) {
        if (errorLabel == null) return;

        // When the action is valid the width is forced to 0, because an invisible JavaFX node
        // still takes layout space. A width of 50 gives the visible link its slot back.
        if (isValid()) {
            errorLabel.setVisible(false);
            JavaFXUtils.setNodeExactWidth(errorLabel, 0);
        } else {
            errorLabel.setVisible(true);
            JavaFXUtils.setNodeExactWidth(errorLabel, 50);
        }

    }

    /**
     * Hooks for button press and release. They are empty by default, so actions that only use
     * doAction ignore them.
     */
    public void doButtonDown() {}

    public void doButtonUp() {}



    /**
     * color1 and color2 are set as CSS looked-up colors that rules for the actionCheckbox style
     * class can reference.
     */
    public static CheckBox createCheckBox(String text, String color, String colorSecond) {

        CheckBox cb = new CheckBox(text);

        cb.getStyleClass().add("actionCheckbox");
        cb.setStyle(
                "color1: " + color + ";" +
                        "color2: " + colorSecond + ";" +
                        " -fx-font-size: 13px;");


        return cb;
    }


    private HashMap<String, Object> info = new HashMap<>(); //required
    private HashMap<String, Object> data = new HashMap<>(); //will be serialized

    public static final int DESCRIPTION_SHORT = 0;
    public static final int DESCRIPTION_LONG = 1;



    /**
     * Info entries never reach toJson, except ACTION_TYPE, which is written as KEY_TYPE.
     */
    protected void setInfo(String key, Object val) {
        info.put(key, val);
    }
    public Object getInfo(String key) { return info.get(key); }

    /**
     * addData and updateData both overwrite an existing key, and every entry here ends up in
     * toJson.
     */
    protected void addData(String key, Object val) { data.put(key, val); }
    public Object getData(String key) { return data.get(key); }

    public void updateData(String key, Object val) { data.put(key, val); }


    public boolean isEditable() {
        // Each flag getter casts the stored value, so a value that is not a Boolean throws
        // ClassCastException instead of returning false.
        if (info.containsKey(IS_EDITABLE)) return (boolean) info.get(IS_EDITABLE);
        return false;
    }

    public boolean isEvent() {
        if (info.containsKey(IS_EVENT)) return (boolean) info.get(IS_EVENT);
        return false;
    }

    public boolean isOnHoldReady() {
        if (info.containsKey(IS_ONHOLD)) return (boolean) info.get(IS_ONHOLD);
        return false;
    }

    public boolean usesEventRegistry() {
        if (info.containsKey(USES_EVENT_REGISTRY)) return (boolean) info.get(USES_EVENT_REGISTRY);
        return false;
    }


    public boolean hasDialConnector() {
        if (info.containsKey(IS_DIAL_CONNECTOR)) return (boolean) info.get(IS_DIAL_CONNECTOR);
        return false;
    }

    public boolean hasSliderConnector() {
        if (info.containsKey(IS_SLIDER_CONNECTOR)) return (boolean) info.get(IS_SLIDER_CONNECTOR);
        return false;
    }


    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // If ACTION_TYPE was never set, getInfo returns null and org.json's put removes the key,
        // so the output then has no KEY_TYPE.
        jsonObject.put(KEY_TYPE, getInfo(ACTION_TYPE));

        // Data entries are copied after the type. A KEY_TYPE entry in data, which exists after
        // fromJsonString because it copies every key, therefore replaces the info value.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }

        // Written last from the field, so any kIEn copy held in data is overwritten by the current
        // state.
        jsonObject.put(KEY_ISENABLED, isEnabled);

        return jsonObject;
    }


    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);

        // optBoolean falls back to true when the value is neither a boolean nor a "true" or
        // "false" string. An absent key leaves the current enabled state unchanged.
        if (jsonObject.has(KEY_ISENABLED)) {
            setEnabled(jsonObject.optBoolean(KEY_ISENABLED, true));
        }

        // Every key, including KEY_TYPE and KEY_ISENABLED, is merged into data. Existing entries
        // that are missing from the JSON are kept, so loading does not clear earlier settings.
        Iterator<String> keys = jsonObject.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            Object val = jsonObject.get(key);

            data.put(key, val);
        }

        onDataLoaded(); //ensures that if we want to rebuild the path of the action we've got the data loaded
    }

    /**
     * Hook that runs after fromJsonString has merged all keys; it is empty here.
     */
    public void onDataLoaded() {
    }


    public String toJsonString() {
        return toJson().toString();
    }




    public Color getColorPrimary() {
        // The int cast assumes the info value is an Integer. Without COLOR_INDEX the color is
        // null.
        if (info.containsKey(COLOR_INDEX)) return ThemeUtil.currentTheme.getPrimaryColor((int) getInfo(COLOR_INDEX));

        return null;
    }

    public Color getColorPrimaryDark() {
        if (info.containsKey(COLOR_INDEX)) return ThemeUtil.currentTheme.getDarkColor((int) getInfo(COLOR_INDEX));

        return null;
    }






    /**
     * Both description types return the NAME info value, or an empty string when it is unset.
     * Unlike getUserDataString, it therefore never returns null.
     */
    public String getDescription(int type) {

        String result = "";

        if (type == DESCRIPTION_SHORT) {
            if (info.containsKey(NAME)) result += info.get(NAME);

        } else {
            if (info.containsKey(NAME)) result += info.get(NAME);

        }

        return result;

    }

    @Deprecated
    public String toDetailedString() {
        return getDescription(DESCRIPTION_LONG);
    }

    public String getTypeString() {
        return getDescription(DESCRIPTION_LONG);
    }
    public String writeLogLine() {
        return getDescription(DESCRIPTION_LONG);
    }
    /**
     * The overload that takes run state returns an empty string here, while the no-argument
     * overload returns the name.
     */
    public String writeLogLine(LocalStates localstates) { return ""; }

    public String getUserDataString() {
        if (info.containsKey(NAME)) return (String) getInfo(NAME);

        return null;
    }




    //releases resources held by an action instance that is being discarded
    public void cleanUp() {
        //will be overwritten by custom variants
    }

    /**
     * Clears and drops the stored row and inline container so they can be rebuilt. The null checks
     * make a second call do nothing.
     */
    public void clearVisuals() {
        if (line != null) {
            line.getChildren().clear();
            line = null;
        }

        if (container != null) {
            container.clear();
            container = null;
        }
    }

    //action type controls


    public void processConnectorValue(int value) {
    }
    public void processConnectorValue(double value) {}

    public void processDialValue(double value, int precision) {}


    public String getSliderConnectorId() {
        return "";
    }
    public String getDialConnectorId() {
        return "";
    }

    public Double getRangeStart() {
        if (data.containsKey(RANGE_START)) {
            // The stored value is tried in turn: a String "12.5" parses to 12.5, a Double 12.5
            // unboxes, and an Integer 40 becomes 40.0. A null or unparsable value such as "abc"
            // fails every attempt and falls to the default 0.0.
            try { return Double.parseDouble((String) getData(RANGE_START)); } catch (Exception e) {} //normal path
            try { return (double) getData(RANGE_START); } catch (Exception e) {} //old path
            try { return (double) (int) getData(RANGE_START); } catch (Exception e) {} //int in json
        }
        return 0.0d;
    }

    public Double getRangeEnd() {
        if (data.containsKey(RANGE_END)) {
            // Uses the same three attempts as getRangeStart but falls back to 100.0, so an unset
            // range runs from 0 to 100.
            try { return Double.parseDouble((String) getData(RANGE_END)); } catch (Exception e) {} //normal path
            try { return (double) getData(RANGE_END); } catch (Exception e) {} //old path
            try { return (double) (int) getData(RANGE_END); } catch (Exception e) {} //int in json
        }
            return 100.0d;
    }

    public double getRangeScale() {
        if (data.containsKey(RANGE_SCALE)) {
            // Accepts only a numeric String or an Integer: "2" gives 2.0 and Integer 3 gives 3.0.
            // A Double 2.5 matches neither and yields 0.
            try { return Double.parseDouble((String) getData(RANGE_SCALE)); } catch (Exception e) {}
            Object o = getData(RANGE_SCALE);
            if (o instanceof Integer) return (int) o;
        }
        return 0d;
    }



    /**
     * examples: forward files - sends that file to the execution side of the mobile connection
     */

    public boolean isMobileSideSystem() {
        // Read from the IS_ON_MOBILE_SIDE info flag, false when absent. getMobileSideType and
        // getMobileSideData default to "unknown" and an empty object.
        if (info.containsKey(IS_ON_MOBILE_SIDE)) return (boolean) info.get(IS_ON_MOBILE_SIDE);
        return false;
    }

    public String getMobileSideType() {
        return "unknown";
    }

    public org.json.JSONObject getMobileSideData() {
        return new org.json.JSONObject();
    }



    /**
     * Return codes of evaluate.
     */
    public static final int EVAL_UNKNOWN = 0;
    public static final int EVAL_TRIGGERED = 1;
    public static final int EVAL_NOT_TRIGGERED = 2;

    //returns a simple row view
    //the views are built once and cached; the same list is returned on every call
    private ArrayList<Node> parts = null;
    /**
     * The list is built only on the first call, so the variant passed then decides the layout
     * until resetActionLineViews clears the cache. The children keep originalLine as their parent,
     * so placing them in another container moves them out of it.
     */
    public ArrayList<Node> getActionLineViews(ActionListVariant currentListVariant) {
        if (parts == null) {
            parts = new ArrayList<>();

            Pane originalLine = null;
            if (currentListVariant == ActionListVariant.FOR_RANGE_CONNECTORS) {

                originalLine = getSliderConnectorLayout();

            } else if (currentListVariant == ActionListVariant.FOR_DIAL_CONNECTOR) {

                originalLine = getDialConnectorLayout();

            } else {
                // Passes no error label and level 0, so this call also resets the stored
                // errorLabel to null and the level to 0.
                originalLine = getActionLayout(0, 0, 0, 0, 0, null, 0);
            }




            // Every child is added whatever its type, so the list mirrors the row's children in
            // order.
            for (Node child : originalLine.getChildren()) {
                if (child instanceof Label) {
                    parts.add(child);


                } else if (child instanceof StackPane) {
                    parts.add(child);


                } else {
                    parts.add(child);
                }
            }

        }


        return parts;
    }

    /**
     * Drops the cache so the next getActionLineViews call builds a fresh row, for example with a
     * different variant.
     */
    public void resetActionLineViews() {
        if (parts != null) {
            parts.clear();
            parts = null;
        }

    }

    public int getCategoryId() {
        // An explicit CATEGORY_ID info entry wins; otherwise the category is derived from the
        // class's static THEME_COLOR_INDEX.
        if (info.containsKey(CATEGORY_ID)) return (int) info.get(CATEGORY_ID);

        try {
            Field prop = null;
            // getDeclaredField looks only at the runtime class, not its superclasses. A class that
            // inherits THEME_COLOR_INDEX without redeclaring it, or has none, lands in the catch
            // and gets category 0. EndEventAction declares 0, so it resolves through
            // getCategoryFromColorIndex(0).
            prop = this.getClass().getDeclaredField("THEME_COLOR_INDEX");

            // getInt(null) works only for a static field. An instance field throws here, which
            // also ends in category 0.
            int index = prop.getInt(null);

            return ActionInfo.getCategoryFromColorIndex(index);
        } catch (Exception e) {

            return 0;
        }

    }

    public boolean hasInfo(String key) {
        if (info.containsKey(key)) return true;
        return false;
    }

    public static boolean isLevelStart(BaseAction action) {
        if (action instanceof LogicIfAction) return true;
        if (action instanceof IfFileAction) return true;

        if (action instanceof LogicRepeatAmountAction) return true;
        if (action instanceof IterateFilesFromFolderAction) return true;

        if (action instanceof HoldKeyPressAction) return true;
        if (action instanceof HoldKeyPressMacOsAction) return true;

        if (action instanceof LogicExtendedIfAction) return true;

        // An AutoUpdaterEvent with its event flag set still returns false here, as do the other
        // three listed event classes. Any other action whose isEvent info is true returns true.
        if (action.isEvent() && !(action instanceof AutoUpdaterEvent) && !(action instanceof OnObsCPUToTextEvent) && !(action instanceof OnSourceOutputToIconEvent) && !(action instanceof KeepButtonImageLinkedToExternalFileEvent)) return true; //actions marked as events start a level, except the listed ones


        return false;
    }

    public static boolean isLevelMid(BaseAction action) {
        if (action instanceof LogicElseAction) return true;

        return false;
    }

    public static boolean isLevelEnd(BaseAction action) {
        if (action instanceof LogicEndIfAction) return true;
        if (action instanceof EndIfFileAction) return true;

        if (action instanceof HoldKeyPressEndAction) return true;

        if (action instanceof IterateFilesFromFolderEndAction) return true;
        if (action instanceof LogicRepeatAmountEndAction) return true;

        return false;
    }

    public Node getToolBoxCore() {
        return getToolBoxCore(null);
    }


    /**
     *
     *
     * @param listener - click events for GUI components
     * @return
     */
    public Node getToolBoxCore(ToolboxBuilder.ToolboxListener listener) {
        HBox toolbox = null;


        // Slider and dial connector actions get only the enable toggle and the docs link. Every
        // other action also gets a run button.
        if (hasDialConnector() || hasSliderConnector()) {
            toolbox = new ToolboxBuilder(this)
                    .addVisibilityToggle() //enabled / disabled
                    .addDocsLinkIfPresent()
                    .build();
        } else {
            toolbox = new ToolboxBuilder(this)
                    .addVisibilityToggle() //enabled / disabled
                    .addDocsLinkIfPresent()
                    .addRun()
                    .build();

        }






        return toolbox;
    }

    /**
     * The wrapper is held only for showing and hiding; both methods do nothing until it is set.
     */
    public void setToolboxWrapper(Node val) {
        this.toolboxWrapper = val;
    }

    public void hideToolboxWrapper() {
        if (this.toolboxWrapper != null) {
            this.toolboxWrapper.setVisible(false);
        }
    }

    public void showToolboxWrapper() {
        if (this.toolboxWrapper != null) {
            this.toolboxWrapper.setVisible(true);
        }
    }

    public interface ToolBoxListener {
        void onEnabledChanged(boolean enabled);
        void onRunTriggered();
    }


    /**
     *
     * @param currentEvent
     * @param registry
     * @param x
     * @param y
     * @param localStates
     * @return 0 = unknown, only triggers were on lvl 0 but not evaluated, 1 = event got triggered, 2 = event did not get triggered
     */
    public int evaluate(BaseEventMsg currentEvent, TemplatePage registry, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        // The default is EVAL_UNKNOWN, so an action that does not override this never reports a
        // trigger.
        return EVAL_UNKNOWN;
    }



    /**
     * An action used inside an event is invalid on the root level unless it is an event itself.
     *
     * @return
     */
    public boolean isValid() {
        // Example: an action placed in an event with level 0 and no event flag is invalid. The
        // same action at level 1, or an event at level 0, is valid.
        if (isUsedInEvent && level == 0 && !isEvent()) {
            return false;
        }
        return true;
    }

    public String getInvalidMessage() {
        // Uses the same condition as isValid so the message and the flag agree; the two must
        // change together.
        if (isUsedInEvent && level == 0 && !isEvent()) {
            return Messages.getString("Action.msg_action_does_not_have_parent_event");
        }
        return "Nothing wrong with this action";
    }

}
