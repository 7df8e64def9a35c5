/*
 * Defines an event filter for new Twitch subscriptions: evaluate accepts only a
 * TwitchNewSubscriberEvent whose sub type and tier are both enabled by ten boolean flags. The
 * flags start with defaults, are overwritten from stored JSON by fromJsonString, written back by
 * toJson, and edited through checkboxes built by getActionLayout, whose click handlers write
 * straight into the same fields. Because evaluate reads the fields live, a change in the layout
 * takes effect on the next event with no save step, while keeping it across loads depends on
 * toJson being called afterwards.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class OnNewSubscriberEvent extends BaseAction {
    private static final long serialVersionUID = -424595986400131508L;

    /**
     * Filled once in the static block below with 0, 1, 9 and 3; the set is public and mutable and
     * shared by every instance, so a change made anywhere applies to all of them.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Returned by getActionType as the identifier of this event kind, and also written by toJson
     * under KEY_TYPE.
     */
    public static final String TYPE = "ON_TWITCH_NEW_SUB_EVENT";
    private static final String PRETTY_TYPE = "On Twitch New Sub event";
    public static final int THEME_COLOR_INDEX = 0;
    /**
     * Short JSON keys for the six sub-type flags; toJson and fromJsonString must use the same key
     * for each flag, or stored settings load into the wrong field.
     */
    private static final String KEY_SUB_TYPE_NORMAL = "kSTN";
    private static final String KEY_SUB_TYPE_RESUB = "kSTR";
    private static final String KEY_SUB_TYPE_GIFT = "kSTG";
    private static final String KEY_SUB_TYPE_ANON_GIFT = "kSTAG";
    private static final String KEY_SUB_TYPE_ANON_REGIFT = "kSTARG";
    private static final String KEY_SUB_TYPE_REGIFT = "kSTRG";


    /**
     * JSON keys for the four tier flags, which pair with the tier codes checked in
     * triggersForTier.
     */
    private static final String KEY_SUB_TIER_PRIME = "kTP";
    private static final String KEY_SUB_TIER_ONE = "kT1";
    private static final String KEY_SUB_TIER_TWO = "kT2";
    private static final String KEY_SUB_TIER_THREE = "kT3";
    /**
     * Regift variants default to off and every other type and tier to on, so a fresh instance
     * fires for normal, resub, gift and anonymous gift subs at any tier; fromJsonString keeps
     * these defaults for any key missing from the stored JSON.
     */
    private boolean subTypeNormal = true;
    private boolean subTypeResub = true;
    private boolean subTypeGift = true;
    private boolean subTypeAnonGift = true;
    private boolean subTypeReGift = false;
    private boolean subTypeAnonReGift = false;

    private boolean subTierPrime = true;
    private boolean subTierOne = true;
    private boolean subTierTwo = true;
    private boolean subTierThree = true;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Only the link reference info is set here; the flags keep their field defaults until
     * fromJsonString runs.
     */
    public OnNewSubscriberEvent() {
        this.setInfo("link_ref", "twitch-on-new-subscriber");
    }

    @Override
    public void doAction(LocalStates localStates) {

    }

    // Returns 1 when the event matches the selected sub types and tiers, otherwise 2.
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y,
            LocalStates localStates, MobileConnection mobileConnection) {
        // Type and tier must both pass: for example a resub (type 2) at code 2000 returns 1 only
        // when subTypeResub and subTierTwo are both true, while any other message class, or an
        // unknown type or tier code, falls through to 2.
        if (trigger instanceof TwitchNewSubscriberEvent eventNewSubscriber) {
            if (this.triggersForType(eventNewSubscriber.getSubType())) {
                if (this.triggersForTier(eventNewSubscriber.getTierType())) {
                    return EVAL_TRIGGERED;
                }
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // The enabled state is stored under kIEn alongside the flags; KEY_TYPE is written here but
        // fromJsonString never reads it back.
        object.put("KEY_TYPE", TYPE);
        object.put("kIEn", this.isEnabled());
        object.put(KEY_SUB_TYPE_NORMAL, subTypeNormal);
        object.put(KEY_SUB_TYPE_RESUB, subTypeResub);
        object.put(KEY_SUB_TYPE_GIFT, subTypeGift);
        object.put(KEY_SUB_TYPE_ANON_GIFT, subTypeAnonGift);
        object.put(KEY_SUB_TYPE_ANON_REGIFT, subTypeAnonReGift);
        object.put(KEY_SUB_TYPE_REGIFT, subTypeReGift);
        object.put(KEY_SUB_TIER_PRIME, subTierPrime);
        object.put(KEY_SUB_TIER_ONE, subTierOne);
        object.put(KEY_SUB_TIER_TWO, subTierTwo);
        object.put(KEY_SUB_TIER_THREE, subTierThree);
        return object;
    }

    @Override
    public void fromJsonString(String jsonValues) {
        // Every key is optional: a missing key leaves the current field value, so JSON with fewer
        // keys still loads, while a value that getBoolean cannot read as a boolean throws a
        // JSONException.
        JSONObject array = new JSONObject(jsonValues);
        if (array.has(KEY_SUB_TYPE_NORMAL)) {
            subTypeNormal = array.getBoolean(KEY_SUB_TYPE_NORMAL);
        }
        if (array.has(KEY_SUB_TYPE_RESUB)) {
            subTypeResub = array.getBoolean(KEY_SUB_TYPE_RESUB);
        }
        if (array.has(KEY_SUB_TYPE_GIFT)) {
            subTypeGift = array.getBoolean(KEY_SUB_TYPE_GIFT);
        }
        if (array.has(KEY_SUB_TYPE_ANON_GIFT)) {
            subTypeAnonGift = array.getBoolean(KEY_SUB_TYPE_ANON_GIFT);
        }
        if (array.has(KEY_SUB_TYPE_ANON_REGIFT)) {
            subTypeAnonReGift = array.getBoolean(KEY_SUB_TYPE_ANON_REGIFT);
        }
        if (array.has(KEY_SUB_TYPE_REGIFT)) {
            subTypeReGift = array.getBoolean(KEY_SUB_TYPE_REGIFT);
        }
        // Tier one must be loaded before the prime check below, because the prime fallback copies
        // whatever subTierOne holds at that point; for example JSON with kT1 false and no kTP
        // leaves prime false.
        if (array.has(KEY_SUB_TIER_ONE)) {
            subTierOne = array.getBoolean(KEY_SUB_TIER_ONE);
        }
        if (array.has(KEY_SUB_TIER_TWO)) {
            subTierTwo = array.getBoolean(KEY_SUB_TIER_TWO);
        }
        if (array.has(KEY_SUB_TIER_THREE)) {
            subTierThree = array.getBoolean(KEY_SUB_TIER_THREE);
        }
        if (array.has(KEY_SUB_TIER_PRIME)) {
            subTierPrime = array.getBoolean(KEY_SUB_TIER_PRIME);
        } else {
            // Without a stored prime setting, prime follows tier one.
            if (subTierOne) {
                subTierPrime = true;
            } else {
                subTierPrime = false;
            }
        }
        // Enabled is changed only when kIEn is present; optBoolean then falls back to true if the
        // value cannot be read as a boolean.
        if (array.has("kIEn")) {
            this.setEnabled(array.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "On New Twitch Subcriber Event";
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

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        // Both theme colors become hex strings for the inline CSS: the primary one fills every
        // part of the strip and the dark one is passed on to createCheckBox.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        // Children are added left to right as event label, sub-type column, tier label, tier
        // column; the label's top-left radius of 10 and the tier column's top-right radius of 10
        // round the two outer top corners of the strip.
        HBox line = new HBox(0);
        Label ifPrefix = new Label(Messages.getString("OnNewSubscriberEvent.event_text"));
        ifPrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 10 0 0 0;-fx-padding: 11 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);
        HBox badgeContainer = new HBox();
        badgeContainer.setStyle("-fx-background-color: " + color + ";-fx-padding: 7 5 4 20;-fx-text-fill: #ffffff;");

        VBox firstTypes = new VBox();
        firstTypes.setPadding(new Insets(6, 0, 5, 0));
        firstTypes.setStyle("-fx-background-color: " + color + ";-fx-text-fill: #ffffff;");

        // Each checkbox starts from its field, and its click handler copies the new selection back
        // into that field, so evaluate and toJson see the change at once with no separate apply
        // step.
        CheckBox cbSub = createCheckBox(Messages.getString("Twitch.sub_type_normal"), color, colorSecond);
        cbSub.setSelected(subTypeNormal);
        cbSub.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTypeNormal = cbSub.isSelected();
            }
        });

        CheckBox cbReSub = createCheckBox(Messages.getString("Twitch.sub_type_resub"), color, colorSecond);
        cbReSub.setSelected(subTypeResub);
        cbReSub.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTypeResub = cbReSub.isSelected();
            }
        });

        CheckBox cbGiftSub = createCheckBox(Messages.getString("Twitch.sub_type_gift_sub"), color, colorSecond);
        cbGiftSub.setSelected(subTypeGift);
        cbGiftSub.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTypeGift = cbGiftSub.isSelected();
            }
        });

        CheckBox cbGiftAnon = createCheckBox(Messages.getString("Twitch.sub_type_anon_gift_sub"), color, colorSecond);
        cbGiftAnon.setSelected(subTypeAnonGift);
        cbGiftAnon.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTypeAnonGift = cbGiftAnon.isSelected();
            }
        });

        CheckBox cbReGiftAnon = createCheckBox(Messages.getString("Twitch.sub_type_anon_regift_sub"), color,
                colorSecond);
        cbReGiftAnon.setSelected(subTypeAnonReGift);
        cbReGiftAnon.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTypeAnonReGift = cbReGiftAnon.isSelected();
            }
        });

        CheckBox cbReGift = createCheckBox(Messages.getString("Twitch.sub_type_regift_sub"), color, colorSecond);
        cbReGift.setSelected(subTypeReGift);
        cbReGift.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTypeReGift = cbReGift.isSelected();
            }
        });

        // The displayed order puts regift before anonymous gift, which differs from the creation
        // order above; margins are set per node after they are added.
        firstTypes.getChildren().addAll(new Node[] { cbSub, cbReSub, cbGiftSub, cbReGift, cbGiftAnon, cbReGiftAnon });
        VBox.setMargin(cbSub, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbReSub, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbGiftSub, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbReGift, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbGiftAnon, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbReGiftAnon, new Insets(2, 2, 2, 2));
        line.getChildren().add(firstTypes);

        Label tierPrefix = new Label(Messages.getString("OnNewSubscriberEvent.prefix_tier_selection"));
        tierPrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 0 0 0 0;-fx-padding: 11 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(tierPrefix);

        VBox tiersBox = new VBox();
        tiersBox.setPadding(new Insets(6, 0, 5, 0));
        tiersBox.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");

        // Tier checkboxes follow the same pattern and are listed as one, two, three, then prime.
        CheckBox cbTierOne = createCheckBox(Messages.getString("Twitch.sub_tier_one"), color, colorSecond);
        cbTierOne.setSelected(subTierOne);
        cbTierOne.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTierOne = cbTierOne.isSelected();
            }
        });

        CheckBox cbTierTwo = createCheckBox(Messages.getString("Twitch.sub_tier_two"), color, colorSecond);
        cbTierTwo.setSelected(subTierTwo);
        cbTierTwo.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTierTwo = cbTierTwo.isSelected();
            }
        });

        CheckBox cbTierThree = createCheckBox(Messages.getString("Twitch.sub_tier_three"), color, colorSecond);
        cbTierThree.setSelected(subTierThree);
        cbTierThree.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTierThree = cbTierThree.isSelected();
            }
        });

        CheckBox cbTierPrime = createCheckBox(Messages.getString("Twitch.sub_tier_prime"), color, colorSecond);
        cbTierPrime.setSelected(subTierPrime);
        cbTierPrime.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                subTierPrime = cbTierPrime.isSelected();
            }
        });
        tiersBox.getChildren().addAll(new Node[] { cbTierOne, cbTierTwo, cbTierThree, cbTierPrime });
        VBox.setMargin(cbTierOne, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbTierTwo, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbTierThree, new Insets(2, 2, 2, 2));
        VBox.setMargin(cbTierPrime, new Insets(2, 2, 2, 2));
        line.getChildren().add(tiersBox);

        // topMargin and bottomMargin go on all four children so the labels and both columns stay
        // vertically aligned within the row.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(tierPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(firstTypes, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(tiersBox, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }

    /**
     * Sub types: 1 normal, 2 resub, 3 gift, 4 anonymous gift, 5 regift, 6 anonymous regift.
     */
    public boolean triggersForType(int subType) {
        // Any code outside 1 to 6, including 0, returns false, so such an event never fires
        // whatever the flags are set to.
        switch (subType) {
        case 1:
            return subTypeNormal;
        case 2:
            return subTypeResub;
        case 3:
            return subTypeGift;
        case 4:
            return subTypeAnonGift;
        case 5:
            return subTypeReGift;
        case 6:
            return subTypeAnonReGift;
        default:
            return false;
        }
    }

    /**
     * Tier types: 1 prime, 1000 tier one, 2000 tier two, 3000 tier three.
     */
    public boolean triggersForTier(int tierType) {
        // Prime is code 1 rather than a multiple of 1000, so it is matched on its own; any other
        // code, such as 0 or 4000, returns false.
        switch (tierType) {
        case 1000:
            return subTierOne;
        case 1:
            return subTierPrime;
        case 2000:
            return subTierTwo;
        case 3000:
            return subTierThree;
        default:
            return false;
        }
    }
}
