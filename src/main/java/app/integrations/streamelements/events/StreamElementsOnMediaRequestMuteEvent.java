/*
 * Acts as an event trigger that matches when the StreamElements media-request mute state changes
 * to the state the user picked. A single stored option is 1 for muted or 2 for unmuted and seeded
 * to 1. It is edited through a list and read by evaluate, getDescription and getValue. evaluate
 * passes only StateAwareChangeEvent triggers with a non-null string value and the
 * media-request-mute id, mapping "On" to 1 and anything else to 2. doAction has no body, so the
 * class works only through evaluate.
 */
package app.integrations.streamelements.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsOnMediaRequestMuteEvent extends BaseAction {

    public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_MUTE_EVENT";

    /**
     * Filled by the static block with the four codes shared by the event classes here, a different
     * set from the actions.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();
    public static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnMediaRequestMuteEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request Mute Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_mute_event"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        // Default 1 is the muted entry, so a new trigger matches when media requests become muted.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(int type) {
        int val = (int) getData(KEY_OPTION);

        // A stored 1 reads "When SE.Live Media Requests are" followed by the muted label; other
        // values read as unmuted.
        return "When SE.Live Media Requests are " + getPairFromId(val).getValue();
    }

    /**
     * No body: running this item performs nothing, and all matching takes place in evaluate.
     */
    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
    }

    @Override
    public void doAction(LocalStates localStates) {

    }

    // Returns 1 when the media-request-mute state changed to the selected option, 2 otherwise
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {

        // A trigger of any other type drops through to the final 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;

            String value = triggerEvent.getStringValue();

            // A null value also ends in 2 and keeps the equalsIgnoreCase call below from being
            // reached with null.
            if (value != null) {

                int userDefinedState = (int) getData(KEY_OPTION);

                String idOfEvent = triggerEvent.getId();                
                // Only "On" in any letter case becomes 1. "Off", an empty string or any other text
                // becomes 2, so stored option 2 matches all of them.
                int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;

                // The value and the fixed media-request-mute id must both match. The same value
                // under the alerts-mute id returns 2.
                if (valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-mute")) {
                    return EVAL_TRIGGERED;
                }
            }
        }

        return EVAL_NOT_TRIGGERED;        
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> alertActions = new ArrayList();
        alertActions.add(new IntStringPair(1, Messages.getString("General_muted")));
        alertActions.add(new IntStringPair(2, Messages.getString("General_unmuted")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsOnMediaRequestMuteEvent.prefix"));
        // Selection stores only the pair's integer key, so the option stays 1 or 2.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) this.getData(KEY_OPTION)), alertActions, (newvalue) -> {
            updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
        });
        return container;
    }

    /**
     * Every id but 1 maps to the unmuted pair with key 2, consistent with evaluate treating any
     * value other than "On" as 2.
     */
    private IntStringPair getPairFromId(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, Messages.getString("General_muted"));
            default:
                return new IntStringPair(2, Messages.getString("General_unmuted"));
        }
    }

    /**
     * Returns the raw stored option without mapping it to a label.
     */
    public int getValue() {
        return (int) getData(KEY_OPTION);
    }

}
