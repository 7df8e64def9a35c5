/*
 * Event that matches when XSplit switches to the chosen scene, or, with the "is not" option, to
 * any other scene. The connection stores the current scene's name under
 * STATE_ID_ON_XSPLIT_SCENE_CHANGED, and evaluate compares state changes of that id with the stored
 * scene name. The name and the option are serialised by hand in toJson and read back in
 * fromJsonString. doAction is empty, since the class only decides whether to fire.
 */
package app.integrations.xsplit.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.localevents.StateChangeEvent;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.XSplitApi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class XSplitOnSceneChangeEvent extends BaseAction {

    private static final long serialVersionUID = 6394701268405126275L;

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public static final String TYPE = "ON_XSPLIT_SCENE_CHANGE";
    private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_scene_change");
    public static final int THEME_COLOR_INDEX = 0;

    public static final String STATE_ID = "STATE_ID_ON_XSPLIT_SCENE_CHANGED";

    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
    private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

    private String sceneName = "";
    /**
     * False fires on the named scene, true on every other scene.
     */
    private boolean doesNotEqual = false;

    public XSplitOnSceneChangeEvent() {
        super();
        setInfo("kColorIndex", THEME_COLOR_INDEX);
        setInfo("kIsEvent", true);
    }

    @Override
    public void doAction(LocalStates localStates) {
    }

    /*
     * Return 1 when the new scene matches the stored condition, otherwise 2
     */
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        if (trigger instanceof StateChangeEvent) {
            StateChangeEvent event = (StateChangeEvent) trigger;
            String id = event.getId();
            String value = event.getStringValue();
            if (id != null && value != null && id.equalsIgnoreCase(STATE_ID)) {
                boolean isSame = value.equals(sceneName);
                if (doesNotEqual != isSame) {
                    return EVAL_TRIGGERED;
                }
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_SCENE_VALUE, sceneName);
        jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(KEY_SCENE_VALUE)) {
            setSceneName(jsonObject.optString(KEY_SCENE_VALUE, ""));
        }
        if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
            doesNotEqual = jsonObject.optBoolean(KEY_IS_NOT_EQUAL, false);
        }
        if (jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String getActionType() {
        return StateChangeEvent.EVENT_TYPE;
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return getCompareOption(doesNotEqual).getValue() + " " + sceneName;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName == null ? "" : sceneName;
    }

    public boolean isDoesNotEqual() {
        return doesNotEqual;
    }

    public void setDoesNotEqual(boolean doesNotEqual) {
        this.doesNotEqual = doesNotEqual;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(getCompareOption(false));
        options.add(getCompareOption(true));

        // The names are those of the scenes XSplit reported when the row is built; a stored name
        // that is not among them is still shown.
        ArrayList<String> scenes = new ArrayList<>(XSplitApi.get().getXsplitScenesNames());

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, PRETTY_TYPE);
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getCompareOption(doesNotEqual), options, (newValue) -> {
            setDoesNotEqual(((IntStringPair) newValue).getKey() == 2);
        });
        container.addList(InlineActionContainer.SECTION_END, String.class, sceneName, scenes, (newValue) -> {
            if (newValue != null) {
                setSceneName((String) newValue);
            }
        });
        return container;
    }

    private IntStringPair getCompareOption(boolean isNotEqual) {
        if (isNotEqual) {
            return new IntStringPair(2, Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
        }
        return new IntStringPair(1, Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
    }
}
