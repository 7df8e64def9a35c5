/*
 * Matches incoming state-change messages for the media-request on/off state against a state the
 * user chooses. The constructor stores the descriptive info and a default option under KEY_OPTION.
 * getActionLayout lets the user change that option. evaluate and getDescription both read the same
 * stored value, so a new choice applies to the next evaluation and to the shown text.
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

public class StreamElementsOnMediaRequestOnOffEvent extends BaseAction {
    public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_ONOFF_EVENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    public static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnMediaRequestOnOffEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request On / Off Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_turned_onoff"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // Option 1 is the default, so a fresh event matches the "On" state until the user picks
        // another entry.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(final int type) {
        int val = (int) getData(KEY_OPTION);
        // getPairFromId turns a stored 1 into the on label and any other number into the off
        // label.
        return "When SE.Live Media Requests are turned " + getPairFromId(val).getValue();
    }

    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
    }

    @Override
    public void doAction(final LocalStates localStates) {
    }

    @Override
    public int evaluate(final BaseEventMsg trigger,
                        final TemplatePage page,
                        final int actionId,
                        final int actionUid,
                        final LocalStates localStates,
                        final MobileConnection mobileConnection
    ) {
        // Any other message type falls through to the final return of 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;
            final String value = triggerEvent.getStringValue();
            if (value == null) {
                // A state change without a string value never matches.
                return EVAL_NOT_TRIGGERED;
            }

            final int userDefinedState = (int) getData(KEY_OPTION);
            final String idOfEvent = triggerEvent.getId();

            // Map the state value onto the option ids of the list (1 = on, 2 = off)
            int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;

            // Only "On", in any letter case, gives 1; "Off", "" or any other text gives 2. So
            // option 1 passes for "ON", and option 2 passes for every other value.
            if (valueOfEvent == userDefinedState) {
                // The value must also come from the media-request id, compared ignoring case. A
                // matching value under any other id still ends in 2.
                if (idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request")) {
                    return EVAL_TRIGGERED;
                }
            }
        }

        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(final int defaultSpace,
                                final int defaultSpaceHalf,
                                final int defaultSpaceSmall,
                                final int defaultBigButton,
                                final int defaultTextButton
    ) {
        ArrayList<IntStringPair> alertActions = new ArrayList<>();
        alertActions.add(new IntStringPair(1, Messages.getString("General_on")));
        alertActions.add(new IntStringPair(2, Messages.getString("General_off")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsOnMediaRequestOnOffEvent.prefix"));
        // Picking an entry stores its key, 1 or 2, under KEY_OPTION, where evaluate and
        // getDescription read it next.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, newvalue -> {updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());});

        return container;
    }

    private IntStringPair getPairFromId(int id) {
        // Only 1 maps to the first pair; 2 and any unexpected stored number, such as 0 or 5, map
        // to the second.
        switch (id) // @formatter:off
        {
            case 1: return new IntStringPair(1, Messages.getString("General_on"));

            default: return new IntStringPair(2, Messages.getString("General_off"));
        } // @formatter:on
    }

    public int getValue() {
        return (int) getData(KEY_OPTION);
    }

}
