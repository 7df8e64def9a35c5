/*
 * Trigger for OBS media playback events on a named input, matched against one of eight event ids.
 * It sets the kUsesER info flag, and evaluate accepts only EventRegistryTriggerMsg messages whose
 * id is this class's TYPE. It then compares their inputName and eventId data with the stored input
 * name and chosen event id. getActionLayout offers a searchable list of current OBS source names
 * and a list built from the shared options table, each writing straight back to the data keys.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsMediaPlaybackEvent extends BaseAction {

    public static String TYPE = "OBS_MEDIA_PLAYBACK_CHANGE_EVENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Shared static table of event ids 0 to 7 with localized labels; the stored event id is one of
     * these keys, and the layout finds its entry with IntStringPair.getFromIntValue.
     */
    public static final ArrayList<IntStringPair> options;

    public static final String KEY_INPUT_NAME = "kVN";
    public static final String KEY_EVENT_ID = "kVT";

    /**
     * Keys into the incoming message's data, separate from this action's own kVN and kVT data
     * keys.
     */
    public static final String DATA_KEY_INPUT_NAME = "inputName";
    public static final String DATA_KEY_EVENT_ID = "eventId";

    static {
        options = new ArrayList<>();
        options.add(new IntStringPair(0, Messages.getString("Generic.started")));
        options.add(new IntStringPair(1, Messages.getString("Generic.stopped")));
        options.add(new IntStringPair(2, Messages.getString("General_play")));
        options.add(new IntStringPair(3, Messages.getString("General_pause")));
        options.add(new IntStringPair(4, Messages.getString("General_stop")));
        options.add(new IntStringPair(5, Messages.getString("General_restart")));
        options.add(new IntStringPair(6, Messages.getString("General_next")));
        options.add(new IntStringPair(7, Messages.getString("General_previous")));
    }

    /**
     * Constructor
     */
    public OnObsMediaPlaybackEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "When OBS Media Source Playback Event"); //$NON-NLS-1$
        setInfo("kMN", Messages.getString("OBS.MenuItem_when_media_playback"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("kUsesER", true);
        setInfo("link_ref", "obs-when-media-playback-event");
        addData(KEY_INPUT_NAME, "");
        // Defaults to event id 0, the first entry in options.
        addData(KEY_EVENT_ID, 0);
    }

    public void doAction(LocalStates localStates) {
        // do nothing.. this one only acts on events and evaluates them
    }

    /*
     * Return the action type as a String
     */
    public String getActionType() {
        return TYPE;
    }

    /*
     * Return 1 when it matches, otherwise 2
     */
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        if (trigger instanceof EventRegistryTriggerMsg) {
            EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg) trigger;
            if (triggerEvent.getId() == OnObsMediaPlaybackEvent.TYPE) {
                String inputName = (String) getData(KEY_INPUT_NAME);
                int eventId = (Integer) getData(KEY_EVENT_ID);

                // The message must carry inputName as a String and eventId as an Integer; a
                // missing eventId makes the unboxing to int throw.
                String incomingInputName = (String) triggerEvent.getData(DATA_KEY_INPUT_NAME);
                int incomingEventId = (Integer) triggerEvent.getData(DATA_KEY_EVENT_ID);

                // Both must agree: the input name ignoring case and the event id exactly. Example:
                // stored "Clip" with id 3 matches incoming "clip" with 3 but not "clip" with 2.
                if (inputName.equalsIgnoreCase(incomingInputName)) {
                    if (eventId == incomingEventId) {
                        return EVAL_TRIGGERED;
                    }
                }

            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    /*
     * Return the layout for the ui builder.
     */
    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsMediaPlaybackEvent.prefix_input_name"));
        // Source names are fetched when the layout is built, so sources added afterwards appear
        // only in a newly built layout.
        container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_INPUT_NAME), Obs.get().getSourcesStrings(), (newValue) -> updateData(KEY_INPUT_NAME, (String) newValue));
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsMediaPlaybackEvent.prefix_option"));
        // Selecting an entry stores only its integer key, which evaluate compares with the
        // incoming eventId.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_EVENT_ID), options), options, (newvalue) -> updateData(KEY_EVENT_ID, ((IntStringPair) newvalue).getKey()));
        return container;
    }

}
