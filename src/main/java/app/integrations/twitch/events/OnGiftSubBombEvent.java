/*
 * Defines a Twitch gift-sub-bomb event block that keeps its settings in the base action's data
 * store under short keys: a tier and an inclusive low and high amount. The constructor seeds
 * defaults. The layout builds a tier list and two integer pickers that write straight back to
 * those keys, and writeLogLine and getDescription read the same keys for text. Matching is split:
 * the six-argument evaluate checks only the message type, while evaluate(TwitchGiftSubBombMsg)
 * applies the tier and amount range to a concrete message.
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
import app.integrations.twitch.msg.TwitchGiftSubBombMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnGiftSubBombEvent extends BaseAction {

    public static String TYPE = "TWITCH_ON_GIFT_SUB_BOMB_EVENT";

    /**
     * Static, so it is shared by every instance; the block below fills it once at class load.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);

        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);

    }

    /**
     * The constructor, both evaluate paths, writeLogLine and the layout callbacks must all use
     * these same keys, or reads will not see what the pickers stored.
     */
    private static final String KEY_TIER = "kT";
    private static final String KEY_LOW = "kS";
    private static final String KEY_HIGH = "kE";

    public OnGiftSubBombEvent(){
        setInfo("kActionType", TYPE);
        setInfo("kName", "Twitch On Gift Sub Bomb");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_gift_sub_bomb"));
        setInfo("kCI", 11);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "twitch-when-gift-sub-bomb");

        // Defaults are tier 1000 and an amount range of 1 to 5, so a fresh block matches tier-1000
        // bombs of one to five gifts.
        addData(KEY_TIER, 1000);
        addData(KEY_LOW, 1);
        addData(KEY_HIGH, 5);
    }

    /**
     * Returns true only when the tier matches, or the stored tier is 99, and the amount lies in
     * [low, high] inclusive. Example: with tier 99, low 1 and high 5, a tier-2000 message of
     * amount 5 passes, while amount 6 fails the high check. The casts assume the stored values are
     * Integers.
     */
    public boolean evaluate(TwitchGiftSubBombMsg in) {

        int tier = (int) getData(KEY_TIER);
        int low = (int) getData(KEY_LOW);
        int high = (int) getData(KEY_HIGH);

        // 99 matches any tier, which is the "all" entry offered in the layout's tier list.
        if(in.getTier() != tier && tier != 99) {
            return false;
        }

        // If low was set above high, no amount can pass both this check and the next one.
        if(in.getAmount() < low) {
            return false;
        }

        if(in.getAmount() > high) {
            return false;
        }

        return true;
    }

    @Override
    public String writeLogLine() {

        int tier = (int) getData(KEY_TIER);
        int low = (int) getData(KEY_LOW);
        int high = (int) getData(KEY_HIGH);

        return Messages.getString("Twitch.event_label_on_gift_sub_bomb") + " of tier ( " + tier + " ) between (including) " + low + " and (including) " + high;
    }

    @Override
    public String getDescription(int type) {
        return writeLogLine();
    }

    @Override
    public void doAction(LocalStates localStates) { /*This should never be called for an event*/ }

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int button_type, int button_index, LocalStates localStates, MobileConnection mobileConnection) {

        if(trigger instanceof TwitchGiftSubBombMsg) {
           return EVAL_TRIGGERED;
        }

        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(int lineIndex, int blockIndex, int posOnLine, int blockMenuColorIndex, int blockColorIndex) {

        InlineActionContainer ac = new InlineActionContainer(this);

        ac.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Twitch.event_gift_sub_bomb_prefix")); // On gift sub bomb event

        // These keys must match the cases in getCurrentTierIntStringPair so that the stored tier
        // can be shown as the current selection.
        ArrayList<IntStringPair> values_tier = new ArrayList<>();
        values_tier.add(new IntStringPair(1000, Messages.getString("Twitch.sub_tier_one")));
        values_tier.add(new IntStringPair(2000, Messages.getString("Twitch.sub_tier_two")));
        values_tier.add(new IntStringPair(3000, Messages.getString("Twitch.sub_tier_three")));
        values_tier.add(new IntStringPair(99, Messages.getString("Twitch.sub_tier_all")));

        // Choosing an entry stores only its integer key under KEY_TIER. The two pickers below each
        // allow 1 to 2000 in steps of 1 and store their values independently of each other.
        ac.addList(InlineActionContainer.SECTION_MIDDLE,
                IntStringPair.class,
                getCurrentTierIntStringPair((int) getData(KEY_TIER)),
                values_tier,
                val -> updateData(KEY_TIER, ((IntStringPair) val).getKey()));

        // between and including
        ac.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.event_gift_sub_bomb_label_between_including"));

        // low threshold
        ac.addIntegerPicker(
                InlineActionContainer.SECTION_MIDDLE,
                (int)this.getData(KEY_LOW),
                1,
                2000, 1,
                val -> this.updateData(KEY_LOW, val)
            );

        // and including
        ac.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.event_gift_sub_bomb_label_and_including"));

        // top threshold
        ac.addIntegerPicker(
                InlineActionContainer.SECTION_MIDDLE,
                (int)this.getData(KEY_HIGH),
                1,
                2000, 1,
                val -> this.updateData(KEY_HIGH, val)
        );

        ac.addLabel(InlineActionContainer.SECTION_END, "");

        return ac;
    }

    /**
     * Builds a fresh pair for the stored tier so the list can show the current value; any value
     * other than 1000, 2000, 3000 or 99 gives null.
     */
    private IntStringPair getCurrentTierIntStringPair(int data) {
        switch (data) {
            case 1000: return new IntStringPair(1000, Messages.getString("Twitch.sub_tier_one"));
            case 2000: return new IntStringPair(2000, Messages.getString("Twitch.sub_tier_two"));
            case 3000: return new IntStringPair(3000, Messages.getString("Twitch.sub_tier_three"));
            case 99: return new IntStringPair(99, Messages.getString("Twitch.sub_tier_all"));
        }
        return null;
    }
}
