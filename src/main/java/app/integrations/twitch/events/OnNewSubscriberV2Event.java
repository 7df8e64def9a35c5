/*
 * Defines a second form of the new-subscriber event filter that keeps a single setting in the base
 * action's data map instead of fields: which kind of subscription fires it. The constructor
 * registers descriptive info and a default of 2, evaluate reads the setting for each
 * TwitchNewSubscriberV2Event, and getActionLayout shows a drop-down whose choice is written back
 * through updateData.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchNewSubscriberV2Event;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnNewSubscriberV2Event extends BaseAction {

    public static String TYPE = "TWITCH_ON_SUBSCRIPTION_V2_EVENT";
    private static final String KEY_SUB_TYPE = "kST";
    /**
     * Static list of the three choices shared by every instance; each key is the option value that
     * evaluate compares, so a new entry also needs a matching branch there.
     */
    public static ArrayList<IntStringPair> subTypes = new ArrayList<>();
    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        subTypes.add(new IntStringPair(0, Messages.getString("Twitch.Events.NewSubscriber.type_normal_sub")));
        subTypes.add(new IntStringPair(1, Messages.getString("Twitch.Events.NewSubscriber.type_gift_sub")));
        subTypes.add(new IntStringPair(2, Messages.getString("Twitch.Events.NewSubscriber.type_normal_or_gift_sub")));

        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public OnNewSubscriberV2Event() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "Twitch On New Subscriber");
        this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_new_subscription"));
        this.setInfo("kCI", 11);
        this.setInfo("kColorIndex", 0);
        this.setInfo("kIsEvent", true);
        this.setInfo("kIsEdit", false);
        this.setInfo("kIsOnHoldReady", false);
        this.setInfo("link_ref", "twitch-v2-on-new-subscriber");
        // Default 2 means the event fires for both normal and gift subscriptions until the user
        // picks another option.
        addData(KEY_SUB_TYPE, 2);
    }

    @Override
    public String getDescription(int type) {
        return "";
    }

    @Override
    public void doAction(LocalStates localStates) {

    }

    // Option 0 = normal subs only, 1 = gift subs only, 2 = both; returns 1 on match, otherwise 2.
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y,
            LocalStates localStates, MobileConnection mobileConnection) {
        if (trigger instanceof TwitchNewSubscriberV2Event eventNewSubscriber) {
            // The cast assumes the stored value is an Integer; the branches below handle 0, 1 and
            // 2, and any other value returns 2. For example option 1 with a non-gift sub matches
            // no branch and returns 2.
            int option = (Integer) getData(KEY_SUB_TYPE);

            if (option == 2) {
                return EVAL_TRIGGERED;
            }
            if (option == 1 && eventNewSubscriber.isGift()) {
                return EVAL_TRIGGERED;
            }
            if (option == 0 && eventNewSubscriber.isGift() == false) {
                return EVAL_TRIGGERED;
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Twitch.event_label_on_new_subscriber_prefix_sub_type"));
        // The initial selection is the list entry whose key equals the stored option; picking
        // another entry stores its key, which evaluate reads on the next event.
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_SUB_TYPE), subTypes),
                subTypes, (newValue) -> {
                    updateData(KEY_SUB_TYPE, ((IntStringPair) newValue).getKey());
                });
        return container;
    }

}
