/*
 * Matches state-change messages for the media-request video state against an on or off choice held
 * under KEY_OPTION. The constructor seeds the choice with 1, and the list in getActionLayout
 * updates it. evaluate checks both the incoming value and the source id, returning 1 only when
 * both agree with that choice and 2 otherwise. getDescription and getPairFromId turn the stored
 * number into a label.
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

public class StreamElementsOnMediaRequestVideoEvent extends BaseAction {
    public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_VIDEO_EVENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    public static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnMediaRequestVideoEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request Video Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_video_event"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // With the default of 1, the event matches an incoming "On" until the user changes it.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(final int type) {
        int val = (int) getData(KEY_OPTION);
        // A stored 1 reads as on; every other number reads as off.
        return "When SE.Live Media Requests Video is " + getPairFromId(val).getValue();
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
        // Only state-change messages can match; others fall through to the final return of 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;
            final String value = triggerEvent.getStringValue();
            if (value == null) {
                // A missing value is treated as no match, before the stored option is even read.
                return EVAL_NOT_TRIGGERED;
            }

            final int userDefinedState = (int) getData(KEY_OPTION);
            final String idOfEvent = triggerEvent.getId();

            // Map the state value onto the option ids of the list (1 = on, 2 = off)
            int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;

            // For example, value "on" gives 1. That passes with option 1 and fails with option 2,
            // while "off" does the reverse.
            if (valueOfEvent == userDefinedState) {
                // The same value under a different id does not match, because the id must equal
                // the video entry, ignoring case.
                if (idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-video")) {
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
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsOnMediaRequestVideoEvent.prefix"));
        // The selection handler stores the entry's key, 1 or 2, so evaluate sees the new choice on
        // its next call.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, newvalue -> {updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());});

        return container;
    }

    private IntStringPair getPairFromId(int id) {
        // Any id besides 1, including values never offered by the list, yields the off pair.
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
