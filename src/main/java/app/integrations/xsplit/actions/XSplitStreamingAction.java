/*
 * Starts or stops an XSplit broadcast on one output. The action type is an int, 1 starts and 2
 * stops, and the broadcaster names the output like the XSplitApi.BROADCAST_TYPE_* values. doAction
 * posts both in a SetXSplitStreamingStateMessage, which the connection thread sends as the start
 * or stop broadcast command. Both values are saved by hand next to the type tag and the enabled
 * flag; the editor row offers the two choices and the outputs.
 */
package app.integrations.xsplit.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.XSplitApi;
import app.integrations.xsplit.msg.SetXSplitStreamingStateMessage;
import app.utils.PubSub;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class XSplitStreamingAction extends BaseAction {

    private static final long serialVersionUID = 4619820370655114592L;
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

    public static final String TYPE = "XSPLIT_STREAMING_ACTION";
    private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions");
    public static final int THEME_COLOR_INDEX = 18;

    public static final int ACTION_TYPE_START = 1;
    public static final int ACTION_TYPE_STOP = 2;

    private static final String KEY_ACTION_TYPE = "KEY_ACTION_TYPE";
    private static final String KEY_BROADCASTER = "KEY_BROADCASTER";

    private int actionType = ACTION_TYPE_START;
    private String broadcaster = XSplitApi.BROADCAST_TYPE_TWITCH;

    public XSplitStreamingAction() {
        super();
        setInfo("kColorIndex", THEME_COLOR_INDEX);
    }

    @Override
    public void doAction(final LocalStates localStates) {
        PubSub.get().post(new SetXSplitStreamingStateMessage(actionType, broadcaster));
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
        jsonObject.put(KEY_BROADCASTER, broadcaster);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(KEY_ACTION_TYPE)) {
            actionType = jsonObject.optInt(KEY_ACTION_TYPE, ACTION_TYPE_START);
        }
        if (jsonObject.has(KEY_BROADCASTER)) {
            broadcaster = jsonObject.optString(KEY_BROADCASTER, XSplitApi.BROADCAST_TYPE_TWITCH);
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
        return getPairByIndex(actionType).getValue() + " " + broadcaster;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public int getStreamingType() {
        return actionType;
    }

    public void setStreamingType(int actionType) {
        this.actionType = actionType;
    }

    public String getBroadcaster() {
        return broadcaster;
    }

    public void setBroadcaster(String broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * The streaming outputs XSplit reports; local recording has its own action.
     */
    private static ArrayList<String> getBroadcasters() {
        ArrayList<String> broadcasters = new ArrayList<>();
        broadcasters.add(XSplitApi.BROADCAST_TYPE_TWITCH);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_YOUTUBE);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_FACEBOOK);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_RESTREAM);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_PERISCOPE);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_YOUNOW);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_USTREAM);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_GOODGAME);
        broadcasters.add(XSplitApi.BROADCAST_TYPE_CUSTOM_RTMP);
        return broadcasters;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(getPairByIndex(ACTION_TYPE_START));
        options.add(getPairByIndex(ACTION_TYPE_STOP));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, getTypeString());
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairByIndex(actionType), options, (newValue) -> {
            setStreamingType(((IntStringPair) newValue).getKey());
        });
        container.addList(InlineActionContainer.SECTION_END, String.class, broadcaster, getBroadcasters(), (newValue) -> {
            if (newValue != null) {
                setBroadcaster((String) newValue);
            }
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
