/*
 * Collects, as static constants, the descriptors of every state the program tracks from Twitch,
 * Streamlabs OBS, OBS and XSplit, plus the operating system. Each descriptor is a StateInfo built
 * from an id string and a label read through Messages.getString. Some also get a third name
 * beginning with '$'. Many are then given a fixed list of allowed values through chained
 * addOptions calls. All of this runs once, when the class is first loaded, so labels and localized
 * option values are resolved at that moment and not read again.
 */
package app.core.states;

import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;

/**
 * Static states information
 */
public class States {
	// Value Options
	public static final String VALUE_ON = "On";
	/**
	 * Together with VALUE_ON, this is the option pair for every on/off state below: shield mode,
	 * studio mode, virtual camera and connection state.
	 */
	public static final String VALUE_OFF = "Off";
	/**
	 * These two strings are the only options STATE_OS offers.
	 */
	public static final String OS_WIN = "Windows";
	public static final String OS_MAC = "MacOS";
	public static final String VALUE_VISIBLE = "Visible";
	public static final String VALUE_HIDDEN = "Hidden";
	/**
	 * Unlike the literals above, these two come from Messages.getString, so they are not
	 * compile-time constants and their text follows the active locale. STATE_OBS_SOURCE_MUTED
	 * reads them during the same static initialization. That works only because static fields
	 * initialize top to bottom and these are declared earlier; moved below it, they would still be
	 * null when it runs.
	 */
	public static final String VALUE_MUTED = Messages.getString("General_muted");
	public static final String VALUE_UNMUTED = Messages.getString("General_unmuted");

	// Twitch States
	public static final StateInfo TWITCH_LAST_CLIP_URL = new StateInfo("TWITCH_LAST_CLIP_URL", Messages.getString("TwitchStates.url_last_clip"), "$twitch_last_clip_url");
	/**
	 * Each Twitch descriptor passes three strings: the id, the localized label, and a $-prefixed
	 * name. The $ name need not echo the id: this id, TWITCH_VIEWER_COUNT, is paired with
	 * $twitch_view_count.
	 */
	public static final StateInfo TWITCH_VIEWER_COUNT = new StateInfo("TWITCH_VIEWER_COUNT", Messages.getString("TwitchStates.viewer_count"), "$twitch_view_count");
	public static final StateInfo TWITCH_CHATTER_COUNT = new StateInfo("TWITCH_CHATTER_COUNT", Messages.getString("TwitchStates.chatter_count"), "$twitch_chatter_count");
	public static final StateInfo TWITCH_FOLLOWER_COUNT = new StateInfo("TWITCH_FOLLOWER_COUNT", Messages.getString("TwitchStates.follower_count"), "$twitch_follow_count");
	public static final StateInfo TWITCH_SUBSCRIBER_COUNT = new StateInfo("TWITCH_SUBSCRIBER_COUNT", Messages.getString("TwitchStates.subscriber_count"), "$twitch_subscriber_count");
	public static final StateInfo TWITCH_LAST_NEW_SUB = new StateInfo("TWITCH_LAST_NEW_SUB", Messages.getString("TwitchStates.last_subscriber"), "$twitch_last_sub");
	/**
	 * Lookups by id use TWITCH_LAST_SUB_GIFTER, while the label key and the $ name both use the
	 * word recipient, so each string has to be used exactly as written here.
	 */
	public static final StateInfo TWITCH_LAST_SUB_GIFTER = new StateInfo("TWITCH_LAST_SUB_GIFTER", Messages.getString("TwitchStates.last_sub_recipient"), "$twitch_last_recipient_sub");
	public static final StateInfo TWITCH_LAST_RESUB = new StateInfo("TWITCH_LAST_RESUB", Messages.getString("TwitchStates.last_resubscriber"), "$twitch_last_resub");
	/**
	 * Channel-point redemptions are split into two states, one for the redeeming person and one
	 * for the message, and bits below are split three ways into person, amount and message.
	 */
	public static final StateInfo TWITCH_LAST_CHANNEL_POINTS_PERSON = new StateInfo("TWITCH_LAST_CHANNEL_POINTS_PERSON", Messages.getString("TwitchStates.last_channelpoint_redeemer"), "$twitch_last_channel_point_redeemer");
	public static final StateInfo TWITCH_LAST_CHANNEL_POINTS_MESSAGE = new StateInfo("TWITCH_LAST_CHANNEL_POINTS_MESSAGE", Messages.getString("TwitchStates.last_channelpoint_message"), "$twitch_last_channel_point_message");
	public static final StateInfo TWITCH_LAST_BITS_PERSON = new StateInfo("TWITCH_LAST_BITS_PERSON", Messages.getString("TwitchStates.last_bits_giver"), "$twitch_last_bits_person");
	public static final StateInfo TWITCH_LAST_BITS_AMOUNT = new StateInfo("TWITCH_LAST_BITS_AMOUNT", Messages.getString("TwitchStates.last_bits_amount"), "$twitch_last_bits_amount");
	public static final StateInfo TWITCH_LAST_BITS_MESSAGE = new StateInfo("TWITCH_LAST_BITS_MESSAGE", Messages.getString("TwitchStates.last_bits_message"), "$twitch_last_bits_message");
	/**
	 * A raid is held as two states, the initiator's name and the amount of users, and a host only
	 * as the hosting name.
	 */
	public static final StateInfo TWITCH_RAID_NAME = new StateInfo("TWITCH_RAID_NAME", Messages.getString("TwitchStates.raid_initiator"), "$twitch_raid_name");
	public static final StateInfo TWITCH_RAID_AMOUNT = new StateInfo("TWITCH_RAID_AMOUNT", Messages.getString("TwitchStates.raid_amount_of_users"), "$twitch_raid_amount");
	public static final StateInfo TWITCH_HOST_NAME = new StateInfo("TWITCH_HOST_NAME", Messages.getString("TwitchStates.host_by"), "$twitch_host_name");

	/**
	 * This second Twitch group holds the latest follower, then a name state and a message state
	 * for each chatter role (VIP, subscriber, staff, moderator, broadcaster) and for whispers.
	 */
	public static final StateInfo TWITCH_LAST_FOLLOWER = new StateInfo("TWITCH_LAST_FOLLOWER", Messages.getString("TwitchStates.follower"), "$twitch_last_follower");
	public static final StateInfo TWITCH_LAST_VIP_NAME = new StateInfo("TWITCH_LAST_VIP_NAME", Messages.getString("TwitchStates.last_vip_sender"), "$twitch_last_vip_sender");
	public static final StateInfo TWITCH_LAST_VIP_MESSAGE = new StateInfo("TWITCH_LAST_VIP_MESSAGE", Messages.getString("TwitchStates.last_vip_message"), "$twitch_last_vip_message");
	public static final StateInfo TWITCH_LAST_SUB_NAME = new StateInfo("TWITCH_LAST_SUB_NAME", Messages.getString("TwitchStates.last_sub_sender"), "$twitch_last_sub_sender");
	public static final StateInfo TWITCH_LAST_SUB_MESSAGE = new StateInfo("TWITCH_LAST_SUB_MESSAGE", Messages.getString("TwitchStates.last_sub_message"), "$twitch_last_sub_message");
	public static final StateInfo TWITCH_LAST_STAFF_NAME = new StateInfo("TWITCH_LAST_STAFF_NAME", Messages.getString("TwitchStates.last_staff_sender"), "$twitch_last_staff_sender");
	public static final StateInfo TWITCH_LAST_STAFF_MESSAGE = new StateInfo("TWITCH_LAST_STAFF_MESSAGE", Messages.getString("TwitchStates.last_staff_message"), "$twitch_last_staff_message");
	public static final StateInfo TWITCH_LAST_MOD_NAME = new StateInfo("TWITCH_LAST_MOD_NAME", Messages.getString("TwitchStates.last_mod_sender"), "$twitch_last_mod_sender");
	public static final StateInfo TWITCH_LAST_MOD_MESSAGE = new StateInfo("TWITCH_LAST_MOD_MESSAGE", Messages.getString("TwitchStates.last_mod_message"), "$twitch_last_mod_message");
	/**
	 * The id passed here is TWITCH_LAST_BC_NAME, not the field name, so code that finds states by
	 * id must use that shorter string. The broadcaster message state below follows the same
	 * pattern with TWITCH_LAST_BC_MESSAGE.
	 */
	public static final StateInfo TWITCH_LAST_BROADCASTER_NAME = new StateInfo("TWITCH_LAST_BC_NAME", Messages.getString("TwitchStates.last_broadcaster_sender"), "$twitch_last_broadcaster_sender");
	public static final StateInfo TWITCH_LAST_BROADCASTER_MESSAGE = new StateInfo("TWITCH_LAST_BC_MESSAGE", Messages.getString("TwitchStates.last_broadcaster_message"), "$twitch_last_broadcaster_message");
	public static final StateInfo TWITCH_LAST_WHISPER_NAME = new StateInfo("TWITCH_LAST_WHISPER_NAME", Messages.getString("TwitchStates.last_whisper_sender"), "$twitch_last_whisper_sender");
	public static final StateInfo TWITCH_LAST_WHISPER_MESSAGE = new StateInfo("TWITCH_LAST_WHISPER_MESSAGE", Messages.getString("TwitchStates.last_whisper_message"), "$twitch_last_whisper_message");
	
	/**
	 * Four states describe the most recent gift-sub bomb: who gave it, how many were gifted, the
	 * tier, and the channel's all-time gifted amount.
	 */
	public static final StateInfo TWITCH_GIFTSUBBOMB_GIFTER = new StateInfo("TWITCH_GIFTSUBBOMB_GIFTER", Messages.getString("TwitchStates.last_giftsubbomb_gifter"), "$twitch_last_giftsubbomb_gifter");
	public static final StateInfo TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED = new StateInfo("TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED", Messages.getString("TwitchStates.last_giftsubbomb_amount"), "$twitch_last_giftsubbomb_amount");
	public static final StateInfo TWITCH_GIFTSUBBOMB_TIER = new StateInfo("TWITCH_GIFTSUBBOMB_TIER", Messages.getString("TwitchStates.last_giftsubbomb_tier"), "$twitch_last_giftsubbomb_tier");
	public static final StateInfo TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED = new StateInfo("TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED", Messages.getString("TwitchStates.last_giftsubbomb_all_time_channel_amount"), "$twitch_last_giftsubbomb_all_time_channel_amount");
	
	/**
	 * This is the only Twitch state with options. addOptions returns the StateInfo it was called
	 * on, which is what lets the call chain onto the constructor inside a field initializer.
	 */
	public static final StateInfo TWITCH_SHIELD_MODE = new StateInfo("TWITCH_SHIELD_MODE", Messages.getString("TwitchStates.shield_mode_state"), "$twitch_shieldmode_state").addOptions(VALUE_ON, VALUE_OFF);
	
	// Streamlabs OBS States
	public static final StateInfo STATE_SLOBS_RECORDING = new StateInfo("STATE_SLOBS_RECORDING", Messages.getString("SlobsStates.recording_state")).addOptions(StreamlabsOBS.STATUS_RECORDING_STARTING, StreamlabsOBS.STATUS_RECORDING_ONLINE, StreamlabsOBS.STATUS_RECORDING_STOPPING, StreamlabsOBS.STATUS_RECORDING_OFFLINE);
	/**
	 * The Streamlabs OBS descriptors use the two-argument constructor, so they carry no $ name.
	 * Their options are the status constants of StreamlabsOBS, which keeps the offered values
	 * identical to that integration's strings. Streaming lists five statuses, one more than
	 * recording's four: reconnecting.
	 */
	public static final StateInfo STATE_SLOBS_STREAMING = new StateInfo("STATE_SLOBS_STREAMING", Messages.getString("SlobsStates.streaming_state")).addOptions(StreamlabsOBS.STATUS_STREAMING_STARTING, StreamlabsOBS.STATUS_STREAMING_ONLINE, StreamlabsOBS.STATUS_STREAMING_ENDING, StreamlabsOBS.STATUS_STREAMING_OFFLINE, StreamlabsOBS.STATUS_STREAMING_RECONNECTING);
	/**
	 * This state offers the literals Shown and Hidden rather than VALUE_VISIBLE and VALUE_HIDDEN,
	 * so a value that should match an option reads Shown, not Visible.
	 */
	public static final StateInfo STATE_SLOBS_SOURCE_VISIBILITY = new StateInfo("STATE_SLOBS_SOURCE_VISIBILITY", Messages.getString("SlobsStates.source_visibility")).addOptions("Shown", "Hidden");

	// OBS States
	public static final StateInfo STATE_OBS_STUDIO_MODE = new StateInfo("STATE_OBS_IS_STUDIO_MODE", Messages.getString("ObsStates.studio_mode")).addOptions(VALUE_ON, VALUE_OFF);
	/**
	 * The OBS ids include an IS_ that the field names lack, as in STATE_OBS_IS_VIRTUAL_CAM here
	 * and STATE_OBS_IS_STUDIO_MODE above, so the id string, not the field name, is the key.
	 */
	public static final StateInfo STATE_OBS_VIRTUAL_CAM_STATE = new StateInfo("STATE_OBS_IS_VIRTUAL_CAM", Messages.getString("ObsStates.virtual_cam_state")).addOptions(VALUE_ON, VALUE_OFF);
	public static final StateInfo STATE_OBS_CONNECTION_STATE = new StateInfo("STATE_OBS_CONNECTION_STATE", Messages.getString("ObsStates.connection_state")).addOptions(VALUE_ON, VALUE_OFF);
	/**
	 * The operating-system state sits among the OBS states but draws its two options from OS_WIN
	 * and OS_MAC.
	 */
	public static final StateInfo STATE_OS = new StateInfo("STATE_OS", Messages.getString("States.operating_system")).addOptions(OS_WIN, OS_MAC);
	/**
	 * No addOptions call is made, so unlike its neighbours this state carries no fixed option
	 * list.
	 */
	public static final StateInfo STATE_OBS_FILTER_SOURCE_VISIBILITY = new StateInfo("STATE_OBS_FILTER_SOURCE_VISIBILITY", Messages.getString("ObsStates.source_visibility"));
	/**
	 * The options are the localized muted and unmuted texts, so the allowed values differ with the
	 * language loaded when this class initializes.
	 */
	public static final StateInfo STATE_OBS_SOURCE_MUTED = new StateInfo("STATE_OBS_SOURCE_MUTED", Messages.getString("ObsStates.source_muted")).addOptions(VALUE_MUTED, VALUE_UNMUTED);
	/**
	 * The replay buffer offers four literal stages, two steady (Started, Stopped) and two in
	 * transition (Starting, Stopping).
	 */
	public static final StateInfo STATE_OBS_REPLAY_BUFFER_STATES = new StateInfo("STATE_OBS_REPLAY_BUFFER_STATES", Messages.getString("ObsStates.replay_buffer_state")).addOptions("Starting", "Started", "Stopping", "Stopped");
	
	// XSplit States
	public static final StateInfo STATE_XSPLIT_RECORDING = new StateInfo("STATE_XSPLIT_RECORDING", Messages.getString("XsplitStates.recording_state"), "$xSplitRecordingState").addOptions("Recording", "Not Recording");
	/**
	 * Every XSplit streaming state, one per destination, offers the same literal pair Live and Not
	 * Live, while recording above offers Recording and Not Recording. Their $ names are camelCase,
	 * unlike the snake_case Twitch names.
	 */
	public static final StateInfo STATE_XSPLIT_TWITCH_STREAMING = new StateInfo("STATE_XSPLIT_TWITCH_STREAMING", Messages.getString("XsplitStates.twitch_streaming_state"), "$xSplitStreamStateTwitch").addOptions("Live", "Not Live");
	public static final StateInfo STATE_XSPLIT_FACEBOOK_STREAMING = new StateInfo("STATE_XSPLIT_FACEBOOK_STREAMING", Messages.getString("XsplitStates.facebook_streaming_state"), "$xSplitStreamStateFacebook").addOptions("Live", "Not Live");
	public static final StateInfo STATE_XSPLIT_YOUTUBE_STREAMING = new StateInfo("STATE_XSPLIT_YOUTUBE_STREAMING", Messages.getString("XsplitStates.youtube_streaming_state"), "$xSplitStreamStateYoutube").addOptions("Live", "Not Live");
	public static final StateInfo STATE_XSPLIT_RESTREAM_STREAMING = new StateInfo("STATE_XSPLIT_RESTREAM_STREAMING", Messages.getString("XsplitStates.restream_streaming_state"), "$xSplitStreamStateReStream").addOptions("Live", "Not Live");
	/**
	 * Each destination repeats the same three-part form (id, label key, $ name) with only the
	 * platform word changed. For example, Periscope yields STATE_XSPLIT_PERISCOPE_STREAMING and
	 * $xSplitStreamStatePeriscope.
	 */
	public static final StateInfo STATE_XSPLIT_PERISCOPE_STREAMING = new StateInfo("STATE_XSPLIT_PERISCOPE_STREAMING", Messages.getString("XsplitStates.periscope_streaming_state"), "$xSplitStreamStatePeriscope").addOptions("Live", "Not Live");
	public static final StateInfo STATE_XSPLIT_YOUNOW_STREAMING = new StateInfo("STATE_XSPLIT_YOUNOW_STREAMING", Messages.getString("XsplitStates.younow_streaming_state"), "$xSplitStreamStateYouNow").addOptions("Live", "Not Live");
	public static final StateInfo STATE_XSPLIT_USTREAM_STREAMING = new StateInfo("STATE_XSPLIT_USTREAM_STREAMING", Messages.getString("XsplitStates.ustream_streaming_state"), "$xSplitStreamStateUStream").addOptions("Live", "Not Live");
	public static final StateInfo STATE_XSPLIT_GOODGAME_STREAMING = new StateInfo("STATE_XSPLIT_GOODGAME_STREAMING", Messages.getString("XsplitStates.goodgame_streaming_state"),  "$xSplitStreamStateGoodGame").addOptions("Live", "Not Live");
	/**
	 * This is the last destination in the XSplit group. A new destination needs its own constant
	 * with a distinct id and $ name in the same form.
	 */
	public static final StateInfo STATE_XSPLIT_CUSTOM_RTMP_STREAMING = new StateInfo("STATE_XSPLIT_CUSTOM_RTMP_STREAMING", Messages.getString("XsplitStates.custom_rmtp_streaming_state"), "$xSplitStreamStateCustomRtmp").addOptions("Live", "Not Live");

}
