/*
 * Matches state-change messages for the media-request widget show-on-stream state against a show
 * or hide choice kept under KEY_OPTION. The constructor stores the event info and a default choice
 * of 1. getActionLayout offers the two choices and writes the pick back under the same key.
 * evaluate then compares each incoming value against it, and getDescription labels it through
 * getPairFromId.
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

public class StreamElementsOnMediaRequestWidgetShowHideEvent extends BaseAction {
    public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_WIDGET_EVENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    public static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnMediaRequestWidgetShowHideEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request Widget Show / Hide Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_widget_showhide_event"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // Starting at 1 means a new event matches the show state, an incoming "On".
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(final int type) {
        int val = (int) getData(KEY_OPTION);
        // A stored 1 shows the show label; anything else shows the hide label.
        return "When SE.Live Media Requests widget change to " + getPairFromId(val).getValue();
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
        // Non-state-change messages skip all checks and return 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;
            final String value = triggerEvent.getStringValue();
            if (value == null) {
                // A null value cannot be mapped to show or hide, so it is treated as no match.
                return EVAL_NOT_TRIGGERED;
            }

            final int userDefinedState = (int) getData(KEY_OPTION);
            final String idOfEvent = triggerEvent.getId();

            // Map the state value onto the option ids of the list (1 = show, 2 = hide)
            int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;

            // Incoming "On" in any case means show (1); every other string means hide (2). With
            // option 2 selected, "Off", "" or any unknown text all pass this check.
            if (valueOfEvent == userDefinedState) {
                // Only the show-on-stream id counts, compared ignoring case; every other path
                // through the method returns 2.
                if (idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-show-on-stream")) {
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
        alertActions.add(new IntStringPair(1, Messages.getString("General.show")));
        alertActions.add(new IntStringPair(2, Messages.getString("General.hide")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsOnMediaRequestWidgetShowHideEvent.prefix"));
        // The handler stores the chosen key, so evaluate and getDescription use the new pick from
        // their next call.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, newvalue -> {updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());});

        return container;
    }

    private IntStringPair getPairFromId(int id) {
        // Ids other than 1, such as 0 or 3, map to the hide pair, matching how evaluate treats
        // them as not 1.
        switch (id) // @formatter:off
        {
            case 1: return new IntStringPair(1, Messages.getString("General.show"));

            default: return new IntStringPair(2, Messages.getString("General.hide"));
        } // @formatter:on
    }

    public int getValue() {
        return (int) getData(KEY_OPTION);
    }

}
