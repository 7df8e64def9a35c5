/*
 * Collects shared constants for OBS state handling. These are string prefixes and values for scene
 * item states, plus StateInfo descriptors for local states tied to custom requests, profile and
 * vendor events, statistics and transitions. Each StateInfo is built from an id, a label looked up
 * through Messages, and a "$local{...}" token. Because these are static fields, the Messages
 * lookups run once when the class is first loaded. The labels therefore keep the text in effect at
 * that moment.
 */
package app.integrations.obs;

import app.core.states.StateInfo;
import app.frames.Messages;

public class ObsStates {
	/**
	 * These two are named as prefixes, not full state ids, one for scene item visibility and one
	 * for scene item volume.
	 */
	public static final String STATE_ID_PREFIX_SCENE_ITEM_VISIBILITY = "obsSiVisibility";
	public static final String STATE_ID_PREFIX_SCENE_ITEM_VOLUME = "obsSiVolume";
	/**
	 * The only two visibility values defined here are "Hidden" and "Showing".
	 */
	public static final String VISIBILITY_HIDDEN = "Hidden";
	public static final String VISIBILITY_SHOWING = "Showing";
	
	/**
	 * The five custom request states share the ObsCustomRequest token prefix. They cover the
	 * request id, type, success state, raw result and failure code, each with its own id.
	 */
	public static final StateInfo LOCAL_STATE_CUSTOM_REQUEST_ID = new StateInfo("local_obs_custom_req_id", Messages.getString("Obs.local_state_on_custom_request_id"), "$local{ObsCustomRequestId}");
	public static final StateInfo LOCAL_STATE_CUSTOM_REQUEST_TYPE = new StateInfo("local_obs_custom_req_type", Messages.getString("Obs.local_state_on_custom_request_type"), "$local{ObsCustomRequestType}");
	public static final StateInfo LOCAL_STATE_CUSTOM_REQUEST_SUCCESS = new StateInfo("local_obs_custom_req_state", Messages.getString("Obs.local_state_on_custom_request_state"), "$local{ObsCustomRequestState}");
	public static final StateInfo LOCAL_STATE_CUSTOM_REQUEST_RAWDATA = new StateInfo("local_obs_custom_req_rawdata", Messages.getString("Obs.local_state_on_custom_request_rawdata"), "$local{ObsCustomRequestRawResult}");
	public static final StateInfo LOCAL_STATE_CUSTOM_REQUEST_FAILURE_CODE = new StateInfo("local_obs_custom_req_failure_code", Messages.getString("Obs.local_state_on_custom_request_failure_code"), "$local{ObsCustomRequestFailCode}");
	/**
	 * Profile and vendor event states each hold a single value: the changed profile's name, and
	 * the vendor event data.
	 */
	public static final StateInfo LOCAL_STATE_PROFILE_CHANGED_NAME = new StateInfo("local_obs_profile_changed_name", Messages.getString("Obs.local_state_on_profile_changed_profile_name"), "$local{ObsProfileChangedName}");
	public static final StateInfo LOCAL_STATE_VENDOR_EVENT_DATA = new StateInfo("local_obs_vendor_event_data", Messages.getString("Obs.local_state_on_vendor_event_data"), "$local{ObsVendorEventData}");
	/**
	 * Statistics states from here down all use local_obs_stats ids and ObsStat tokens. Free disk
	 * space appears twice, once as FREEDISC and once as a separate GB value with its own id and
	 * token.
	 */
	public static final StateInfo LOCAL_STATE_OBS_STATS_CPU = new StateInfo("local_obs_stats_cpu", Messages.getString("Obs.local_state_on_stats_cpu"), "$local{ObsStatCpu}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_MEM = new StateInfo("local_obs_stats_mem", Messages.getString("Obs.local_state_on_stats_mem"), "$local{ObsStatMem}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_FPS = new StateInfo("local_obs_stats_fps", Messages.getString("Obs.local_state_on_stats_fps"), "$local{ObsStatFps}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_FREEDISC = new StateInfo("local_obs_stats_freedisc", Messages.getString("Obs.local_state_on_stats_freedisc"), "$local{ObsStatFreeDisc}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_FREEDISC_GB = new StateInfo("local_obs_stats_gb_freedisc", Messages.getString("Obs.local_state_on_stats_freedisc_gb"), "$local{ObsStatFreeDiscGb}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_TOTAL_RENDER_FRAMES = new StateInfo("local_obs_stats_total_render_frames", Messages.getString("Obs.local_state_on_stats_total_render_frames"), "$local{ObsStatTotalRenderFrames}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_SKIPPED_RENDER_FRAMES = new StateInfo("local_obs_stats_skipped_render_frames", Messages.getString("Obs.local_state_on_stats_skipped_render_frames"), "$local{ObsStatSkippedRenderFrames}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_TOTAL_OUTPUT_FRAMES = new StateInfo("local_obs_stats_total_output_frames", Messages.getString("Obs.local_state_on_stats_total_output_frames"), "$local{ObsStatTotalOutputFrames}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_SKIPPED_OUTPUT_FRAMES = new StateInfo("local_obs_stats_skipped_output_frames", Messages.getString("Obs.local_state_on_stats_skipped_output_frames"), "$local{ObsStatSkippedOutputFrames}");
	/**
	 * Websocket message counts get one state each for outgoing and incoming messages, with
	 * distinct ids and tokens.
	 */
	public static final StateInfo LOCAL_STATE_OBS_STATS_WEBSOCKET_OUTGOING_MESSAGE_COUNT = new StateInfo("local_obs_stats_ws_out", Messages.getString("Obs.local_state_on_stats_ws_out_msg"), "$local{ObsStatWsOutMsg}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_WEBSOCKET_INCOMING_MESSAGE_COUNT = new StateInfo("local_obs_stats_ws_in", Messages.getString("Obs.local_state_on_stats_ws_in_msg"), "$local{ObsStatWsInMsg}");
	public static final StateInfo LOCAL_STATE_OBS_STATS_AVERAGE_RENDER_TIME = new StateInfo("local_obs_stats_avg_render_time", Messages.getString("Obs.local_state_on_stats_avg_render_time"), "$local{ObsStatAvgRenderTime}");
	
	/**
	 * Kept apart from the statistics group, this holds the name tied to a transition event.
	 */
	public static final StateInfo LOCAL_STATE_OBS_TRANSITION_EVENT_NAME = new StateInfo("local_obs_transition_name", Messages.getString("Obs.local_state_on_transition_event_name"), "$local{ObsTransitionEventName}");
}
