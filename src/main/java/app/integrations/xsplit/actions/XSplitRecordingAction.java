/*
 * Starts or stops the local recording in XSplit. The action type is an int, 1 starts and 2 stops,
 * and doAction posts it in a SetXSplitRecordingStateMessage, which the connection thread sends as
 * the recording command. The type is saved by hand under KEY_ACTION_TYPE next to the type tag and
 * the enabled flag; the editor row offers the two choices.
 */
package app.integrations.xsplit.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.msg.SetXSplitRecordingStateMessage;
import app.utils.PubSub;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class XSplitRecordingAction extends BaseAction {

    private static final long serialVersionUID = -2389315804750381966L;
    /**
     * Fixed integer codes shared with the other XSplit actions, added once at class load.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "XSPLIT_START_RECORDING_ACTION";
    private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_xsplit_recording_actions");
    public static final int THEME_COLOR_INDEX = 18;

    public static final int ACTION_TYPE_START = 1;
    public static final int ACTION_TYPE_STOP = 2;

    private static final String KEY_ACTION_TYPE = "KEY_ACTION_TYPE";

    private int actionType = ACTION_TYPE_START;

    public XSplitRecordingAction() {
        super();
        setInfo("kColorIndex", THEME_COLOR_INDEX);
    }

    @Override
    public void doAction(final LocalStates localStates) {
        PubSub.get().post(new SetXSplitRecordingStateMessage(actionType));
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
        jsonObject.put(KEY_ACTION_TYPE, actionType);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(KEY_ACTION_TYPE)) {
            actionType = jsonObject.optInt(KEY_ACTION_TYPE, ACTION_TYPE_START);
        }
        if (jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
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
        return getPairByIndex(actionType).getValue();
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public int getRecordingType() {
        return actionType;
    }

    public void setRecordingType(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(getPairByIndex(ACTION_TYPE_START));
        options.add(getPairByIndex(ACTION_TYPE_STOP));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, getTypeString());
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(actionType), options, (newValue) -> {
            setRecordingType(((IntStringPair) newValue).getKey());
        });
        return container;
    }

    private IntStringPair getPairByIndex(int index) {
        switch (index) {
            case ACTION_TYPE_STOP:
                return new IntStringPair(ACTION_TYPE_STOP, Messages.getString("General_stop"));
            default:
                return new IntStringPair(ACTION_TYPE_START, Messages.getString("General_start"));
        }
    }
}
