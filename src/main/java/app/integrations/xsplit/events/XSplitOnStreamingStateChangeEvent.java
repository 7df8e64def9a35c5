/*
 * Event that matches when an XSplit output goes live or stops, as the user chose. The connection
 * publishes one state per output: STATE_XSPLIT_<output>_STREAMING with "Live" or "Not Live", and
 * STATE_XSPLIT_RECORDING with "Recording" or "Not Recording" for local recording. evaluate compares
 * awareness changes of the chosen output's state with the stored choice. The output, named like
 * the XSplitApi.BROADCAST_TYPE_* values, and the choice are serialised by hand. doAction is empty,
 * since the class only decides whether to fire.
 */
package app.integrations.xsplit.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateInfo;
import app.core.states.States;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.XSplitApi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class XSplitOnStreamingStateChangeEvent extends BaseAction {

    private static final long serialVersionUID = -8815217460294371562L;

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public static final String TYPE = "XSPLIT_STREAMING_EVENT";
    private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions");
    public static final int THEME_COLOR_INDEX = 0;

    private static final String KEY_BROADCASTER = "KEY_BROADCASTER";
    private static final String KEY_IS_LIVE = "KEY_IS_LIVE";

    private String broadcaster = XSplitApi.BROADCAST_TYPE_TWITCH;
    /**
     * True fires when the output goes live (or starts recording), false when it stops.
     */
    private boolean isLive = true;

    public XSplitOnStreamingStateChangeEvent() {
        super();
        setInfo("kColorIndex", THEME_COLOR_INDEX);
        setInfo("kIsEvent", true);
    }

    @Override
    public void doAction(LocalStates localStates) {
    }

    /*
     * Return 1 when the chosen output changed to the chosen state, otherwise 2
     */
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent event = (StateAwareChangeEvent) trigger;
            String id = event.getId();
            String value = event.getStringValue();
            StateInfo state = getStateOfBroadcaster(broadcaster);
            if (state != null && id != null && value != null && id.equalsIgnoreCase(state.id)
                    && value.equalsIgnoreCase(getExpectedValue())) {
                return EVAL_TRIGGERED;
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    /**
     * The value the connection writes for the chosen output and state.
     */
    private String getExpectedValue() {
        if (XSplitApi.BROADCAST_TYPE_LOCAL_RECORDING.equalsIgnoreCase(broadcaster)) {
            return isLive ? XSplitApi.STATE_RECORDING_ON : XSplitApi.STATE_RECORDING_OFF;
        }
        return isLive ? XSplitApi.STATE_STREAMING_ON : XSplitApi.STATE_STREAMING_OFF;
    }

    /**
     * The state the connection updates for an output; null for a name it does not know.
     */
    private static StateInfo getStateOfBroadcaster(String broadcaster) {
        if (broadcaster == null) {
            return null;
        }
        switch (broadcaster) {
            case XSplitApi.BROADCAST_TYPE_LOCAL_RECORDING:
                return States.STATE_XSPLIT_RECORDING;
            case XSplitApi.BROADCAST_TYPE_TWITCH:
                return States.STATE_XSPLIT_TWITCH_STREAMING;
            case XSplitApi.BROADCAST_TYPE_FACEBOOK:
                return States.STATE_XSPLIT_FACEBOOK_STREAMING;
            case XSplitApi.BROADCAST_TYPE_YOUTUBE:
                return States.STATE_XSPLIT_YOUTUBE_STREAMING;
            case XSplitApi.BROADCAST_TYPE_RESTREAM:
                return States.STATE_XSPLIT_RESTREAM_STREAMING;
            case XSplitApi.BROADCAST_TYPE_PERISCOPE:
                return States.STATE_XSPLIT_PERISCOPE_STREAMING;
            case XSplitApi.BROADCAST_TYPE_YOUNOW:
                return States.STATE_XSPLIT_YOUNOW_STREAMING;
            case XSplitApi.BROADCAST_TYPE_USTREAM:
                return States.STATE_XSPLIT_USTREAM_STREAMING;
            case XSplitApi.BROADCAST_TYPE_GOODGAME:
                return States.STATE_XSPLIT_GOODGAME_STREAMING;
            case XSplitApi.BROADCAST_TYPE_CUSTOM_RTMP:
                return States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING;
            default:
                return null;
        }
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
        jsonObject.put(KEY_BROADCASTER, broadcaster);
        jsonObject.put(KEY_IS_LIVE, isLive);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(KEY_BROADCASTER)) {
            broadcaster = jsonObject.optString(KEY_BROADCASTER, XSplitApi.BROADCAST_TYPE_TWITCH);
        }
        if (jsonObject.has(KEY_IS_LIVE)) {
            isLive = jsonObject.optBoolean(KEY_IS_LIVE, true);
        }
        if (jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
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
        return broadcaster + " - " + getExpectedValue();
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

    public String getBroadcaster() {
        return broadcaster;
    }

    public void setBroadcaster(String broadcaster) {
        this.broadcaster = broadcaster;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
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
        broadcasters.add(XSplitApi.BROADCAST_TYPE_LOCAL_RECORDING);

        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(1, Messages.getString("General_on")));
        options.add(new IntStringPair(2, Messages.getString("General_off")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, PRETTY_TYPE);
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, broadcaster, broadcasters, (newValue) -> {
            if (newValue != null) {
                setBroadcaster((String) newValue);
            }
        });
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue(isLive ? 1 : 2, options), options, (newValue) -> {
            setLive(((IntStringPair) newValue).getKey() == 1);
        });
        return container;
    }
}
