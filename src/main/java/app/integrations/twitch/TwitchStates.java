/*
 * Declares, as static final constants, the state descriptors the Twitch integration offers. Each
 * StateInfo is built from a first string used as its id, a label fetched through
 * Messages.getString, and a $-prefixed token string; the flag-style entries also get a list of
 * IntStringPair choices and a trailing 0. Almost every entry is event-scoped: its id begins
 * local_twitch_ and its token uses the $local{...} form, grouped by event kind. The five STATE_
 * entries near the end instead describe chat modes and get their On/Off choices through addOptions
 * and setType. All fields are created once, in textual order, when the class is first initialized,
 * so every Messages.getString call here runs at that moment and never again.
 */
package app.integrations.twitch;

import app.core.objects.IntStringPair;
import app.core.states.StateInfo;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Has no instance fields, constructors or methods, so callers reach the descriptors only through
 * these public static fields. Because each field is final, a reference can never be swapped for
 * another StateInfo. Whatever the StateInfo objects themselves allow to change is decided by
 * StateInfo, not here.
 */
public class TwitchStates {

    /**
     * Uses the three-argument form: id, label, token. The id is snake_case with the local_twitch_
     * prefix, while the token is CamelCase inside $local{...}. Neither string can be derived from
     * the other, so code that matches either one has to copy it exactly as written here.
     */
    public static final StateInfo LOCAL_STATE_CHAT_MESSAGE = new StateInfo("local_twitch_chat_message",
            Messages.getString("Twitch.local_state_chat_message"),
            "$local{TwitchMessage}");

    /**
     * Pairs with the message text above. Ids in this group end in chat_..., while tokens start
     * with TwitchMessage..., so a search for one spelling will not turn up the other.
     */
    public static final StateInfo LOCAL_STATE_CHAT_ID = new StateInfo("local_twitch_chat_id",
            Messages.getString("Twitch.local_state_chat_id"),
            "$local{TwitchMessageId}");
    /**
     * The five-argument form adds a choice list and a trailing 0. Arrays.asList is wrapped in a
     * new ArrayList, so this field gets its own list object and does not share one with the other
     * flags. Each IntStringPair ties a number to a label: here 1 goes with the Global.yes text and
     * 0 with the Global.no text.
     */
    public static final StateInfo LOCAL_STATE_SENDER_IS_FIRST_MESSAGE = new StateInfo("local_twitch_chat_isfirstmsg",
            Messages.getString("Twitch.local_state_is_first_message"),
            "$local{TwitchMessageIsFirstMessage}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);


    /**
     * Repeats the yes/no list literally instead of referring to a shared constant. If those
     * numbers or label keys ever change, every copy of the literal in this file has to be edited
     * by hand.
     */
    public static final StateInfo LOCAL_STATE_SENDER_IS_HIGLIGHTED = new StateInfo("local_twitch_chat_ishighlighted",
            Messages.getString("Twitch.local_state_is_highlighted_msg"),
            "$local{TwitchMessageIsHighlighted}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);
    /**
     * Plain text with no choice list, so unlike the flags around it, nothing in this declaration
     * limits its value to 1 or 0.
     */
    public static final StateInfo LOCAL_STATE_SENDER = new StateInfo("local_twitch_chat_sender",
            Messages.getString("Twitch.local_state_chat_message_sender"),
            "$local{TwitchMessageSender}");
    /**
     * Declared with the three-argument form although the name speaks of a count. No range or
     * option list is attached, so this declaration sets no bounds on the value.
     */
    public static final StateInfo LOCAL_STATE_SENDER_SUB_COUNT = new StateInfo("local_twitch_chat_sender_sub_count",
            Messages.getString("Twitch.local_state_chat_message_sender_sub_count"),
            "$local{TwitchMessageSenderSubCount}");
    /**
     * The choices are listed yes first, so list index 0 holds the number 1 and index 1 holds the
     * number 0. List position and stored number are opposite here and must not be mixed up.
     */
    public static final StateInfo LOCAL_STATE_SENDER_IS_MOD = new StateInfo("local_twitch_chat_sender_ismod",
            Messages.getString("Twitch.local_state_chat_message_sender_is_mod"),
            "$local{TwitchMessageSenderIsMod}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);
    /**
     * Matches the moderator flag entry for entry. Between these sender-role flags, only the id
     * suffix (_isvip), the label key and the token suffix (SenderIsVip) change.
     */
    public static final StateInfo LOCAL_STATE_SENDER_IS_VIP = new StateInfo("local_twitch_chat_sender_isvip",
            Messages.getString("Twitch.local_state_chat_message_sender_is_vip"),
            "$local{TwitchMessageSenderIsVip}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);
	/**
	 * Follows the same pattern as the role flags above: a label key under
	 * Twitch.local_state_chat_message_sender_is_, a token under TwitchMessageSender, then its own
	 * yes/no list and 0.
	 */
	public static final StateInfo LOCAL_STATE_SENDER_IS_ADMIN = new StateInfo("local_twitch_chat_sender_isadmin",
																			 Messages.getString("Twitch.local_state_chat_message_sender_is_admin"),
																			 "$local{TwitchMessageSenderIsAdmin}",
																			 new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
																			 0);
	/**
	 * A separate entry from LOCAL_STATE_SENDER_IS_OWN_CHANNEL below. The two have distinct ids and
	 * tokens, and nothing in these declarations links one value to the other.
	 */
	public static final StateInfo LOCAL_STATE_SENDER_IS_BROADCASTER = new StateInfo("local_twitch_chat_sender_isbroadcaster",
											 										   Messages.getString("Twitch.local_state_chat_message_sender_is_broadcaster"),
											  										   "$local{TwitchMessageSenderIsBroadcaster}",
											  										   new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
											  										   0);
	/**
	 * Not the same as LOCAL_STATE_SENDER_SUB_COUNT above. That one is plain text with no choices,
	 * while this one is a 1/0 flag, so the two must stay separate when editing.
	 */
	public static final StateInfo LOCAL_STATE_SENDER_IS_SUB = new StateInfo("local_twitch_chat_sender_issub",
																			 Messages.getString("Twitch.local_state_chat_message_sender_is_sub"),
																			 "$local{TwitchMessageSenderIsSub}",
																			 new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
																			 0);
	/**
	 * Like every flag in this file, it uses the label keys Global.yes and Global.no. The labels
	 * therefore read whatever those keys resolved to when the class was initialized.
	 */
	public static final StateInfo LOCAL_STATE_SENDER_IS_TURBO = new StateInfo("local_twitch_chat_sender_isturbo",
																			 Messages.getString("Twitch.local_state_chat_message_sender_is_turbo"),
																			 "$local{TwitchMessageSenderIsTurbo}",
																			 new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
																			 0);
	/**
	 * Staff flag. It has its own id, label key and token, and its own newly built yes/no list.
	 */
	public static final StateInfo LOCAL_STATE_SENDER_IS_STAFF = new StateInfo("local_twitch_chat_sender_isstaff",
																			 Messages.getString("Twitch.local_state_chat_message_sender_is_staff"),
																			 "$local{TwitchMessageSenderIsStaff}",
																			 new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
																			 0);
	/**
	 * The last of the role flags. Adding another role means adding a new id, a new label key, a
	 * new token and another copy of the yes/no list.
	 */
	public static final StateInfo LOCAL_STATE_SENDER_IS_AMBASSADOR = new StateInfo("local_twitch_chat_sender_isambassador",
																			 Messages.getString("Twitch.local_state_chat_message_sender_is_ambassador"),
																			 "$local{TwitchMessageSenderIsAmbassador}",
																			 new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
																			 0);
    /**
     * Its id reads from_own_channel and its token IsFromOwnChannel. Only these strings, not the
     * field name's SENDER_IS_OWN_CHANNEL wording, are passed into the StateInfo.
     */
    public static final StateInfo LOCAL_STATE_SENDER_IS_OWN_CHANNEL = new StateInfo("local_twitch_chat_from_own_channel",
            Messages.getString("Twitch.local_state_chat_message_is_from_own_channel"),
            "$local{TwitchMessageIsFromOwnChannel}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);

    /**
     * The id ends in source_channel_raw, while the field name says CHANNEL_ID_RAW. No option list
     * limits what text may be stored under it.
     */
    public static final StateInfo LOCAL_STATE_CHANNEL_ID_RAW = new StateInfo("local_twitch_chat_source_channel_raw",
            Messages.getString("Twitch.local_state_chat_source_channel_raw"),
            "$local{TwitchChatMessageSourceChannelRaw}");

    /**
     * Plain text entry. No list ties it to a fixed set of colour names or codes.
     */
    public static final StateInfo LOCAL_STATE_SENDER_COLOR = new StateInfo("local_twitch_chat_sender_color",
            Messages.getString("Twitch.local_state_chat_sender_color"),
            "$local{TwitchChatSenderColor}");
    /**
     * Opens the channel-point redemption group. Its ids share the local_twitch_cpr_ prefix and its
     * tokens share TwitchCPR, unlike the later custom-reward and reward-info groups, which use
     * their own prefixes for similar data.
     */
    public static final StateInfo LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_LOGIN = new StateInfo("local_twitch_cpr_user_login",
            Messages.getString("Twitch.local_state_channelpoints_redemption_user_login"),
            "$local{TwitchCPRUserLogin}");
    /**
     * Kept apart from the login entry above. The token ends in Displayname with a lower-case n, so
     * copy that casing exactly.
     */
    public static final StateInfo LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_DISPLAY_NAME = new StateInfo("local_twitch_cpr_user_display_name",
            Messages.getString("Twitch.local_state_channelpoints_redemption_user_display_name"),
            "$local{TwitchCPRUserDisplayname}");
    /**
     * Reward title as text. The label key follows the Twitch.local_state_channelpoints_redemption_
     * pattern used across this group.
     */
    public static final StateInfo LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_TITLE = new StateInfo("local_twitch_cpr_reward_title",
            Messages.getString("Twitch.local_state_channelpoints_redemption_reward_title"),
            "$local{TwitchCPRRewardTitle}");
    /**
     * Declared without an option list, so unlike the 1/0 flags, no numeric values are listed for
     * the cost.
     */
    public static final StateInfo LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_COST = new StateInfo("local_twitch_cpr_reward_cost",
            Messages.getString("Twitch.local_state_channelpoints_redemption_reward_cost"),
            "$local{TwitchCPRRewardCost}");
    /**
     * The redeeming user's message is its own text entry, separate from the reward title and cost.
     */
    public static final StateInfo LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_MESSAGE = new StateInfo("local_twitch_cpr_user_message",
            Messages.getString("Twitch.local_state_channelpoints_redemption_user_message"),
            "$local{TwitchCPRUserMessage}");
    /**
     * Its token is TwitchCprId, the only one in this group written Cpr rather than CPR, so the
     * casing has to be copied as shown.
     */
    public static final StateInfo LOCAL_STATE_CHANNELPOINT_REDEMPTION_ID = new StateInfo("local_twitch_cpr_id",
            Messages.getString("Twitch.local_state_channelpoints_redemption_id"),
            "$local{TwitchCprId}");

    /**
     * The gifter and the recipient each get a login entry and a display-name entry, four in all.
     * Ids spell out display_name, while tokens shorten it to Name.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_GIFTER_USER_LOGIN = new StateInfo("local_twitch_subscription_gifter_user_login",
            Messages.getString("Twitch.local_state_subscription_gifter_user_login"),
            "$local{TwitchSubGifterLogin}");
    /**
     * Display name of the gifter. The id ends gifter_display_name, without the user_ segment that
     * the login id above has.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_GIFTER_USER_DISPLAY_NAME = new StateInfo("local_twitch_subscription_gifter_display_name",
            Messages.getString("Twitch.local_state_subscription_gifter_display_name"),
            "$local{TwitchSubGifterName}");
    /**
     * Recipient login. The same id and token are used again by
     * LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_LOGIN further down.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_RECIPIENT_USER_LOGIN = new StateInfo("local_twitch_subscription_recipient_user_login",
            Messages.getString("Twitch.local_state_subscription_recipient_user_login"),
            "$local{TwitchSubRecipientLogin}");
    /**
     * Its id and token are reused unchanged by LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_DISPLAY_NAME
     * below, so both fields carry identical strings.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_RECIPIENT_USER_DISPLAY_NAME = new StateInfo("local_twitch_subscription_recipient_display_name",
            Messages.getString("Twitch.local_state_subscription_recipient_display_name"),
            "$local{TwitchSubRecipientName}");
    /**
     * Subscription message as plain text, with no choice list.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_MESSAGE = new StateInfo("local_twitch_subscription_message",
            Messages.getString("Twitch.local_state_subscription_message"),
            "$local{TwitchSubMessage}");
    /**
     * Six choices whose numbers do not follow list order: the list runs 1, 2, 3, 5, 4, 6. So index
     * 3 holds 5 (regift label), index 4 holds 4 (anonymous gift label) and index 5 holds 6. For
     * the last three entries, a number has to be matched by value, not by position.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_TYPE = new StateInfo("local_twitch_subscription_type",
            Messages.getString("Twitch.local_state_subscription_type"),
            "$local{TwitchSubType}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Twitch.sub_type_normal")), new IntStringPair(2, Messages.getString("Twitch.sub_type_resub")), new IntStringPair(3, Messages.getString("Twitch.sub_type_gift_sub")), new IntStringPair(5, Messages.getString("Twitch.sub_type_regift_sub")), new IntStringPair(4, Messages.getString("Twitch.sub_type_anon_gift_sub")), new IntStringPair(6, Messages.getString("Twitch.sub_type_anon_regift_sub")))),
            0);
    /**
     * The id shortens to subscription_months, while the label key and token add Field
     * (TwitchSubMonthsField).
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_MONTHS = new StateInfo("local_twitch_subscription_months",
            Messages.getString("Twitch.local_state_subscription_months_field"),
            "$local{TwitchSubMonthsField}");
    /**
     * The id shortens to multimonths, while the token spells out MultiMonthsField; copy each
     * string as written.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_MULTI_MONTHS_DURATION = new StateInfo("local_twitch_subscription_multimonths",
            Messages.getString("Twitch.local_state_subscription_multimonths_field"),
            "$local{TwitchSubMultiMonthsField}");
    /**
     * The id shortens to cumulmonths, while the token uses CumulativeMonthsField.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_CUMULATIVE_MONTHS = new StateInfo("local_twitch_subscription_cumulmonths",
            Messages.getString("Twitch.local_state_subscription_cumulative_months_field"),
            "$local{TwitchSubCumulativeMonthsField}");
    /**
     * A flag with the standard yes/no list. Its id, label key and token are repeated exactly by
     * LOCAL_STATE_SUBSCRIPTION_V2_IS_GIFT.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_IS_GIFT = new StateInfo("local_twitch_subscription_is_gift",
            Messages.getString("Twitch.local_state_subscription_is_gift"),
            "$local{TwitchSubIsGift}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);
    /**
     * The option labels are literal strings, not Messages lookups, so they are never translated.
     * The number 1 shows as Prime, and 1000, 2000 and 3000 each show as their own digits. Any
     * other number, such as 1500, has no entry here.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_PLAN_CODE = new StateInfo("local_twitch_subscription_plan_code",
            Messages.getString("Twitch.local_state_subscription_plan_code"),
            "$local{TwitchSubPlanCode}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, "Prime"), new IntStringPair(1000, "1000"), new IntStringPair(2000, "2000"), new IntStringPair(3000, "3000"))),
            0);
    /**
     * The id reads subplan_name, while the token reads PlanNameField.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_PLAN_NAME = new StateInfo("local_twitch_subscription_subplan_name",
            Messages.getString("Twitch.local_state_subscription_subplan_name_field"),
            "$local{TwitchSubPlanNameField}");

    /**
     * A second StateInfo built from the same id, label key, token and yes/no list as
     * LOCAL_STATE_SUBSCRIPTION_IS_GIFT. The two fields are different instances, so only reference
     * identity tells them apart; their strings match exactly.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_V2_IS_GIFT = new StateInfo("local_twitch_subscription_is_gift",
            Messages.getString("Twitch.local_state_subscription_is_gift"),
            "$local{TwitchSubIsGift}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);
    /**
     * Repeats the plan-code definition field for field, including the untranslated
     * Prime/1000/2000/3000 labels. Editing one of the two copies does not change the other.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_V2_PLAN_CODE = new StateInfo("local_twitch_subscription_plan_code",
            Messages.getString("Twitch.local_state_subscription_plan_code"),
            "$local{TwitchSubPlanCode}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, "Prime"), new IntStringPair(1000, "1000"), new IntStringPair(2000, "2000"), new IntStringPair(3000, "3000"))),
            0);
    /**
     * Shares the id and token of LOCAL_STATE_SUBSCRIPTION_TYPE but offers only 1 (normal) and 3
     * (gift sub). Numbers 2, 4, 5 and 6 have labels under the longer list and none under this one.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_V2_TYPE = new StateInfo("local_twitch_subscription_type",
            Messages.getString("Twitch.local_state_subscription_type"),
            "$local{TwitchSubType}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Twitch.sub_type_normal")), new IntStringPair(3, Messages.getString("Twitch.sub_type_gift_sub")))),
            0);
    /**
     * Reuses the recipient display-name id and token under a subscriber field name. It is a
     * separate instance with the same strings.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_DISPLAY_NAME = new StateInfo("local_twitch_subscription_recipient_display_name",
            Messages.getString("Twitch.local_state_subscription_recipient_display_name"),
            "$local{TwitchSubRecipientName}");
    /**
     * Reuses the recipient login id and token in the same way as the field above.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_LOGIN = new StateInfo("local_twitch_subscription_recipient_user_login",
            Messages.getString("Twitch.local_state_subscription_recipient_user_login"),
            "$local{TwitchSubRecipientLogin}");

    /**
     * Unlike the other V2 entries, its id (recipient_id) appears in no earlier subscription field.
     * The token ends in an upper-case ID.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_ID = new StateInfo("local_twitch_subscription_recipient_id",
            Messages.getString("Twitch.local_state_subscription_recipient_id"),
            "$local{TwitchSubRecipientID}");

    /**
     * Opens the bits group: user id, login, display name, amounts, message, context and an
     * anonymity flag. Ids share local_twitch_bits_ and tokens share TwitchBits.
     */
    public static final StateInfo LOCAL_STATE_BITS_USER_ID = new StateInfo("local_twitch_bits_userid",
            Messages.getString("Twitch.local_state_bits_userid"),
            "$local{TwitchBitsUserId}");
    /**
     * The id runs the words together as userlogin, while the token reads UserLogin.
     */
    public static final StateInfo LOCAL_STATE_BITS_USER_LOGIN = new StateInfo("local_twitch_bits_userlogin",
            Messages.getString("Twitch.local_state_bits_userlogin"),
            "$local{TwitchBitsUserLogin}");
    /**
     * The id is bits_username and the token is TwitchBitsUsername, with a lower-case n.
     */
    public static final StateInfo LOCAL_STATE_BITS_USER_NAME = new StateInfo("local_twitch_bits_username",
            Messages.getString("Twitch.local_state_bits_username"),
            "$local{TwitchBitsUsername}");
    /**
     * The amount for this event. It is a text entry with no numeric range given here.
     */
    public static final StateInfo LOCAL_STATE_BITS_USED = new StateInfo("local_twitch_bits_used",
            Messages.getString("Twitch.local_state_bits_used"),
            "$local{TwitchBitsUsed}");
    /**
     * Kept apart from the per-event amount above. This declaration does not compute or check any
     * relation between the two.
     */
    public static final StateInfo LOCAL_STATE_BITS_TOTAL_USED = new StateInfo("local_twitch_bits_total_used",
            Messages.getString("Twitch.local_state_bits_total_used"),
            "$local{TwitchBitsTotalUsed}");
    /**
     * The id shortens to usermsg, while the label key says user_message and the token says
     * UserMsg.
     */
    public static final StateInfo LOCAL_STATE_BITS_USER_MESSAGE = new StateInfo("local_twitch_bits_usermsg",
            Messages.getString("Twitch.local_state_bits_user_message"),
            "$local{TwitchBitsUserMsg}");
    /**
     * Context as free text. No choices list the possible context values.
     */
    public static final StateInfo LOCAL_STATE_BITS_CONTEXT = new StateInfo("local_twitch_bits_context",
            Messages.getString("Twitch.local_state_bits_context"),
            "$local{TwitchBitsContext}");

    /**
     * The only bits entry with the yes/no list. Its id shortens to is_anon and its token to
     * IsAnon.
     */
    public static final StateInfo LOCAL_STATE_BITS_IS_ANONYMOUS = new StateInfo("local_twitch_bits_is_anon",
            Messages.getString("Twitch.local_state_bits_is_anonymous"),
            "$local{TwitchBitsIsAnon}",
            new ArrayList<>(Arrays.asList(new IntStringPair(1, Messages.getString("Global.yes")), new IntStringPair(0, Messages.getString("Global.no")))),
            0);

    /**
     * Opens the follow group: login, display name and id of the follower.
     */
    public static final StateInfo LOCAL_STATE_FOLLOW_USER_LOGIN = new StateInfo("local_twitch_follow_user_login",
            Messages.getString("Twitch.local_state_follow_user_login"),
            "$local{TwitchFollowUserLogin}");
    /**
     * The token ends Displayname with a lower-case n, matching the channel-point group's spelling.
     */
    public static final StateInfo LOCAL_STATE_FOLLOW_USER_DISPLAY_NAME = new StateInfo("local_twitch_follow_user_display_name",
            Messages.getString("Twitch.local_state_follow_user_display_name"),
            "$local{TwitchFollowUserDisplayname}");
    /**
     * Follower id as text. Nothing here constrains its format.
     */
    public static final StateInfo LOCAL_STATE_FOLLOW_USER_ID = new StateInfo("local_twitch_follow_user_id",
            Messages.getString("Twitch.local_state_follow_user_id"),
            "$local{TwitchFollowUserId}");

    /**
     * Channel-update label keys omit the state_ segment (Twitch.local_channel_update_...), unlike
     * the chat and subscription keys above. Each key must match the message resources exactly.
     */
    public static final StateInfo LOCAL_STATE_CHANNEL_UPDATE_TITLE = new StateInfo("local_twitch_channel_update_title",
            Messages.getString("Twitch.local_channel_update_title"),
            "$local{TwitchChannelUpdateTitle}");
    /**
     * Broadcast language as plain text, with no fixed list of language codes.
     */
    public static final StateInfo LOCAL_STATE_CHANNEL_UPDATE_LANGUAGE = new StateInfo("local_twitch_channel_update_language",
            Messages.getString("Twitch.local_channel_update_language"),
            "$local{TwitchChannelUpdateLanguage}");
    /**
     * Category id and category name below are stored as two separate entries.
     */
    public static final StateInfo LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_ID  = new StateInfo("local_twitch_channel_update_category_id",
            Messages.getString("Twitch.local_channel_update_category_id"),
            "$local{TwitchChannelUpdateCategoryId}");
    /**
     * Category name. Nothing in this file keeps it in step with the id entry above.
     */
    public static final StateInfo LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_NAME = new StateInfo("local_twitch_channel_update_category_name",
            Messages.getString("Twitch.local_channel_update_category_name"),
            "$local{TwitchChannelUpdateCategoryName}");
    /**
     * A single text entry even though the name is plural. Nothing here splits it into separate
     * labels.
     */
    public static final StateInfo LOCAL_STATE_CHANNEL_UPDATE_CLASSIFICATION_LABELS = new StateInfo("local_twitch_channel_update_classification_labels",
            Messages.getString("Twitch.local_channel_update_classification_labels"),
            "$local{TwitchChannelUpdateClassificationLabels}");

    /**
     * Opens the hype-train group. Its label keys are Twitch.local_hype_train_... without the
     * state_ segment.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_TOTAL = new StateInfo("local_twitch_hype_train_total",
            Messages.getString("Twitch.local_hype_train_total"),
            "$local{TwitchHypeTrainTotal}");
    /**
     * Progress and goal are separate entries. Any ratio or percentage between them is not worked
     * out in this file.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_PROGRESS = new StateInfo("local_twitch_hype_train_progress",
            Messages.getString("Twitch.local_hype_train_progress"),
            "$local{TwitchHypeTrainProgress}");
    /**
     * Goal value as text, with no numeric range attached.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_GOAL = new StateInfo("local_twitch_hype_train_goal",
            Messages.getString("Twitch.local_hype_train_goal"),
            "$local{TwitchHypeTrainGoal}");
    /**
     * Level is a text entry. No options list enumerates the possible levels.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_LEVEL = new StateInfo("local_twitch_hype_train_level",
            Messages.getString("Twitch.local_hype_train_level"),
            "$local{TwitchHypeTrainLevel}");
    /**
     * Start time and expiry time below are two separate text entries, with no format fixed here.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_STARTED_AT = new StateInfo("local_twitch_hype_train_started_at",
            Messages.getString("Twitch.local_hype_train_started_at"),
            "$local{TwitchHypeTrainStartedAt}");
    /**
     * The expiry entry, paired with the start time above. Nothing here checks their order.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_EXPIRES_AT = new StateInfo("local_twitch_hype_train_expires_at",
            Messages.getString("Twitch.local_hype_train_expires_at"),
            "$local{TwitchHypeTrainExpiresAt}");
    /**
     * The field name ends in _STRING, while the id ends last_contributor; only the id and token
     * reach the StateInfo.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_LAST_CONTRIBUTOR_STRING = new StateInfo("local_twitch_hype_train_last_contributor",
            Messages.getString("Twitch.local_hype_train_last_contributor"),
            "$local{TwitchHypeTrainLastContributor}");
    /**
     * The id and token speak of contributions (raw_top_contributions, RawTopContributions), while
     * the field name says CONTRIBUTORS.
     */
    public static final StateInfo LOCAL_STATE_HYPE_TRAIN_RAW_TOP_CONTRIBUTORS = new StateInfo("local_twitch_hype_train_raw_top_contributions",
            Messages.getString("Twitch.local_hype_train_raw_top_contributions"),
            "$local{TwitchHypeTrainRawTopContributions}");

    /**
     * Opens the goal group. Its ids share local_twitch_goal_ and its tokens share TwitchGoal.
     */
    public static final StateInfo LOCAL_STATE_GOAL_TYPE = new StateInfo("local_twitch_goal_type",
            Messages.getString("Twitch.local_goal_type"),
            "$local{TwitchGoalType}");
    /**
     * The id and token shorten description to desc and Desc.
     */
    public static final StateInfo LOCAL_STATE_GOAL_DESCRIPTION = new StateInfo("local_twitch_goal_desc",
            Messages.getString("Twitch.local_goal_desc"),
            "$local{TwitchGoalDesc}");
    /**
     * Unlike the chat flags, declared without the yes/no list, so no 1/0 labels are attached to
     * it.
     */
    public static final StateInfo LOCAL_STATE_GOAL_IS_ACHIEVED = new StateInfo("local_twitch_goal_is_achieved",
            Messages.getString("Twitch.local_goal_is_achieved"),
            "$local{TwitchGoalIsAchieved}");
    /**
     * Current and target amounts are separate text entries. Nothing here compares them.
     */
    public static final StateInfo LOCAL_STATE_GOAL_CURRENT_AMOUNT = new StateInfo("local_twitch_goal_current_amount",
            Messages.getString("Twitch.local_goal_current_amount"),
            "$local{TwitchGoalCurrentAmount}");
    /**
     * Target amount. No range is given, so zero or a value below the current amount is not ruled
     * out by this declaration.
     */
    public static final StateInfo LOCAL_STATE_GOAL_TARGET_AMOUNT = new StateInfo("local_twitch_goal_target_amount",
            Messages.getString("Twitch.local_goal_target_amount"),
            "$local{TwitchGoalTargetAmount}");
    /**
     * Start and end times are separate text entries, with no format given.
     */
    public static final StateInfo LOCAL_STATE_GOAL_STARTED_AT = new StateInfo("local_twitch_goal_started_at",
            Messages.getString("Twitch.local_goal_started_at"),
            "$local{TwitchGoalStartedAt}");
    /**
     * End time of the goal, paired with the start time above.
     */
    public static final StateInfo LOCAL_STATE_GOAL_ENDED_AT = new StateInfo("local_twitch_goal_ended_at",
            Messages.getString("Twitch.local_goal_ended_at"),
            "$local{TwitchGoalEndedAt}");

    /**
     * Opens the charity-campaign group. Some ids shorten words (desc, web, started, stopped),
     * while the tokens spell them out (Desc, Website, StartedAt, StoppedAt).
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_NAME = new StateInfo("local_twitch_charity_campaign_name",
            Messages.getString("Twitch.local_charity_campaign_name"),
            "$local{TwitchCharityCampaignName}");
    /**
     * Description of the campaign, with id campaign_desc.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_DESCRIPTION = new StateInfo("local_twitch_charity_campaign_desc",
            Messages.getString("Twitch.local_charity_campaign_desc"),
            "$local{TwitchCharityCampaignDesc}");
    /**
     * Logo as plain text. This declaration attaches no type or format to it.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_LOGO = new StateInfo("local_twitch_charity_campaign_logo",
            Messages.getString("Twitch.local_charity_campaign_logo"),
            "$local{TwitchCharityCampaignLogo}");
    /**
     * The id ends campaign_web, while the label key and token say website.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_WEBSITE = new StateInfo("local_twitch_charity_campaign_web",
            Messages.getString("Twitch.local_charity_campaign_website"),
            "$local{TwitchCharityCampaignWebsite}");
    /**
     * The id ends campaign_started, while the token adds At.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_STARTED_AT = new StateInfo("local_twitch_charity_campaign_started",
            Messages.getString("Twitch.local_charity_campaign_started_at"),
            "$local{TwitchCharityCampaignStartedAt}");
    /**
     * The id ends campaign_stopped, while the token adds At, as with the start entry.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_STOPPED_AT = new StateInfo("local_twitch_charity_campaign_stopped",
            Messages.getString("Twitch.local_charity_campaign_stopped_at"),
            "$local{TwitchCharityCampaignStoppedAt}");
    /**
     * Each campaign amount is split into a _VALUE entry and a _PRETTY_STRING entry. Both are plain
     * text here, and nothing in this file keeps the pair in step.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_VALUE = new StateInfo("local_twitch_charity_campaign_amount_value",
            Messages.getString("Twitch.local_charity_campaign_current_amount_value"),
            "$local{TwitchCharityCampaignCurrentAmountValue}");
    /**
     * The formatted companion of the current-amount value. Its id ends amount_pretty_value, mixing
     * both words.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING = new StateInfo("local_twitch_charity_campaign_amount_pretty_value",
            Messages.getString("Twitch.local_charity_campaign_current_amount_pretty"),
            "$local{TwitchCharityCampaignCurrentAmountPretty}");
    /**
     * Target amount value. The id shortens it to target_value.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_VALUE = new StateInfo("local_twitch_charity_campaign_target_value",
            Messages.getString("Twitch.local_charity_campaign_target_amount_value"),
            "$local{TwitchCharityCampaignTargetAmountValue}");
    /**
     * Formatted target amount. The id ends target_pretty.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING = new StateInfo("local_twitch_charity_campaign_target_pretty",
            Messages.getString("Twitch.local_charity_campaign_target_amount_pretty"),
            "$local{TwitchCharityCampaignTargetAmountPretty}");

    /**
     * Donation entries repeat the campaign's name, description, logo and website under
     * charity_donation_ ids, then add the donor's login, display name and id.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_NAME = new StateInfo("local_twitch_charity_donation_name",
            Messages.getString("Twitch.local_charity_donation_name"),
            "$local{TwitchCharityDonationName}");
    /**
     * Donation description, with the id shortened to donation_desc.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_DESCRIPTION = new StateInfo("local_twitch_charity_donation_desc",
            Messages.getString("Twitch.local_charity_donation_desc"),
            "$local{TwitchCharityDonationDesc}");
    /**
     * Donation logo as plain text.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_LOGO = new StateInfo("local_twitch_charity_donation_logo",
            Messages.getString("Twitch.local_charity_donation_logo"),
            "$local{TwitchCharityDonationLogo}");
    /**
     * Unlike the campaign website, this id spells out website.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_WEBSITE = new StateInfo("local_twitch_charity_donation_website",
            Messages.getString("Twitch.local_charity_donation_website"),
            "$local{TwitchCharityDonationWebsite}");
    /**
     * Donor login. It is stored apart from the donor's display name and id below.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_USER_LOGIN = new StateInfo("local_twitch_charity_donation_user_login",
            Messages.getString("Twitch.local_charity_donation_user_login"),
            "$local{TwitchCharityDonationUserLogin}");
    /**
     * Donor display name. The token ends DisplayName with an upper-case N, unlike the follow and
     * channel-point groups.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_USER_DISPLAY_NAME = new StateInfo("local_twitch_charity_donation_user_display_name",
            Messages.getString("Twitch.local_charity_donation_user_display_name"),
            "$local{TwitchCharityDonationUserDisplayName}");
    /**
     * Donor id as plain text.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_USER_ID = new StateInfo("local_twitch_charity_donation_user_id",
            Messages.getString("Twitch.local_charity_donation_user_id"),
            "$local{TwitchCharityDonationUserId}");
    /**
     * The donation amount also comes as a raw value and a pretty form, like the campaign amounts
     * above.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_AMOUNT_VALUE = new StateInfo("local_twitch_charity_donation_amount_value",
            Messages.getString("Twitch.local_charity_donation_amount_value"),
            "$local{TwitchCharityDonationAmountValue}");
    /**
     * Formatted donation amount. Its id ends amount_pretty, without the _value suffix.
     */
    public static final StateInfo LOCAL_STATE_CHARITY_DONATION_AMOUNT_PRETTY_STRING  = new StateInfo("local_twitch_charity_donation_amount_pretty",
            Messages.getString("Twitch.local_charity_donation_amount_pretty"),
            "$local{TwitchCharityDonationAmountPretty}");

    /**
     * The ids in this group use the spelling local_twitch_predication_, while the label keys and
     * tokens use prediction. Each string is matched exactly as written, so a search for one
     * spelling will not find the other.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_ID = new StateInfo("local_twitch_predication_id",
            Messages.getString("Twitch.local_prediction_id"),
            "$local{TwitchPredictionId}");
    /**
     * Prediction title, with an id in the same predication_ spelling.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_TITLE = new StateInfo("local_twitch_predication_title",
            Messages.getString("Twitch.local_prediction_title"),
            "$local{TwitchPredictionTitle}");
    /**
     * Start time as text. Lock-at and locked-at below are two different entries.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_STARTED_AT = new StateInfo("local_twitch_predication_started_at",
            Messages.getString("Twitch.local_prediction_started_at"),
            "$local{TwitchPredictionStartedAt}");
    /**
     * Locks-at and locked-at differ only by the letters ed in their ids and tokens, so take care
     * to pick the intended one.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_LOCKS_AT = new StateInfo("local_twitch_predication_locks_at",
            Messages.getString("Twitch.local_prediction_locks_at"),
            "$local{TwitchPredictionLocksAt}");
    /**
     * The locked-at entry, separate from locks-at above.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_LOCKED_AT = new StateInfo("local_twitch_predication_locked_at",
            Messages.getString("Twitch.local_prediction_locked_at"),
            "$local{TwitchPredictionLockedAt}");
    /**
     * The id ends outcome_count, singular, while the field name uses OUTCOMES.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_OUTCOMES_COUNT = new StateInfo("local_twitch_predication_outcome_count",
            Messages.getString("Twitch.local_prediction_outcome_count"),
            "$local{TwitchPredictionOutcomeCount}");
    /**
     * The token uses a $local2{...} prefix with an empty {} nested after the name, unlike every
     * $local{...} token elsewhere. This entry and LOCAL_STATE_POLL_CHOICE_ARRAY are the only two
     * in that form.
     */
    public static final StateInfo LOCAL_STATE_PREDICTION_OUTCOMES_ARRAY = new StateInfo("local_twitch_predication_outcomes",
            Messages.getString("Twitch.local_prediction_outcomes"),
            "$local2{TwitchPredictionOutcomes{}}");

    /**
     * Opens the poll group. Its ids share local_twitch_poll_ and its tokens share TwitchPoll.
     */
    public static final StateInfo LOCAL_STATE_POLL_ID = new StateInfo("local_twitch_poll_id",
            Messages.getString("Twitch.local_poll_id"),
            "$local{TwitchPollId}");

    /**
     * Poll title as plain text.
     */
    public static final StateInfo LOCAL_STATE_POLL_TITLE = new StateInfo("local_twitch_poll_title",
            Messages.getString("Twitch.local_poll_title"),
            "$local{TwitchPollTitle}");
    /**
     * The id reads poll_sstarted_at with a doubled s, while the label key and token do not. Copy
     * each string as written.
     */
    public static final StateInfo LOCAL_STATE_POLL_STARTED_AT = new StateInfo("local_twitch_poll_sstarted_at",
            Messages.getString("Twitch.local_poll_started_at"),
            "$local{TwitchPollStartedAt}");
    /**
     * End time of the poll, in the same text form as the start time.
     */
    public static final StateInfo LOCAL_STATE_POLL_ENDS_AT = new StateInfo("local_twitch_poll_ends_at",
            Messages.getString("Twitch.local_poll_ends_at"),
            "$local{TwitchPollEndsAt}");
    /**
     * Number of choices as text. Nothing here ties it to the length of the choices entry below.
     */
    public static final StateInfo LOCAL_STATE_POLL_CHOICE_COUNT = new StateInfo("local_twitch_poll_choice_count",
            Messages.getString("Twitch.local_poll_choice_count"),
            "$local{TwitchPollChoiceCount}");

    /**
     * A flag by name, but declared without the yes/no list, like the other poll flags.
     */
    public static final StateInfo LOCAL_STATE_POLL_IS_BITS_VOTING = new StateInfo("local_twitch_poll_is_bits_voting",
            Messages.getString("Twitch.local_poll_is_bits_voting"),
            "$local{TwitchPollIsBitsVoting}");
    /**
     * The id shortens to bits_per_vote. No range is attached.
     */
    public static final StateInfo LOCAL_STATE_POLL_BITS_AMOUNT_PER_VOTE = new StateInfo("local_twitch_poll_bits_per_vote",
            Messages.getString("Twitch.local_poll_bits_per_vote"),
            "$local{TwitchPollBitsPerVote}");
    /**
     * cp in the id and label key and Cp in the token follow the same pattern as the bits pair
     * above.
     */
    public static final StateInfo LOCAL_STATE_POLL_IS_CP_VOTING = new StateInfo("local_twitch_poll_is_cp_voting",
            Messages.getString("Twitch.local_poll_is_cp_voting"),
            "$local{TwitchPollIsCpVoting}");
    /**
     * Channel-point cost per vote as text. The id shortens it to cp_per_vote.
     */
    public static final StateInfo LOCAL_STATE_POLL_CP_AMOUNT_PER_VOTE = new StateInfo("local_twitch_poll_cp_per_vote",
            Messages.getString("Twitch.local_poll_cp_per_vote"),
            "$local{TwitchPollCpPerVote}");
    /**
     * Uses the same $local2{...{}} token form as the prediction outcomes entry.
     */
    public static final StateInfo LOCAL_STATE_POLL_CHOICE_ARRAY = new StateInfo("local_twitch_poll_choices",
            Messages.getString("Twitch.local_poll_choices"),
            "$local2{TwitchPollChoices{}}");

    /**
     * The ban/unban group has an issuer and a target, each with a user id, login and name, under
     * ban_unban_ ids.
     */
    public static final StateInfo LOCAL_STATE_BAN_UNBAN_ISSUER_USER_ID = new StateInfo("local_twitch_ban_unban_issuer_userid",
            Messages.getString("Twitch.local_ban_unban_issuer_userid"),
            "$local{TwitchBanUnbanIssuerUserId}");
    /**
     * The id runs the words together as issuer_userlogin, while the token uses IssuerUserLogin.
     */
    public static final StateInfo LOCAL_STATE_BAN_UNBAN_ISSUER_USER_LOGIN = new StateInfo("local_twitch_ban_unban_issuer_userlogin",
            Messages.getString("Twitch.local_ban_unban_issuer_userlogin"),
            "$local{TwitchBanUnbanIssuerUserLogin}");
    /**
     * Issuer name. Its id ends username and its token UserName.
     */
    public static final StateInfo LOCAL_STATE_BAN_UNBAN_ISSUER_USER_NAME = new StateInfo("local_twitch_ban_unban_issuer_username",
            Messages.getString("Twitch.local_ban_unban_issuer_username"),
            "$local{TwitchBanUnbanIssuerUserName}");
    /**
     * Target entries repeat the issuer's three fields with target in place of issuer.
     */
    public static final StateInfo LOCAL_STATE_BAN_UNBAN_TARGET_USER_ID = new StateInfo("local_twitch_ban_unban_target_userid",
            Messages.getString("Twitch.local_ban_unban_target_userid"),
            "$local{TwitchBanUnbanTargetUserId}");
    /**
     * Target login, following the issuer login pattern.
     */
    public static final StateInfo LOCAL_STATE_BAN_UNBAN_TARGET_USER_LOGIN = new StateInfo("local_twitch_ban_unban_target_userlogin",
            Messages.getString("Twitch.local_ban_unban_target_userlogin"),
            "$local{TwitchBanUnbanTargetUserLogin}");
    /**
     * Target name, completing the target triple.
     */
    public static final StateInfo LOCAL_STATE_BAN_UNBAN_TARGET_USER_NAME = new StateInfo("local_twitch_ban_unban_target_username",
            Messages.getString("Twitch.local_ban_unban_target_username"),
            "$local{TwitchBanUnbanTargetUserName}");

    /**
     * Reason, banned-at, ends-at and permanent apply to bans only. Their ids use local_twitch_ban_
     * rather than ban_unban_.
     */
    public static final StateInfo LOCAL_STATE_BAN_REASON = new StateInfo("local_twitch_ban_reason",
            Messages.getString("Twitch.local_ban_reason"),
            "$local{TwitchBanReason}");
    /**
     * Time of the ban as text.
     */
    public static final StateInfo LOCAL_STATE_BAN_BANNED_AT = new StateInfo("local_twitch_ban_banned_at",
            Messages.getString("Twitch.local_ban_banned_at"),
            "$local{TwitchBanBannedAt}");
    /**
     * End time of the ban. Nothing here links it to the permanent entry below.
     */
    public static final StateInfo LOCAL_STATE_BAN_ENDS_AT = new StateInfo("local_twitch_ban_ends_at",
            Messages.getString("Twitch.local_ban_ends_at"),
            "$local{TwitchBanEndsAt}");
    /**
     * Declared without the yes/no list, so unlike the chat flags it carries no 1/0 labels.
     */
    public static final StateInfo LOCAL_STATE_BAN_IS_PERMANENT = new StateInfo("local_twitch_ban_is_permanent",
            Messages.getString("Twitch.local_ban_is_permanent"),
            "$local{TwitchBanIsPermanent}");

    /**
     * Ad-break ids shorten to adbreak_userid, adbreak_userlogin and adbreak_username. The label
     * keys include requester_ and the tokens include Requester.
     */
    public static final StateInfo LOCAL_STATE_AD_BREAK_REQUESTER_USER_ID = new StateInfo("local_twitch_adbreak_userid",
            Messages.getString("Twitch.local_adbreak_requester_userid"),
            "$local{TwitchAdBreakRequesterUserId}");
    /**
     * Requester login, following the group's id pattern.
     */
    public static final StateInfo LOCAL_STATE_AD_BREAK_REQUESTER_USER_LOGIN = new StateInfo("local_twitch_adbreak_userlogin",
            Messages.getString("Twitch.local_adbreak_requester_userlogin"),
            "$local{TwitchAdBreakRequesterUserLogin}");
    /**
     * Requester name, completing the requester triple.
     */
    public static final StateInfo LOCAL_STATE_AD_BREAK_REQUESTER_USER_NAME = new StateInfo("local_twitch_adbreak_username",
            Messages.getString("Twitch.local_adbreak_requester_username"),
            "$local{TwitchAdBreakRequesterUserName}");

    /**
     * The token ends TimeStamp with an upper-case S, while the id says timestamp.
     */
    public static final StateInfo LOCAL_STATE_AD_BREAK_TIMESTAMP = new StateInfo("local_twitch_adbreak_timestamp",
            Messages.getString("Twitch.local_adbreak_timestamp"),
            "$local{TwitchAdBreakTimeStamp}");
    /**
     * Duration as text. No unit or range is given in this declaration.
     */
    public static final StateInfo LOCAL_STATE_AD_BREAK_DURATION = new StateInfo("local_twitch_adbreak_duration",
            Messages.getString("Twitch.local_adbreak_duration"),
            "$local{TwitchAdBreakDuration}");
    /**
     * Another flag by name that has no yes/no list attached.
     */
    public static final StateInfo LOCAL_STATE_AD_BREAK_IS_AUTOMATIC = new StateInfo("local_twitch_adbreak_is_automatic",
            Messages.getString("Twitch.local_adbreak_is_automatic"),
            "$local{TwitchAdBreakIsAutomatic}");

    /**
     * The shoutout group is about the receiving side. Its ids share local_twitch_shoutout_ and its
     * tokens TwitchShoutOut, with an upper-case O.
     */
    public static final StateInfo LOCAL_STATE_SHOUTOUT_USER_ID = new StateInfo("local_twitch_shoutout_userid",
            Messages.getString("Twitch.local_shoutout_userid"),
            "$local{TwitchShoutOutUserId}");
    /**
     * Shoutout login, following the group's id pattern.
     */
    public static final StateInfo LOCAL_STATE_SHOUTOUT_USER_LOGIN = new StateInfo("local_twitch_shoutout_userlogin",
            Messages.getString("Twitch.local_shoutout_userlogin"),
            "$local{TwitchShoutOutUserLogin}");
    /**
     * Shoutout name. Its id ends username and its token UserName.
     */
    public static final StateInfo LOCAL_STATE_SHOUTOUT_USER_NAME = new StateInfo("local_twitch_shoutout_username",
            Messages.getString("Twitch.local_shoutout_username"),
            "$local{TwitchShoutOutUserName}");
    /**
     * Start time of the shoutout as text.
     */
    public static final StateInfo LOCAL_STATE_SHOUTOUT_STARTED_AT = new StateInfo("local_twitch_shoutout_started_at",
            Messages.getString("Twitch.local_shoutout_started_at"),
            "$local{TwitchShoutOutStartedAt}");
    /**
     * Viewer count as text, with no range attached.
     */
    public static final StateInfo LOCAL_STATE_SHOUTOUT_VIEWER_COUNT = new StateInfo("local_twitch_shoutout_viewer_count",
            Messages.getString("Twitch.local_shoutout_viewer_count"),
            "$local{TwitchShoutOutViewerCount}");

    /**
     * The id for the user id ends end_userid, while the two entries below use end_user_login and
     * end_user_name with an extra underscore.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_END_USER_ID = new StateInfo("local_twitch_subscription_end_userid",
            Messages.getString("Twitch.local_subscription_end_userid"),
            "$local{TwitchSubEndUserId}");
    /**
     * Login of the user whose subscription ended.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_END_USER_LOGIN = new StateInfo("local_twitch_subscription_end_user_login",
            Messages.getString("Twitch.local_subscription_end_user_login"),
            "$local{TwitchSubEndUserLogin}");
    /**
     * Name of the user whose subscription ended.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_END_USER_NAME = new StateInfo("local_twitch_subscription_end_user_name",
            Messages.getString("Twitch.local_subscription_end_user_name"),
            "$local{TwitchSubEndUserName}");

    /**
     * Tier as plain text. Unlike the plan-code entries, it has no 1/1000/2000/3000 list.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_END_TIER = new StateInfo("local_twitch_subscription_end_tier",
            Messages.getString("Twitch.local_subscription_end_tier"),
            "$local{TwitchSubEndTier}");
    /**
     * A gift flag without the yes/no list, unlike LOCAL_STATE_SUBSCRIPTION_IS_GIFT.
     */
    public static final StateInfo LOCAL_STATE_SUBSCRIPTION_END_IS_GIFT = new StateInfo("local_twitch_subscription_end_is_gift",
            Messages.getString("Twitch.local_subscription_end_is_gift"),
            "$local{TwitchSubEndIsGift}");

    /**
     * Opens the whisper group: sender id, login, display name and message.
     */
    public static final StateInfo LOCAL_STATE_WHISPER_SENDER_ID = new StateInfo("local_twitch_whisper_sender_id",
            Messages.getString("Twitch.local_state_whisper_sender_id"),
            "$local{TwitchWhisperSenderId}");
    /**
     * Sender login as text.
     */
    public static final StateInfo LOCAL_STATE_WHISPER_SENDER_LOGIN = new StateInfo("local_twitch_whisper_sender_login",
            Messages.getString("Twitch.local_state_whisper_sender_login"),
            "$local{TwitchWhisperSenderLogin}");
    /**
     * The token ends Displayname with a lower-case n.
     */
    public static final StateInfo LOCAL_STATE_WHISPER_SENDER_DISPLAY_NAME = new StateInfo("local_twitch_whisper_sender_display_name",
            Messages.getString("Twitch.local_state_whisper_sender_display_name"),
            "$local{TwitchWhisperSenderDisplayname}");
    /**
     * Whisper text, separate from the chat message entry at the top of the class.
     */
    public static final StateInfo LOCAL_STATE_WHISPER_MESSAGE  = new StateInfo("local_twitch_whisper_message",
            Messages.getString("Twitch.local_state_whisper_message"),
            "$local{TwitchWhisperMessage}");
    /**
     * The field is named RAID_USERNAME, but the id is raid_display_name and the token is
     * RaidDisplayname.
     */
    public static final StateInfo LOCAL_STATE_RAID_USERNAME = new StateInfo("local_twitch_raid_display_name",
            Messages.getString("Twitch.local_state_raid_display_name"),
            "$local{TwitchRaidDisplayname}");
    /**
     * The field says LOGINNAME, and the id and token use login_name and Loginname.
     */
    public static final StateInfo LOCAL_STATE_RAID_LOGINNAME = new StateInfo("local_twitch_raid_login_name",
            Messages.getString("Twitch.local_state_raid_login_name"),
            "$local{TwitchRaidLoginname}");
    /**
     * Raiding user's id as text.
     */
    public static final StateInfo LOCAL_STATE_RAID_USER_ID = new StateInfo("local_twitch_raid_userid",
            Messages.getString("Twitch.local_state_raid_userid"),
            "$local{TwitchRaidUserId}");
    /**
     * The _TO_ entries repeat the raid triple with to_ in the id and To in the token.
     */
    public static final StateInfo LOCAL_STATE_RAID_TO_USERNAME = new StateInfo("local_twitch_raid_to_display_name",
            Messages.getString("Twitch.local_state_raid_to_display_name"),
            "$local{TwitchRaidToDisplayname}");
    /**
     * Login of the raid target.
     */
    public static final StateInfo LOCAL_STATE_RAID_TO_LOGINNAME = new StateInfo("local_twitch_raid_to_login_name",
            Messages.getString("Twitch.local_state_raid_to_login_name"),
            "$local{TwitchRaidToLoginname}");
    /**
     * Id of the raid target.
     */
    public static final StateInfo LOCAL_STATE_RAID_TO_USER_ID = new StateInfo("local_twitch_raid_to_userid",
            Messages.getString("Twitch.local_state_raid_to_userid"),
            "$local{TwitchRaidToUserId}");
    /**
     * Raid size as text. No range is given.
     */
    public static final StateInfo LOCAL_STATE_RAID_AMOUNT  = new StateInfo("local_twitch_raid_amount",
            Messages.getString("Twitch.local_state_raid_amount"),
            "$local{TwitchRaidAmount}");
    /**
     * A host entry with only a display name: there are no login or id entries for hosts here.
     */
    public static final StateInfo LOCAL_STATE_HOST_USERNAME = new StateInfo("local_twitch_host_display_name",
            Messages.getString("Twitch.local_state_host_display_name"),
            "$local{TwitchHostDisplayname}");
    /**
     * The field says DISPLAY_NAME, while the id ends giftbomb_gifter and the token
     * GiftBombGifterName.
     */
    public static final StateInfo LOCAL_STATE_GIFT_BOMB_DISPLAY_NAME = new StateInfo("local_twitch_giftbomb_gifter",
            Messages.getString("Twitch.local_state_giftbomb_gifter_display_name"),
            "$local{TwitchGiftBombGifterName}");
    /**
     * The id ends amount_now, while the field says THIS_TIME and the token is just GiftBombAmount.
     */
    public static final StateInfo LOCAL_STATE_GIFT_BOMB_AMOUNT_THIS_TIME = new StateInfo("local_twitch_giftbomb_amount_now",
            Messages.getString("Twitch.local_state_giftbomb_amount_this_time"),
            "$local{TwitchGiftBombAmount}");
    /**
     * The all-time total is a separate entry from the per-event amount above. Nothing here sums
     * them.
     */
    public static final StateInfo LOCAL_STATE_GIFT_BOMB_AMOUNT_ALL_TIME = new StateInfo("local_twitch_giftbomb_amount_alltime",
            Messages.getString("Twitch.local_state_giftbomb_amount_all_time"),
            "$local{TwitchGiftBombAmountAllTime}");
    /**
     * Tier as text without options, like the subscription-end tier.
     */
    public static final StateInfo LOCAL_STATE_GIFT_BOMB_TIER_GIFTED_THIS_TIME = new StateInfo("local_twitch_giftbomb_tier",
            Messages.getString("Twitch.local_state_giftbomb_tier"),
            "$local{TwitchGiftBombTier}");

    /**
     * Opens the custom-reward group. Its ids share local_twitch_custom_reward_ and its tokens
     * TwitchCustomReward.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_ID= new StateInfo("local_twitch_custom_reward_user_id",
            Messages.getString("Twitch.local_state_custom_reward_user_id"),
            "$local{TwitchCustomRewardUserId}");
    /**
     * Login of the redeeming user.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_LOGIN = new StateInfo("local_twitch_custom_reward_user_login",
            Messages.getString("Twitch.local_state_custom_reward_user_login"),
            "$local{TwitchCustomRewardUserLogin}");
    /**
     * Name of the redeeming user.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_NAME = new StateInfo("local_twitch_custom_reward_user_name",
            Messages.getString("Twitch.local_state_custom_reward_user_name"),
            "$local{TwitchCustomRewardUserName}");
    /**
     * Text the user typed when redeeming. It is separate from the reward prompt below.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_INPUT = new StateInfo("local_twitch_custom_reward_user_input",
            Messages.getString("Twitch.local_state_custom_reward_user_input"),
            "$local{TwitchCustomRewardUserInput}");
    /**
     * The id ends custom_reward_id, without a reward_ segment before id.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_ID  = new StateInfo("local_twitch_custom_reward_id",
            Messages.getString("Twitch.local_state_custom_reward_id"),
            "$local{TwitchCustomRewardId}");
    /**
     * Reward title as text.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_TITLE = new StateInfo("local_twitch_custom_reward_title",
            Messages.getString("Twitch.local_state_custom_reward_title"),
            "$local{TwitchCustomRewardTitle}");
    /**
     * Reward prompt, distinct from the user input above.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_PROMPT = new StateInfo("local_twitch_custom_reward_prompt",
            Messages.getString("Twitch.local_state_custom_reward_prompt"),
            "$local{TwitchCustomRewardPrompt}");

    /**
     * Cost as text, with no option list.
     */
    public static final StateInfo LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_COST = new StateInfo("local_twitch_custom_reward_cost",
            Messages.getString("Twitch.local_state_custom_reward_cost"),
            "$local{TwitchCustomRewardCost}");

    /**
     * Each REWARD_V2 field repeats the id, label key and token of the matching
     * CUSTOM_REWARD_REDEEMED field as a separate instance, so the two groups carry identical
     * strings.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID= new StateInfo("local_twitch_custom_reward_user_id",
            Messages.getString("Twitch.local_state_custom_reward_user_id"),
            "$local{TwitchCustomRewardUserId}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_LOGIN.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN = new StateInfo("local_twitch_custom_reward_user_login",
            Messages.getString("Twitch.local_state_custom_reward_user_login"),
            "$local{TwitchCustomRewardUserLogin}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_NAME.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME = new StateInfo("local_twitch_custom_reward_user_name",
            Messages.getString("Twitch.local_state_custom_reward_user_name"),
            "$local{TwitchCustomRewardUserName}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_INPUT.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT = new StateInfo("local_twitch_custom_reward_user_input",
            Messages.getString("Twitch.local_state_custom_reward_user_input"),
            "$local{TwitchCustomRewardUserInput}");
    /**
     * The only REWARD_V2 entry whose id and token appear in no CUSTOM_REWARD_REDEEMED field; that
     * group has no status entry.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_STATUS = new StateInfo("local_twitch_custom_reward_status",
            Messages.getString("Twitch.local_state_custom_reward_status"),
            "$local{TwitchCustomRewardStatus}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_ID.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID  = new StateInfo("local_twitch_custom_reward_id",
            Messages.getString("Twitch.local_state_custom_reward_id"),
            "$local{TwitchCustomRewardId}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_TITLE.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE = new StateInfo("local_twitch_custom_reward_title",
            Messages.getString("Twitch.local_state_custom_reward_title"),
            "$local{TwitchCustomRewardTitle}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_PROMPT.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT = new StateInfo("local_twitch_custom_reward_prompt",
            Messages.getString("Twitch.local_state_custom_reward_prompt"),
            "$local{TwitchCustomRewardPrompt}");
    /**
     * Same strings as LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_COST.
     */
    public static final StateInfo LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST = new StateInfo("local_twitch_custom_reward_cost",
            Messages.getString("Twitch.local_state_custom_reward_cost"),
            "$local{TwitchCustomRewardCost}");

    /**
     * The reward-info label keys put a dot after local_state (Twitch.local_state.reward_info_...),
     * where other groups use an underscore. The key has to match the message resources exactly.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_INSTANCE_ID = new StateInfo("local_twitch_reward_info_instance_id",
            Messages.getString("Twitch.local_state.reward_info_instance_id"),
            "$local{TwitchRewardInfoInstanceId}");
    /**
     * User id for the reward-info group.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_USER_ID = new StateInfo("local_twitch_reward_info_user_id",
            Messages.getString("Twitch.local_state.reward_info_user_id"),
            "$local{TwitchRewardInfoUserId}");
    /**
     * The id ends reward_info_username, while the field says USER_NAME.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_USER_NAME = new StateInfo("local_twitch_reward_info_username",
            Messages.getString("Twitch.local_state.reward_info_username"),
            "$local{TwitchRewardInfoUsername}");
    /**
     * The id says user_input, but the label key and token say userprompt and UserPrompt.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_USER_INPUT = new StateInfo("local_twitch_reward_info_user_input",
            Messages.getString("Twitch.local_state.reward_info_userprompt"),
            "$local{TwitchRewardInfoUserPrompt}");
    /**
     * Status as text. No list of status values is attached.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_STATUS = new StateInfo("local_twitch_reward_info_status",
            Messages.getString("Twitch.local_state.reward_info_status"),
            "$local{TwitchRewardInfoStatus}");
    /**
     * Redemption time as text.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_REDEEMED_AT = new StateInfo("local_twitch_reward_info_redeemed_at",
            Messages.getString("Twitch.local_state.reward_info_redeemed_at"),
            "$local{TwitchRewardInfoRedeemedAt}");
    /**
     * Reward id, separate from the instance id at the start of this group.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_REWARD_ID = new StateInfo("local_twitch_reward_info_reward_id",
            Messages.getString("Twitch.local_state.reward_info_reward_id"),
            "$local{TwitchRewardInfoRewardId}");
    /**
     * Reward title in the reward-info group.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_REWARD_TITLE = new StateInfo("local_twitch_reward_info_reward_title",
            Messages.getString("Twitch.local_state.reward_info_reward_title"),
            "$local{TwitchRewardInfoRewardTitle}");
    /**
     * Reward prompt, distinct from the user prompt entry above.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_REWARD_PROMPT = new StateInfo("local_twitch_reward_info_reward_prompt",
            Messages.getString("Twitch.local_state.reward_info_reward_prompt"),
            "$local{TwitchRewardInfoRewardPrompt}");
    /**
     * Reward cost as text.
     */
    public static final StateInfo LOCAL_STATE_REWARD_INFO_REWARD_COST = new StateInfo("local_twitch_reward_info_reward_cost",
            Messages.getString("Twitch.local_state.reward_info_reward_cost"),
            "$local{TwitchRewardInfoRewardCost}");

    /**
     * Describes the target of a shoutout being created. This is separate from the
     * received-shoutout group, with ids under create_shoutout_.
     */
    public static final StateInfo LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_ID = new StateInfo("local_twitch_create_shoutout_user_id",
            Messages.getString("Twitch.local_state_create_shoutout_user_id"),
            "$local{TwitchCreateShoutoutToUserId}");
    /**
     * Login of the shoutout target.
     */
    public static final StateInfo LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_LOGIN = new StateInfo("local_twitch_create_shoutout_user_login",
            Messages.getString("Twitch.local_state_create_shoutout_user_login"),
            "$local{TwitchCreateShoutoutToUserLogin}");
    /**
     * Name of the shoutout target.
     */
    public static final StateInfo LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_NAME = new StateInfo("local_twitch_create_shoutout_user_name",
            Messages.getString("Twitch.local_state_create_shoutout_user_name"),
            "$local{TwitchCreateShoutoutToUserName}");


    /**
     * Opens the chat-notification subscription group. Its ids share
     * local_twitch_chat_notification_subs_ and its tokens TwitchChatNotificationSubs.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE = new StateInfo("local_twitch_chat_notification_subs_message",
            Messages.getString("Twitch.local_state_chat_notification_subs_message"),
            "$local{TwitchChatNotificationSubsMessage}");
    /**
     * The system message is kept apart from the user message above.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE = new StateInfo("local_twitch_chat_notification_subs_system_message",
            Messages.getString("Twitch.local_state_chat_notification_subs_system_message"),
            "$local{TwitchChatNotificationSubsSystemMessage}");
    /**
     * The label key ends userid, while the id ends user_id.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID = new StateInfo("local_twitch_chat_notification_subs_user_id",
            Messages.getString("Twitch.local_state_chat_notification_subs_userid"),
            "$local{TwitchChatNotificationSubsUserId}");
    /**
     * User login. Its label key likewise joins the words as userlogin.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN = new StateInfo("local_twitch_chat_notification_subs_user_login",
            Messages.getString("Twitch.local_state_chat_notification_subs_userlogin"),
            "$local{TwitchChatNotificationSubsUserLogin}");
    /**
     * Anonymity flag without the yes/no list. The id shortens it to is_anon.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS = new StateInfo("local_twitch_chat_notification_subs_user_is_anon",
            Messages.getString("Twitch.local_state_chat_notification_subs_user_is_anonymous"),
            "$local{TwitchChatNotificationSubsUserIsAnonymous}");
    /**
     * Type as plain text, unlike LOCAL_STATE_SUBSCRIPTION_TYPE, which has numbered choices.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE = new StateInfo("local_twitch_chat_notification_subs_type",
            Messages.getString("Twitch.local_state_chat_notification_subs_type"),
            "$local{TwitchChatNotificationSubsType}");
    /**
     * Tier and plan below are separate text entries.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER = new StateInfo("local_twitch_chat_notification_subs_tier",
            Messages.getString("Twitch.local_state_chat_notification_subs_tier"),
            "$local{TwitchChatNotificationSubsTier}");
    /**
     * Plan as text, with no option list.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN = new StateInfo("local_twitch_chat_notification_subs_plan",
            Messages.getString("Twitch.local_state_chat_notification_subs_plan"),
            "$local{TwitchChatNotificationSubsPlan}");
    /**
     * A flag by name with no choices attached.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISPRIME = new StateInfo("local_twitch_chat_notification_subs_isprime",
            Messages.getString("Twitch.local_state_chat_notification_subs_isprime"),
            "$local{TwitchChatNotificationSubsIsPrime}");
    /**
     * Duration in months as text, separate from the cumulative and streak months below.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS = new StateInfo("local_twitch_chat_notification_subs_duration_months",
            Messages.getString("Twitch.local_state_chat_notification_subs_duration_months"),
            "$local{TwitchChatNotificationSubsDurationMonths}");
    /**
     * The token reads SubsIfGift, while the id and label key say is_gift. Copy each string as
     * written.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISGIFT = new StateInfo("local_twitch_chat_notification_subs_is_gift",
            Messages.getString("Twitch.local_state_chat_notification_subs_is_gift"),
            "$local{TwitchChatNotificationSubsIfGift}");
    /**
     * The id shortens to cumul_months.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_MONTHS = new StateInfo("local_twitch_chat_notification_subs_cumul_months",
            Messages.getString("Twitch.local_state_chat_notification_subs_cumul_months"),
            "$local{TwitchChatNotificationSubsCumulMonths}");
    /**
     * Streak months, separate from cumulative months.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_STREAK_MONTHS = new StateInfo("local_twitch_chat_notification_subs_streak_months",
            Messages.getString("Twitch.local_state_chat_notification_subs_streak_months"),
            "$local{TwitchChatNotificationSubsStreakMonths}");
    /**
     * The field name ends ISANONYMOUSE, while the id ends gifter_is_anon; only the strings reach
     * the StateInfo.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ISANONYMOUSE = new StateInfo("local_twitch_chat_notification_subs_gifter_is_anon",
            Messages.getString("Twitch.local_state_chat_notification_subs_gifter_is_anon"),
            "$local{TwitchChatNotificationSubsGifterIsAnon}");
    /**
     * The token ends GifterID with an upper-case ID.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ID = new StateInfo("local_twitch_chat_notification_subs_gifter_id",
            Messages.getString("Twitch.local_state_chat_notification_subs_gifter_id"),
            "$local{TwitchChatNotificationSubsGifterID}");
    /**
     * Gifter login as text.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_LOGIN = new StateInfo("local_twitch_chat_notification_subs_gifter_login",
            Messages.getString("Twitch.local_state_chat_notification_subs_gifter_login"),
            "$local{TwitchChatNotificationSubsGifterLogin}");
    /**
     * Gifter username as text.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_USERNAME = new StateInfo("local_twitch_chat_notification_subs_gifter_username",
            Messages.getString("Twitch.local_state_chat_notification_subs_gifter_username"),
            "$local{TwitchChatNotificationSubsGifterUsername}");
    /**
     * The field says CUMULATIVE_TOTAL, while the id ends gift_cumul.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_TOTAL = new StateInfo("local_twitch_chat_notification_subs_gift_cumul",
            Messages.getString("Twitch.local_state_chat_notification_subs_gift_cumul"),
            "$local{TwitchChatNotificationSubsGiftCumul}");
    /**
     * The recipient ids insert gift_ before recipient_.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_ID = new StateInfo("local_twitch_chat_notification_subs_gift_recipient_id",
            Messages.getString("Twitch.local_state_chat_notification_subs_gift_recipient_id"),
            "$local{TwitchChatNotificationSubsGiftRecipientId}");
    /**
     * Recipient login under the gift_recipient_ id pattern.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_LOGIN = new StateInfo("local_twitch_chat_notification_subs_gift_recipient_login",
            Messages.getString("Twitch.local_state_chat_notification_subs_gift_recipient_login"),
            "$local{TwitchChatNotificationSubsGiftRecipientLogin}");
    /**
     * The field says USERNAME, while the id ends gift_recipient_name.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_USERNAME = new StateInfo("local_twitch_chat_notification_subs_gift_recipient_name",
            Messages.getString("Twitch.local_state_chat_notification_subs_gift_recipient_name"),
            "$local{TwitchChatNotificationSubsGiftRecipientName}");
    /**
     * Community-gift id. It is separate from the gift amount below.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_ID = new StateInfo("local_twitch_chat_notification_subs_community_gift_id",
            Messages.getString("Twitch.local_state_chat_notification_subs_community_gift_id"),
            "$local{TwitchChatNotificationSubsCommunityGiftId}");
    /**
     * Community-gift amount as text, with no range given.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_AMOUNT  = new StateInfo("local_twitch_chat_notification_subs_community_gift_amount",
            Messages.getString("Twitch.local_state_chat_notification_subs_community_gift_amount"),
            "$local{TwitchChatNotificationSubsCommunityGiftAmount}");
    /**
     * The token ends SourceID with an upper-case ID.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID = new StateInfo("local_twitch_chat_notification_subs_source_id",
            Messages.getString("Twitch.local_state_chat_notification_subs_source_id"),
            "$local{TwitchChatNotificationSubsSourceID}");
    /**
     * Source login as text.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN = new StateInfo("local_twitch_chat_notification_subs_source_login",
            Messages.getString("Twitch.local_state_chat_notification_subs_source_login"),
            "$local{TwitchChatNotificationSubsSourceLogin}");
    /**
     * Source username as text.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME = new StateInfo("local_twitch_chat_notification_subs_source_username",
            Messages.getString("Twitch.local_state_chat_notification_subs_source_username"),
            "$local{TwitchChatNotificationSubsSourceUsername}");
    /**
     * Declared without the yes/no list, like the other flags in this group.
     */
    public static final StateInfo LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU = new StateInfo("local_twitch_chat_notification_subs_source_is_you",
            Messages.getString("Twitch.local_state_chat_notification_subs_source_is_you"),
            "$local{TwitchChatNotificationSubsSourceIsYou}");


    /**
     * Built another way: the id is upper-case and equals the field name, the label key uses the
     * TwitchStates. prefix, and the token has no $local{...} wrapper. Choices are added afterwards
     * with addOptions and setType, and the field holds whatever that chain returns. The On and Off
     * labels are literal, not translated.
     */
    public static final StateInfo STATE_CHAT_FOLLOWERS_ONLY = new StateInfo("STATE_CHAT_FOLLOWERS_ONLY",
            Messages.getString("TwitchStates.followers_only_state"),
            "$twitch_followers_only_state").addOptions("On", "Off").setType(0);

    /**
     * Its token uses lower snake case, as the followers-only entry does, while the next three
     * tokens are CamelCase ($Twitch...State).
     */
    public static final StateInfo STATE_CHAT_EMOTES_ONLY = new StateInfo("STATE_CHAT_EMOTES_ONLY",
            Messages.getString("TwitchStates.emotes_only_state"),
            "$twitch_emotes_only_state").addOptions("On", "Off").setType(0);

    /**
     * The token $TwitchSlowChatState follows the CamelCase form. The On/Off choices are added the
     * same way as above.
     */
    public static final StateInfo STATE_SLOW_CHAT_STATE = new StateInfo("STATE_SLOW_CHAT_STATE",
            Messages.getString("TwitchStates.slow_chat_state"),
            "$TwitchSlowChatState").addOptions("On", "Off").setType(0);

    /**
     * Follows the same construction chain as the slow-chat entry.
     */
    public static final StateInfo STATE_UNIQUE_CHAT_STATE = new StateInfo("STATE_UNIQUE_CHAT_STATE",
            Messages.getString("TwitchStates.unique_chat_state"),
            "$TwitchUniqueChatState").addOptions("On", "Off").setType(0);

    /**
     * The last chat-mode entry. Like the other four, it receives its options through addOptions,
     * not an IntStringPair list.
     */
    public static final StateInfo STATE_SUB_ONLY_STATE = new StateInfo("STATE_SUB_ONLY_STATE",
            Messages.getString("TwitchStates.sub_only_chat_state"),
            "$TwitchSubOnlyState").addOptions("On", "Off").setType(0);

    /**
     * Back to event entries: the power-up group. Its ids share local_twitch_powerup_, while the
     * label keys use power_up with an underscore.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_USER_ID= new StateInfo("local_twitch_powerup_user_id",
            Messages.getString("Twitch.local_state_power_up_user_id"),
            "$local{TwitchPowerUpUserId}");
    /**
     * Login of the power-up user.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_USER_LOGIN = new StateInfo("local_twitch_powerup_user_login",
            Messages.getString("Twitch.local_state_power_up_user_login"),
            "$local{TwitchPowerUpUserLogin}");
    /**
     * The field says DISPLAY_NAME, while the id ends powerup_user_name.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_USER_DISPLAY_NAME = new StateInfo("local_twitch_powerup_user_name",
            Messages.getString("Twitch.local_state_power_up_user_name"),
            "$local{TwitchPowerUpUserName}");
    /**
     * User input for the power-up, separate from the prompt below.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_USER_INPUT = new StateInfo("local_twitch_powerup_user_input",
            Messages.getString("Twitch.local_state_power_up_user_input"),
            "$local{TwitchPowerUpUserInput}");
    /**
     * Power-up id as text.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_ID  = new StateInfo("local_twitch_powerup_id",
            Messages.getString("Twitch.local_state_power_up_id"),
            "$local{TwitchPowerUpId}");
    /**
     * Power-up title as text.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_TITLE = new StateInfo("local_twitch_powerup_title",
            Messages.getString("Twitch.local_state_power_up_title"),
            "$local{TwitchPowerUpTitle}");
    /**
     * Bits amount as text, separate from the bits group above.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_BITS = new StateInfo("local_twitch_powerup_bits",
            Messages.getString("Twitch.local_state_power_up_bits"),
            "$local{TwitchPowerUpBits}");
    /**
     * Prompt text, distinct from the user input above.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_PROMPT = new StateInfo("local_twitch_powerup_prompt",
            Messages.getString("Twitch.local_state_power_up_prompt"),
            "$local{TwitchPowerUpPrompt}");

    /**
     * Status as text. No list of values is attached.
     */
    public static final StateInfo LOCAL_STATE_POWERUP_STATUS = new StateInfo("local_twitch_powerup_status",
            Messages.getString("Twitch.local_state_power_up_status"),
            "$local{TwitchPowerUpStatus}");

    /**
     * The last declaration. Its id shortens message to msg, while the token spells out
     * PinnedMessageId.
     */
    public static final StateInfo LOCAL_STATE_PINNED_MESSAGE_ID  = new StateInfo("local_twitch_pinned_msg_id",
            Messages.getString("Twitch.local_state_pinned_msg_id"),
            "$local{TwitchPinnedMessageId}");
}
