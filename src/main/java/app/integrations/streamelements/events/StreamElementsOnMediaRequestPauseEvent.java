/*
 * Matches state-change messages for the media-request play/pause state against a paused or
 * unpaused choice the user stores under KEY_OPTION. The constructor seeds that option with 1. The
 * list in getActionLayout overwrites it. evaluate compares it with the incoming value, and
 * getDescription turns it back into a label through getPairFromId.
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

public class StreamElementsOnMediaRequestPauseEvent extends BaseAction {
    public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_PAUSE_EVENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    public static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnMediaRequestPauseEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request Pause Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_paused_event"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // The default of 1 corresponds to the paused entry and to an incoming value of "On".
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(final int type) {
        // A stored value other than 1 shows the unpaused label, even if it is not 2.
        int val = (int) getData(KEY_OPTION);
        return "When SE.Live Media Requests is " + getPairFromId(val).getValue();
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
        // Messages that are not state changes never match and reach the final return of 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;
            final String value = triggerEvent.getStringValue();
            if (value == null) {
                // Without a string value there is nothing to compare, so the event does not match.
                return EVAL_NOT_TRIGGERED;
            }

            final int userDefinedState = (int) getData(KEY_OPTION);
            final String idOfEvent = triggerEvent.getId();

            // Map the state value onto the option ids of the list (1 = paused, 2 = unpaused)
            int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;

            // With option 2, any value other than "On" passes here, including "Off" or an empty
            // string. With option 1 only "on" in some letter case passes.
            if (valueOfEvent == userDefinedState) {
                // The id check comes after the value check, so a matching value from any other
                // state id still returns 2.
                if (idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-play-pause")) {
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
        alertActions.add(new IntStringPair(1, Messages.getString("General.paused")));
        alertActions.add(new IntStringPair(2, Messages.getString("General.unpaused")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsOnMediaRequestPauseEvent.prefix"));
        // The chosen pair's key is written back under KEY_OPTION. The next evaluate call then
        // compares against the new choice.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, newvalue -> {updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());});

        return container;
    }

    private IntStringPair getPairFromId(int id) {
        // Ids 1 and 2 match the two list entries built in getActionLayout; any other id falls to
        // the unpaused pair.
        switch (id) // @formatter:off
        {
            case 1: return new IntStringPair(1, Messages.getString("General.paused"));

            default: return new IntStringPair(2, Messages.getString("General.unpaused"));
        } // @formatter:on
    }

    public int getValue() {
        return (int) getData(KEY_OPTION);
    }

}
