/*
 * Keeps one registry of state descriptors keyed by their code, and publishes many of them as
 * grouped dynamic variables for the rest of the program. The first get() builds the manager and
 * runs init(). init() registers Twitch, built-in, Lightroom and Philips Hue descriptors into a
 * concurrent map, then calls loadLocalStates(). loadLocalStates() wraps selected descriptors in
 * DynamicVar objects, gathers them into titled DynamicGroups and hands each group to
 * DynamicVarManager under a category key. getStateByCode looks codes up and falls back to a shared
 * error descriptor instead of null, and a separate lazily filled list offers code and display-name
 * pairs for the numbered descriptors.
 */
package app.core.states;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.IntStringPair;
import app.core.objects.TranslatableIntStringPair;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueStates;
import app.integrations.lightroom.LightroomStates;
import app.integrations.twitch.TwitchStates;
import app.utils.OSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javafx.util.Pair;

/**
 * The descriptor constants are static, so any code can use them without an instance. The code map,
 * the error descriptor and the pair list belong to the one instance that get() hands out.
 */
public class LocalStatesManager {

	/**
	 * Set once by get() under the class lock. It stays null until the first get() call, so code
	 * that only reads the static constants never causes init() to run.
	 */
	private static volatile LocalStatesManager instance = null;

	/**
	 * The manager whose init() is running. init() reaches get() again on the same thread through
	 * DynamicVarManager, and that call gets this manager instead of building a second one.
	 */
	private static LocalStatesManager creating = null;

	/**
	 * Maps each registered descriptor's code to the descriptor. put replaces the entry for a
	 * duplicate code, so the last registration with a given code wins. ConcurrentHashMap rejects
	 * null keys and values with a NullPointerException.
	 */
	private ConcurrentHashMap<String, StateInfo> states = new ConcurrentHashMap<String, StateInfo>();
	/**
	 * getStateByCode returns this for any code that is not in the map, so callers get a descriptor
	 * rather than null. Unlike the constants below, its display name is a fixed English string and
	 * not a localized message.
	 */
	private StateInfo ERROR_STATE = new StateInfo("error", "Unknown State",
			"$local{ERROR}");

	/**
	 * The twenty numbered value descriptors share one localized base name followed by a space and
	 * a two-digit suffix, for example the base name plus " 01". Messages.getString is evaluated
	 * once, when the class is initialized, so these names keep the language that was active then.
	 */
	public static StateInfo LOCAL_STATE_1 = new StateInfo("ls1",
			Messages.getString("LocalStates.generic_state_name") + " 01",
			"$local{state01}");
	public static StateInfo LOCAL_STATE_2 = new StateInfo("ls2",
			Messages.getString("LocalStates.generic_state_name") + " 02",
			"$local{state02}");
	public static StateInfo LOCAL_STATE_3 = new StateInfo("ls3",
			Messages.getString("LocalStates.generic_state_name") + " 03",
			"$local{state03}");
	public static StateInfo LOCAL_STATE_4 = new StateInfo("ls4",
			Messages.getString("LocalStates.generic_state_name") + " 04",
			"$local{state04}");
	public static StateInfo LOCAL_STATE_5 = new StateInfo("ls5",
			Messages.getString("LocalStates.generic_state_name") + " 05",
			"$local{state05}");
	public static StateInfo LOCAL_STATE_6 = new StateInfo("ls6",
			Messages.getString("LocalStates.generic_state_name") + " 06",
			"$local{state06}");
	public static StateInfo LOCAL_STATE_7 = new StateInfo("ls7",
			Messages.getString("LocalStates.generic_state_name") + " 07",
			"$local{state07}");
	public static StateInfo LOCAL_STATE_8 = new StateInfo("ls8",
			Messages.getString("LocalStates.generic_state_name") + " 08",
			"$local{state08}");
	public static StateInfo LOCAL_STATE_9 = new StateInfo("ls9",
			Messages.getString("LocalStates.generic_state_name") + " 09",
			"$local{state09}");
	/**
	 * From ten upward the suffix already has two digits, so " 10" to " 20" are appended as they
	 * are. They match the width of the zero-padded " 01" to " 09" above.
	 */
	public static StateInfo LOCAL_STATE_10 = new StateInfo("ls10",
			Messages.getString("LocalStates.generic_state_name") + " 10",
			"$local{state10}");
	public static StateInfo LOCAL_STATE_11 = new StateInfo("ls11",
			Messages.getString("LocalStates.generic_state_name") + " 11",
			"$local{state11}");
	public static StateInfo LOCAL_STATE_12 = new StateInfo("ls12",
			Messages.getString("LocalStates.generic_state_name") + " 12",
			"$local{state12}");
	public static StateInfo LOCAL_STATE_13 = new StateInfo("ls13",
			Messages.getString("LocalStates.generic_state_name") + " 13",
			"$local{state13}");
	public static StateInfo LOCAL_STATE_14 = new StateInfo("ls14",
			Messages.getString("LocalStates.generic_state_name") + " 14",
			"$local{state14}");
	public static StateInfo LOCAL_STATE_15 = new StateInfo("ls15",
			Messages.getString("LocalStates.generic_state_name") + " 15",
			"$local{state15}");
	public static StateInfo LOCAL_STATE_16 = new StateInfo("ls16",
			Messages.getString("LocalStates.generic_state_name") + " 16",
			"$local{state16}");
	public static StateInfo LOCAL_STATE_17 = new StateInfo("ls17",
			Messages.getString("LocalStates.generic_state_name") + " 17",
			"$local{state17}");
	public static StateInfo LOCAL_STATE_18 = new StateInfo("ls18",
			Messages.getString("LocalStates.generic_state_name") + " 18",
			"$local{state18}");
	public static StateInfo LOCAL_STATE_19 = new StateInfo("ls19",
			Messages.getString("LocalStates.generic_state_name") + " 19",
			"$local{state19}");
	public static StateInfo LOCAL_STATE_20 = new StateInfo("ls20",
			Messages.getString("LocalStates.generic_state_name") + " 20",
			"$local{state20}");

	/**
	 * The ten parameter descriptors follow the same pattern with their own base name.
	 * loadLocalStates also uses that message key as the title of the parameters group.
	 */
	public static StateInfo LOCAL_PARAM_1 = new StateInfo("param1",
			Messages.getString("LocalStates.param") + " 01", "$local{param01}");
	public static StateInfo LOCAL_PARAM_2 = new StateInfo("param2",
			Messages.getString("LocalStates.param") + " 02", "$local{param02}");
	public static StateInfo LOCAL_PARAM_3 = new StateInfo("param3",
			Messages.getString("LocalStates.param") + " 03", "$local{param03}");
	public static StateInfo LOCAL_PARAM_4 = new StateInfo("param4",
			Messages.getString("LocalStates.param") + " 04", "$local{param04}");
	public static StateInfo LOCAL_PARAM_5 = new StateInfo("param5",
			Messages.getString("LocalStates.param") + " 05", "$local{param05}");
	public static StateInfo LOCAL_PARAM_6 = new StateInfo("param6",
			Messages.getString("LocalStates.param") + " 06", "$local{param06}");
	public static StateInfo LOCAL_PARAM_7 = new StateInfo("param7",
			Messages.getString("LocalStates.param") + " 07", "$local{param07}");
	public static StateInfo LOCAL_PARAM_8 = new StateInfo("param8",
			Messages.getString("LocalStates.param") + " 08", "$local{param08}");
	public static StateInfo LOCAL_PARAM_9 = new StateInfo("param9",
			Messages.getString("LocalStates.param") + " 09", "$local{param09}");
	public static StateInfo LOCAL_PARAM_10 = new StateInfo("param10",
			Messages.getString("LocalStates.param") + " 10", "$local{param10}");

	/**
	 * Five repeat-level descriptors. Their "$local{...}" strings use an unpadded digit, as in
	 * "repeatlevel1", unlike the zero-padded "state01" and "param01" strings above.
	 */
	public static StateInfo LOCAL_STATE_REPEAT_LEVEL_1 = new StateInfo("lsrl1",
			Messages.getString("LocalStates.repeat_level") + " 01",
			"$local{repeatlevel1}");
	public static StateInfo LOCAL_STATE_REPEAT_LEVEL_2 = new StateInfo("lsrl2",
			Messages.getString("LocalStates.repeat_level") + " 02",
			"$local{repeatlevel2}");
	public static StateInfo LOCAL_STATE_REPEAT_LEVEL_3 = new StateInfo("lsrl3",
			Messages.getString("LocalStates.repeat_level") + " 03",
			"$local{repeatlevel3}");
	public static StateInfo LOCAL_STATE_REPEAT_LEVEL_4 = new StateInfo("lsrl4",
			Messages.getString("LocalStates.repeat_level") + " 04",
			"$local{repeatlevel4}");
	public static StateInfo LOCAL_STATE_REPEAT_LEVEL_5 = new StateInfo("lsrl5",
			Messages.getString("LocalStates.repeat_level") + " 05",
			"$local{repeatlevel5}");

	/**
	 * The file iteration descriptors (path, name, extension and size) each have their own
	 * localized label and no numeric suffix. loadLocalStates collects all four into the last group
	 * registered under "values".
	 */
	public static StateInfo LOCAL_STATE_FILE_ITERATION_FILEPATH = new StateInfo(
			"fifFilePath",
			Messages.getString("LocalStates.file_iteration_filepath"),
			"$local{FileItFilePath}");
	public static StateInfo LOCAL_STATE_FILE_ITERATION_FILENAME = new StateInfo(
			"fifFileName",
			Messages.getString("LocalStates.file_iteration_filename"),
			"$local{FileItFileName}");
	public static StateInfo LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION = new StateInfo(
			"fifFileExt",
			Messages.getString("LocalStates.file_iteration_file_extension"),
			"$local{FileItFileExt}");
	public static StateInfo LOCAL_STATE_FILE_ITERATION_FILESIZE = new StateInfo(
			"fifFileSize",
			Messages.getString("LocalStates.file_iteration_filesize"),
			"$local{FileItFileSize}");

	/**
	 * Button info descriptors for id, text, column and row. loadLocalStates puts all four, in this
	 * order, into one group under the "button" key.
	 */
	public static StateInfo LOCAL_STATE_BUTTON_INFO_ID = new StateInfo("buttonID",
			Messages.getString("LocalStates.label_button_id"), "$local{buttonID}");
	public static StateInfo LOCAL_STATE_BUTTON_INFO_TEXT = new StateInfo(
			"buttonText", Messages.getString("LocalStates.label_button_text"),
			"$local{buttonText}");
	public static StateInfo LOCAL_STATE_BUTTON_INFO_POSITION_COLUMN = new StateInfo(
			"buttonColumn",
			Messages.getString("LocalStates.label_button_column"),
			"$local{buttonColumn}");
	public static StateInfo LOCAL_STATE_BUTTON_INFO_POSITION_ROW = new StateInfo(
			"buttonRow", Messages.getString("LocalStates.label_button_row"),
			"$local{buttonRow}");

	/**
	 * Each HTTP descriptor's display name joins the verb's menu label and a result, result-code or
	 * error label with one space. For example, the GET label, a space, then the Global.result
	 * text.
	 */
	public static StateInfo LOCAL_STATE_HTTP_GET_RESULT = new StateInfo(
			"httpGetResult", Messages
					.getString("TouchObjectFrame.MenuItem_http_get") + " "
					+ Messages.getString("Global.result"),
			"$local{httpGetResult}");
	/**
	 * Uses the same GET label as the result descriptor above, joined to the result-code label
	 * instead.
	 */
	public static StateInfo LOCAL_STATE_HTTP_GET_RESULT_CODE = new StateInfo(
			"httpGetResultCode", Messages
					.getString("TouchObjectFrame.MenuItem_http_get") + " "
					+ Messages.getString("Global.result_code"),
			"$local{httpGetResultCode}");
	/**
	 * Completes the GET triple; the three GET descriptors later form the GET group under "http".
	 */
	public static StateInfo LOCAL_STATE_HTTP_GET_ERROR = new StateInfo(
			"httpGetError", Messages
					.getString("TouchObjectFrame.MenuItem_http_get") + " "
					+ Messages.getString("Global.error"),
			"$local{httpGetError}");

	/**
	 * POST, PUT, PATCH and DELETE below repeat the GET pattern, each with its own menu label. In
	 * loadLocalStates each verb's triple becomes its own group under the "http" key.
	 */
	public static StateInfo LOCAL_STATE_HTTP_POST_RESULT = new StateInfo(
			"httpPostResult", Messages
					.getString("TouchObjectFrame.MenuItem_http_post") + " "
					+ Messages.getString("Global.result"),
			"$local{httpPostResult}");
	public static StateInfo LOCAL_STATE_HTTP_POST_RESULT_CODE = new StateInfo(
			"httpPostResultCode", Messages
					.getString("TouchObjectFrame.MenuItem_http_post") + " "
					+ Messages.getString("Global.result_code"),
			"$local{httpPostResultCode}");
	public static StateInfo LOCAL_STATE_HTTP_POST_ERROR = new StateInfo(
			"httpPostError", Messages
					.getString("TouchObjectFrame.MenuItem_http_post") + " "
					+ Messages.getString("Global.error"),
			"$local{httpPostError}");
	
	/**
	 * PUT triple, built from the PUT menu label and the same three Global labels.
	 */
	public static StateInfo LOCAL_STATE_HTTP_PUT_RESULT = new StateInfo(
			"httpPutResult", Messages
					.getString("TouchObjectFrame.MenuItem_http_put") + " "
					+ Messages.getString("Global.result"),
			"$local{httpPutResult}");
	public static StateInfo LOCAL_STATE_HTTP_PUT_RESULT_CODE = new StateInfo(
			"httpPutResultCode", Messages
					.getString("TouchObjectFrame.MenuItem_http_put") + " "
					+ Messages.getString("Global.result_code"),
			"$local{httpPutResultCode}");
	public static StateInfo LOCAL_STATE_HTTP_PUT_ERROR = new StateInfo(
			"httpPutError", Messages
					.getString("TouchObjectFrame.MenuItem_http_put") + " "
					+ Messages.getString("Global.error"),
			"$local{httpPutError}");
	
	/**
	 * PATCH triple, with the same structure as the verbs above.
	 */
	public static StateInfo LOCAL_STATE_HTTP_PATCH_RESULT = new StateInfo(
			"httpPatchResult", Messages
					.getString("TouchObjectFrame.MenuItem_http_patch") + " "
					+ Messages.getString("Global.result"),
			"$local{httpPatchResult}");
	public static StateInfo LOCAL_STATE_HTTP_PATCH_RESULT_CODE = new StateInfo(
			"httpPatchResultCode", Messages
					.getString("TouchObjectFrame.MenuItem_http_patch") + " "
					+ Messages.getString("Global.result_code"),
			"$local{httpPatchResultCode}");
	public static StateInfo LOCAL_STATE_HTTP_PATCH_ERROR = new StateInfo(
			"httpPatchError", Messages
					.getString("TouchObjectFrame.MenuItem_http_patch") + " "
					+ Messages.getString("Global.error"),
			"$local{httpPatchError}");
	
	/**
	 * DELETE triple, the last of the five HTTP verb sets.
	 */
	public static StateInfo LOCAL_STATE_HTTP_DELETE_RESULT = new StateInfo(
			"httpDeleteResult", Messages
					.getString("TouchObjectFrame.MenuItem_http_delete") + " "
					+ Messages.getString("Global.result"),
			"$local{httpDeleteResult}");
	public static StateInfo LOCAL_STATE_HTTP_DELETE_RESULT_CODE = new StateInfo(
			"httpDeleteResultCode", Messages
					.getString("TouchObjectFrame.MenuItem_http_delete") + " "
					+ Messages.getString("Global.result_code"),
			"$local{httpDeleteResultCode}");
	public static StateInfo LOCAL_STATE_HTTP_DELETE_ERROR = new StateInfo(
			"httpDeleteError", Messages
					.getString("TouchObjectFrame.MenuItem_http_delete") + " "
					+ Messages.getString("Global.error"),
			"$local{httpDeleteError}");

	/**
	 * Script result code and data descriptors. loadLocalStates adds these to a group only on
	 * macOS, titled "Apple " plus the localized scripts label.
	 */
	public static StateInfo LOCAL_STATE_MAC_SCRIPT_RESULT = new StateInfo(
			"scriptResultCode",
			Messages.getString("LocalState.script_result_code"),
			"$local{ScriptResultCode}");
	public static StateInfo LOCAL_STATE_MAC_SCRIPT_RESULT_MESSAGE = new StateInfo(
			"scriptResultData",
			Messages.getString("LocalState.script_result_data"),
			"$local{ScriptResultData}");
	
	/**
	 * PowerShell counterparts, added to a group only on Windows. On any other system neither
	 * script pair is put into a group, although init() still registers all four.
	 */
	public static StateInfo LOCAL_STATE_POWERSHELL_SCRIPT_RESULT = new StateInfo(
			"psScriptResultCode",
			Messages.getString("LocalState.ps_script_result_code"),
			"$local{PsScriptResultCode}");
	public static StateInfo LOCAL_STATE_POWERSHELL_SCRIPT_RESULT_MESSAGE = new StateInfo(
			"psScriptResultData",
			Messages.getString("LocalState.ps_script_result_data"),
			"$local{PsScriptResultData}");

	/**
	 * The only descriptor of its kind; it goes alone into the group under the "fileflow" key.
	 */
	public static StateInfo LOCAL_STATE_FILEFLOW_FILEPATH = new StateInfo(
			"fileflowFilepath",
			Messages.getString("LocalState.fileflow_filepath"),
			"$local{FileFlowFilepath}");

	/**
	 * Current page name and path, plus previous page name and path. These four and the device id
	 * descriptor below make up the page-change group under the "nav" key.
	 */
	public static StateInfo LOCAL_STATE_CURRENT_PAGE_NAME = new StateInfo(
			"lastPageNameSwitched",
			Messages.getString("LocalState.last_page_switched_to"),
			"$local{PageNameChangedTo}");

	public static StateInfo LOCAL_STATE_CURRENT_PAGE_PATH = new StateInfo(
			"lastPagePathSwitched",
			Messages.getString("LocalState.last_page_path_switched_to"),
			"$local{PagePathChangedTo}");

	public static StateInfo LOCAL_STATE_PREVIOUS_PAGE_NAME = new StateInfo(
			"lastPreviousPageNameSwitched",
			Messages.getString("LocalState.last_previous_page_switched_to"),
			"$local{PreviousPageNameChangedTo}");

	public static StateInfo LOCAL_STATE_PREVIOUS_PAGE_PATH = new StateInfo(
			"lastPreviousPagePathSwitched",
			Messages.getString("LocalState.last_previous_page_path_switched_to"),
			"$local{PreviousPagePathChangedTo}");

	/**
	 * loadLocalStates groups this with the page-change descriptors, not with the connected-device
	 * ones, and adds it as the fifth and last variable of that group.
	 */
	public static StateInfo LOCAL_STATE_DEVICE_ID = new StateInfo(
			"lastPageSwitchIdDeviceOrigin",
			Messages.getString("LocalState.last_page_switched_to_origin_device_id"),
			"$local{PageChangedOnDeviceId}");

	/**
	 * Goes alone into a second group under the "button" key, beside the button info group.
	 */
	public static StateInfo LOCAL_STATE_BUTTON_PRESSED_DEVICE_ID = new StateInfo(
			"buttonPressedDeviceOriginId",
			Messages.getString("LocalState.button_press_origin_device_id"),
			"$local{OnPressedDeviceId}");

	/**
	 * Seven connected-device descriptors. loadLocalStates adds them in the order name, instance
	 * name, type, protocol, provided IP, actual IP, is-first, and the group receives them in that
	 * order.
	 */
	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_NAME = new StateInfo(
			"cdName",
			Messages.getString("LocalStates.ConnectedDevice.label_device_name"),
			"$local{ConnectedDeviceName}");

	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_INSTANCE_NAME = new StateInfo(
			"cdInstanceName",
			Messages.getString("LocalStates.ConnectedDevice.label_instance_name"),
			"$local{ConnectedDeviceInstanceName}");

	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_TYPE = new StateInfo(
			"cdType",
			Messages.getString("LocalStates.ConnectedDevice.label_type"),
			"$local{ConnectedDeviceType}");

	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_PROTOCOL = new StateInfo(
			"cdProtocol",
			Messages.getString("LocalStates.ConnectedDevice.label_protocol"),
			"$local{ConnectedDeviceProtocol}");

	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_PROVIDED_IP = new StateInfo(
			"cdProvidedIP",
			Messages.getString("LocalStates.ConnectedDevice.label_provided_IP"),
			"$local{ConnectedDeviceProvidedIP}");

	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_ACTUAL_IP = new StateInfo(
			"cdActualIP",
			Messages.getString("LocalStates.ConnectedDevice.label_actual_IP"),
			"$local{ConnectedDeviceActualIP}");

	public static StateInfo LOCAL_STATE_CONNECTED_DEVICE_IS_FIRST = new StateInfo(
			"cdIsFirst", Messages
					.getString("LocalStates.ConnectedDevice.label_is_first_connection"),
			"$local{ConnectedDeviceIsFirst}");

	/**
	 * Two of the six rotation descriptors take their display names from shared message keys,
	 * General.Orientation and MultiConnection.label_device_name. The other four use
	 * DeviceRotation-specific keys.
	 */
	public static StateInfo LOCAL_STATE_DEVICE_ROTATION_ORIENTATION = new StateInfo(
			"rdOrientation", Messages.getString("General.Orientation"),
			"$local{DeviceRotationOrientation}");

	/**
	 * Screen width and height are separate descriptors, each with its own label and "$local{...}"
	 * string.
	 */
	public static StateInfo LOCAL_STATE_DEVICE_ROTATION_SCREENWIDTH = new StateInfo(
			"rdScreenWidth",
			Messages.getString("LocalStates.DeviceRotation.screenwidth"),
			"$local{DeviceRotationScreenWidth}");

	public static StateInfo LOCAL_STATE_DEVICE_ROTATION_SCREENHEIGHT = new StateInfo(
			"rdScreenHeight",
			Messages.getString("LocalStates.DeviceRotation.screenheight"),
			"$local{DeviceRotationScreenHeight}");

	public static StateInfo LOCAL_STATE_DEVICE_ROTATION_DEVICENAME = new StateInfo(
			"rdDeviceName", Messages.getString("MultiConnection.label_device_name"),
			"$local{DeviceRotationDeviceName}");

	public static StateInfo LOCAL_STATE_DEVICE_ROTATION_INSTANCENAME = new StateInfo(
			"rdInstanceName",
			Messages.getString("LocalStates.DeviceRotation.instanceName"),
			"$local{DeviceRotationInstanceName}");

	/**
	 * Last rotation descriptor; all six go into one group under "utility", in declaration order.
	 */
	public static StateInfo LOCAL_STATE_DEVICE_ROTATION_ISONLOAD = new StateInfo(
			"rdIsOnLoad",
			Messages.getString("LocalStates.DeviceRotation.isOnLoad"),
			"$local{DeviceRotationIsOnLoad}");

	/**
	 * App-change descriptors for the new process, the new title and the two is-new flags. They go
	 * together into the first group registered under "utility".
	 */
	public static StateInfo LOCAL_STATE_APP_CHANGED_NEW_PROCESS = new StateInfo(
			"acNewProcess",
			Messages.getString("LocalStates.AppChangedEvent.label_new_process_path"),
			"$local{ChangedToProcess}");

	public static StateInfo LOCAL_STATE_APP_CHANGED_NEW_TITLE = new StateInfo(
			"acNewTitle",
			Messages.getString("LocalStates.AppChangedEvent.label_new_title"),
			"$local{ChangedToTitle}");

	public static StateInfo LOCAL_STATE_APP_CHANGED_IS_NEW_PROCESS = new StateInfo(
			"acIsNewProcess", Messages
					.getString("LocalStates.AppChangedEvent.label_is_new_process_path"),
			"$local{isNewProcess}");

	public static StateInfo LOCAL_STATE_APP_CHANGED_IS_NEW_TITLE = new StateInfo(
			"acIsNewTitle",
			Messages.getString("LocalStates.AppChangedEvent.label_is_new_title"),
			"$local{isNewTitle}");
	
	/**
	 * For the five timer descriptors the first string repeats the field's own name, unlike the
	 * short keys used elsewhere in this class.
	 */
	public static StateInfo LOCAL_STATE_TIMER_INTERVAL_EVENT_COUNTER = new StateInfo(
			"LOCAL_STATE_TIMER_INTERVAL_EVENT_COUNTER",
			Messages.getString("LocalStates.Timers.Interval_counter"),
			"$local{TimerIntervalCounter}");
	
	/**
	 * loadLocalStates adds this id descriptor before the counter, although the counter is declared
	 * first.
	 */
	public static StateInfo LOCAL_STATE_TIMER_INTERVAL_EVENT_ID = new StateInfo(
			"LOCAL_STATE_TIMER_INTERVAL_EVENT_ID",
			Messages.getString("LocalStates.Timers.timer_id"),
			"$local{TimerIntervalID}");
	
	public static StateInfo LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_SECONDS = new StateInfo(
			"LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_SECONDS",
			Messages.getString("LocalStates.Timers.timer_elapsed_seconds"),
			"$local{TimerIntervalElapsedSecs}");
	
	/**
	 * The full and short formatted elapsed-time descriptors differ only in their message key and
	 * "$local{...}" string.
	 */
	public static StateInfo LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED = new StateInfo(
			"LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED",
			Messages.getString("LocalStates.Timers.timer_elapsed_formatted_full"),
			"$local{TimerIntervalElapsedFull}");
	
	public static StateInfo LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED_MINIMAL = new StateInfo(
			"LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED_MINIMAL",
			Messages.getString("LocalStates.Timers.timer_elapsed_formatted_short"),
			"$local{TimerIntervalElapsedShort}");

	/**
	 * Private, so get() is the only way to create the manager. Construction does nothing beyond
	 * the field initializers; registration waits for init().
	 */
	private LocalStatesManager() {
	}

	/**
	 * Returns the shared manager, creating it and running init() on first use.
	 */
	public static LocalStatesManager get() {
		// Fast path: once instance is set, callers skip both the lock and init().
		if (instance == null) {
			synchronized (LocalStatesManager.class) {
				// Checked again under the lock, so a thread that waited while another thread
				// created the manager does not build a second one.
				if (instance == null) {
					if (creating != null) {
						return creating;
					}
					// init() runs while the class lock is still held and before the field is
					// set, so registration and group loading finish before any thread sees it.
					creating = new LocalStatesManager();
					creating.init();
					instance = creating;
					creating = null;
				}
			}
		}
		return instance;
	}

	/*
	 * ################## STATES ##################
	 */
	public void init() {

		// Twitch descriptors come first. registerState keys each descriptor by its own code, so
		// the order only matters when two descriptors share a code; then the later one replaces
		// the earlier.
		registerState(TwitchStates.LOCAL_STATE_CHAT_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_SENDER);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_ADMIN);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_AMBASSADOR);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_BROADCASTER);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_FIRST_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_HIGLIGHTED);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_OWN_CHANNEL);
		registerState(TwitchStates.LOCAL_STATE_CHANNEL_ID_RAW);

		registerState(TwitchStates.LOCAL_STATE_SENDER_COLOR);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_MOD);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_STAFF);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_SUB);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_TURBO);
		registerState(TwitchStates.LOCAL_STATE_SENDER_IS_VIP);
		registerState(TwitchStates.LOCAL_STATE_SENDER_SUB_COUNT);

		// Channel point redemption descriptors. Like every Twitch entry in this method, they are
		// registered for lookup, but loadLocalStates places none of them in a group.
		registerState(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_COST);
		registerState(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_TITLE);
		registerState(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_ID);

		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_GIFTER_USER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_GIFTER_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_IS_GIFT);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_MONTHS);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_MULTI_MONTHS_DURATION);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_CUMULATIVE_MONTHS);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_PLAN_CODE);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_PLAN_NAME);
		registerState(
				TwitchStates.LOCAL_STATE_SUBSCRIPTION_RECIPIENT_USER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_RECIPIENT_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_TYPE);

		// The V2 subscription descriptors are registered next to the older subscription set. Each
		// one is stored under its own code, separate from the older set.
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_ID);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_LOGIN);
		registerState(
				TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_TYPE);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_PLAN_CODE);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_IS_GIFT);

		registerState(TwitchStates.LOCAL_STATE_BITS_CONTEXT);
		registerState(TwitchStates.LOCAL_STATE_BITS_IS_ANONYMOUS);
		registerState(TwitchStates.LOCAL_STATE_BITS_TOTAL_USED);
		registerState(TwitchStates.LOCAL_STATE_BITS_USED);
		registerState(TwitchStates.LOCAL_STATE_BITS_USER_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_BITS_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_BITS_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_BITS_USER_LOGIN);

		registerState(TwitchStates.LOCAL_STATE_FOLLOW_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_FOLLOW_USER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_FOLLOW_USER_ID);

		registerState(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_TITLE);
		registerState(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_LANGUAGE);
		registerState(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_ID);
		registerState(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_NAME);
		registerState(
				TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CLASSIFICATION_LABELS);

		// Hype train descriptors. Registration only makes their codes resolvable through
		// getStateByCode; it exposes nothing in any group.
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_TOTAL);
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_EXPIRES_AT);
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_GOAL);
		registerState(
				TwitchStates.LOCAL_STATE_HYPE_TRAIN_LAST_CONTRIBUTOR_STRING);
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_LEVEL);
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_PROGRESS);
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_RAW_TOP_CONTRIBUTORS);
		registerState(TwitchStates.LOCAL_STATE_HYPE_TRAIN_STARTED_AT);

		registerState(TwitchStates.LOCAL_STATE_GOAL_TYPE);
		registerState(TwitchStates.LOCAL_STATE_GOAL_DESCRIPTION);
		registerState(TwitchStates.LOCAL_STATE_GOAL_CURRENT_AMOUNT);
		registerState(TwitchStates.LOCAL_STATE_GOAL_TARGET_AMOUNT);
		registerState(TwitchStates.LOCAL_STATE_GOAL_IS_ACHIEVED);
		registerState(TwitchStates.LOCAL_STATE_GOAL_STARTED_AT);
		registerState(TwitchStates.LOCAL_STATE_GOAL_ENDED_AT);

		registerState(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_NAME);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_DESCRIPTION);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_LOGO);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_WEBSITE);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_STARTED_AT);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_STOPPED_AT);
		registerState(
				TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_VALUE);
		registerState(
				TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING);
		registerState(
				TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_VALUE);
		registerState(
				TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING);

		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_NAME);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_DESCRIPTION);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_LOGO);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_WEBSITE);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_LOGIN);
		registerState(
				TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_DISPLAY_NAME);
		registerState(
				TwitchStates.LOCAL_STATE_CHARITY_DONATION_AMOUNT_PRETTY_STRING);
		registerState(TwitchStates.LOCAL_STATE_CHARITY_DONATION_AMOUNT_VALUE);

		// Poll descriptors, including separate descriptors for the choice array and its count.
		// Each is found by its own code.
		registerState(TwitchStates.LOCAL_STATE_POLL_ID);
		registerState(TwitchStates.LOCAL_STATE_POLL_TITLE);
		registerState(TwitchStates.LOCAL_STATE_POLL_STARTED_AT);
		registerState(TwitchStates.LOCAL_STATE_POLL_ENDS_AT);
		registerState(TwitchStates.LOCAL_STATE_POLL_IS_BITS_VOTING);
		registerState(TwitchStates.LOCAL_STATE_POLL_IS_CP_VOTING);
		registerState(TwitchStates.LOCAL_STATE_POLL_CP_AMOUNT_PER_VOTE);
		registerState(TwitchStates.LOCAL_STATE_POLL_BITS_AMOUNT_PER_VOTE);
		registerState(TwitchStates.LOCAL_STATE_POLL_CHOICE_ARRAY);
		registerState(TwitchStates.LOCAL_STATE_POLL_CHOICE_COUNT);

		registerState(TwitchStates.LOCAL_STATE_PREDICTION_ID);
		registerState(TwitchStates.LOCAL_STATE_PREDICTION_TITLE);
		registerState(TwitchStates.LOCAL_STATE_PREDICTION_STARTED_AT);
		registerState(TwitchStates.LOCAL_STATE_PREDICTION_LOCKS_AT);
		registerState(TwitchStates.LOCAL_STATE_PREDICTION_LOCKED_AT);
		registerState(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_ARRAY);
		registerState(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT);

		// The ban and unban issuer and target descriptors share one block, with the reason,
		// timestamps and permanence flag after them.
		registerState(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_BAN_REASON);
		registerState(TwitchStates.LOCAL_STATE_BAN_BANNED_AT);
		registerState(TwitchStates.LOCAL_STATE_BAN_ENDS_AT);
		registerState(TwitchStates.LOCAL_STATE_BAN_IS_PERMANENT);

		registerState(TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_AD_BREAK_DURATION);
		registerState(TwitchStates.LOCAL_STATE_AD_BREAK_TIMESTAMP);
		registerState(TwitchStates.LOCAL_STATE_AD_BREAK_IS_AUTOMATIC);

		registerState(TwitchStates.LOCAL_STATE_SHOUTOUT_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_SHOUTOUT_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_SHOUTOUT_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_SHOUTOUT_VIEWER_COUNT);
		registerState(TwitchStates.LOCAL_STATE_SHOUTOUT_STARTED_AT);

		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_TIER);
		registerState(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_IS_GIFT);

		registerState(TwitchStates.LOCAL_STATE_WHISPER_SENDER_ID);
		registerState(TwitchStates.LOCAL_STATE_WHISPER_SENDER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_WHISPER_SENDER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_WHISPER_MESSAGE);

		registerState(TwitchStates.LOCAL_STATE_RAID_USERNAME);
		registerState(TwitchStates.LOCAL_STATE_RAID_LOGINNAME);
		registerState(TwitchStates.LOCAL_STATE_RAID_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_RAID_TO_USERNAME);
		registerState(TwitchStates.LOCAL_STATE_RAID_TO_LOGINNAME);
		registerState(TwitchStates.LOCAL_STATE_RAID_TO_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_RAID_AMOUNT);
		registerState(TwitchStates.LOCAL_STATE_HOST_USERNAME);

		registerState(TwitchStates.LOCAL_STATE_GIFT_BOMB_DISPLAY_NAME);
		registerState(
				TwitchStates.LOCAL_STATE_GIFT_BOMB_AMOUNT_THIS_TIME);
		registerState(
				TwitchStates.LOCAL_STATE_GIFT_BOMB_TIER_GIFTED_THIS_TIME);
		registerState(TwitchStates.LOCAL_STATE_GIFT_BOMB_AMOUNT_ALL_TIME);

		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_ID);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_LOGIN);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_NAME);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_INPUT);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_ID);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_PROMPT);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_COST);
		registerState(
				TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_TITLE);

		// Three reward sets follow one another: custom reward, V2 reward and reward info. Each
		// descriptor is registered on its own, so removing one set leaves the others resolvable.
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_STATUS);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST);
		registerState(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE);
		
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_INSTANCE_ID);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_USER_NAME);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_USER_INPUT);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_STATUS);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_REDEEMED_AT);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_ID);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_TITLE);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_COST);
		registerState(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_PROMPT);
		
		registerState(TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_NAME);

		// The chat notification block is the largest Twitch set. Each entry is independent, so
		// adding or removing one affects only lookups by that descriptor's code.
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISPRIME);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISGIFT);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_MONTHS);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_STREAK_MONTHS);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ISANONYMOUSE);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ID);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_USERNAME);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_TOTAL);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_ID);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_USERNAME);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_ID);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_AMOUNT);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME);
		registerState(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU);
		
		registerState(TwitchStates.LOCAL_STATE_POWERUP_BITS);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_ID);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_PROMPT);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_STATUS);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_TITLE);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_USER_DISPLAY_NAME);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_USER_ID);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_USER_INPUT);
		registerState(TwitchStates.LOCAL_STATE_POWERUP_USER_LOGIN);
		
		// Last Twitch entry. Everything after this comes from this class or from the Lightroom and
		// Hue state classes.
		registerState(TwitchStates.LOCAL_STATE_PINNED_MESSAGE_ID);

		// The built-in descriptors declared above come next. Registering them is what lets
		// getStateByCode return them instead of ERROR_STATE.
		registerState(LOCAL_STATE_1);
		registerState(LOCAL_STATE_2);
		registerState(LOCAL_STATE_3);
		registerState(LOCAL_STATE_4);
		registerState(LOCAL_STATE_5);
		registerState(LOCAL_STATE_6);
		registerState(LOCAL_STATE_7);
		registerState(LOCAL_STATE_8);
		registerState(LOCAL_STATE_9);
		registerState(LOCAL_STATE_10);
		registerState(LOCAL_STATE_11);
		registerState(LOCAL_STATE_12);
		registerState(LOCAL_STATE_13);
		registerState(LOCAL_STATE_14);
		registerState(LOCAL_STATE_15);
		registerState(LOCAL_STATE_16);
		registerState(LOCAL_STATE_17);
		registerState(LOCAL_STATE_18);
		registerState(LOCAL_STATE_19);
		registerState(LOCAL_STATE_20);

		registerState(LOCAL_PARAM_1);
		registerState(LOCAL_PARAM_2);
		registerState(LOCAL_PARAM_3);
		registerState(LOCAL_PARAM_4);
		registerState(LOCAL_PARAM_5);
		registerState(LOCAL_PARAM_6);
		registerState(LOCAL_PARAM_7);
		registerState(LOCAL_PARAM_8);
		registerState(LOCAL_PARAM_9);
		registerState(LOCAL_PARAM_10);

		// Repeat levels and file iteration descriptors are registered in declaration order,
		// matching their order in the pair list.
		registerState(LOCAL_STATE_REPEAT_LEVEL_1);
		registerState(LOCAL_STATE_REPEAT_LEVEL_2);
		registerState(LOCAL_STATE_REPEAT_LEVEL_3);
		registerState(LOCAL_STATE_REPEAT_LEVEL_4);
		registerState(LOCAL_STATE_REPEAT_LEVEL_5);

		registerState(LOCAL_STATE_FILE_ITERATION_FILEPATH);
		registerState(LOCAL_STATE_FILE_ITERATION_FILENAME);
		registerState(LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION);
		registerState(LOCAL_STATE_FILE_ITERATION_FILESIZE);

		// Button info descriptors, registered in the same order in which loadLocalStates adds them
		// to the "button" group.
		registerState(LOCAL_STATE_BUTTON_INFO_ID);
		registerState(LOCAL_STATE_BUTTON_INFO_TEXT);
		registerState(LOCAL_STATE_BUTTON_INFO_POSITION_COLUMN);
		registerState(LOCAL_STATE_BUTTON_INFO_POSITION_ROW);

		// HTTP GET, POST, PUT, PATCH and DELETE
		registerState(LOCAL_STATE_HTTP_GET_RESULT);
		registerState(LOCAL_STATE_HTTP_GET_RESULT_CODE);
		registerState(LOCAL_STATE_HTTP_GET_ERROR);
		registerState(LOCAL_STATE_HTTP_POST_RESULT);
		registerState(LOCAL_STATE_HTTP_POST_RESULT_CODE);
		registerState(LOCAL_STATE_HTTP_POST_ERROR);
		registerState(LOCAL_STATE_HTTP_PUT_RESULT);
		registerState(LOCAL_STATE_HTTP_PUT_RESULT_CODE);
		registerState(LOCAL_STATE_HTTP_PUT_ERROR);
		registerState(LOCAL_STATE_HTTP_PATCH_RESULT);
		registerState(LOCAL_STATE_HTTP_PATCH_RESULT_CODE);
		registerState(LOCAL_STATE_HTTP_PATCH_ERROR);
		registerState(LOCAL_STATE_HTTP_DELETE_RESULT);
		registerState(LOCAL_STATE_HTTP_DELETE_RESULT_CODE);
		registerState(LOCAL_STATE_HTTP_DELETE_ERROR);

		// Both script pairs are registered on every operating system. Only their grouping in
		// loadLocalStates depends on the system.
		registerState(LOCAL_STATE_MAC_SCRIPT_RESULT);
		registerState(LOCAL_STATE_MAC_SCRIPT_RESULT_MESSAGE);
		
		registerState(LOCAL_STATE_POWERSHELL_SCRIPT_RESULT);
		registerState(LOCAL_STATE_POWERSHELL_SCRIPT_RESULT_MESSAGE);

		// Fileflow, page-change and device-id descriptors follow; all five of the latter end up in
		// the "nav" group.
		registerState(LOCAL_STATE_FILEFLOW_FILEPATH);

		registerState(LOCAL_STATE_CURRENT_PAGE_NAME);
		registerState(LOCAL_STATE_CURRENT_PAGE_PATH);

		registerState(LOCAL_STATE_PREVIOUS_PAGE_NAME);
		registerState(LOCAL_STATE_PREVIOUS_PAGE_PATH);

		registerState(LOCAL_STATE_DEVICE_ID);

		// App-change descriptors in declaration order; loadLocalStates uses the same order for its
		// "utility" group.
		registerState(LOCAL_STATE_APP_CHANGED_NEW_PROCESS);
		registerState(LOCAL_STATE_APP_CHANGED_NEW_TITLE);
		registerState(LOCAL_STATE_APP_CHANGED_IS_NEW_PROCESS);
		registerState(LOCAL_STATE_APP_CHANGED_IS_NEW_TITLE);
		
		// Timer interval descriptors, registered in declaration order. loadLocalStates adds them
		// to their group id first.
		registerState(LOCAL_STATE_TIMER_INTERVAL_EVENT_COUNTER);
		registerState(LOCAL_STATE_TIMER_INTERVAL_EVENT_ID);
		registerState(LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_SECONDS);
		registerState(LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED);
		registerState(LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED_MINIMAL);

		// EVENT SPECIFIC

		registerState(LOCAL_STATE_BUTTON_PRESSED_DEVICE_ID);

		// The connected-device descriptors are registered in an order different from both their
		// declaration and their group order. For lookup the map makes that order irrelevant.
		registerState(LOCAL_STATE_CONNECTED_DEVICE_NAME);
		registerState(LOCAL_STATE_CONNECTED_DEVICE_INSTANCE_NAME);
		registerState(LOCAL_STATE_CONNECTED_DEVICE_IS_FIRST);
		registerState(LOCAL_STATE_CONNECTED_DEVICE_PROVIDED_IP);
		registerState(LOCAL_STATE_CONNECTED_DEVICE_ACTUAL_IP);
		registerState(LOCAL_STATE_CONNECTED_DEVICE_PROTOCOL);
		registerState(LOCAL_STATE_CONNECTED_DEVICE_TYPE);

		// Rotation descriptors, registered in declaration order.
		registerState(LOCAL_STATE_DEVICE_ROTATION_ORIENTATION);
		registerState(LOCAL_STATE_DEVICE_ROTATION_SCREENWIDTH);
		registerState(LOCAL_STATE_DEVICE_ROTATION_SCREENHEIGHT);
		registerState(LOCAL_STATE_DEVICE_ROTATION_DEVICENAME);
		registerState(LOCAL_STATE_DEVICE_ROTATION_INSTANCENAME);
		registerState(LOCAL_STATE_DEVICE_ROTATION_ISONLOAD);

		/*
		 * LIGHTROOM INTEGRATION
		 */
		registerState(LightroomStates.LOCAL_STATE_CURRENT_MODULE);

		// Lightroom photo info descriptors, registered here in alphabetical order of field name.
		// loadLocalStates adds them to their group in a different order.
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ISO);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_PATH);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_RATING);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED);
		registerState(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH);
		
		/*
		 * PHILIPS HUE INTEGRATION
		 */
		
		registerState(PhilipsHueStates.LOCAL_STATE_COLOR_EVENT_NEW_COLOR_HEX);
		// Hue brightness descriptors, full and rounded, each stored under its own code. The color,
		// light-level and temperature descriptors around them are registered the same way.
		registerState(PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS);
		registerState(PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS_ROUNDED);
		registerState(PhilipsHueStates.LOCAL_STATE_SENSOR_LIGHTLEVEL_EVENT);
		registerState(PhilipsHueStates.LOCAL_STATE_SENSOR_TEMPERATURE_EVENT);
		
		// Group loading follows registration within the same init() call, so the first get()
		// returns a manager whose map and DynamicVarManager groups are both filled.
		// loadLocalStates reads the constants directly rather than the map.
		loadLocalStates();
	}

	/**
	 * Adds the entry for stateinfo.code, or replaces an existing one. A null descriptor or a null
	 * code throws NullPointerException: the first from the field access, the second from the
	 * concurrent map.
	 */
	public void registerState(StateInfo stateinfo) {
		states.put(stateinfo.code, stateinfo);
	}

	/**
	 * Resolves a code to its descriptor and substitutes ERROR_STATE for unregistered codes, so
	 * callers need no null check. For example, a misspelled code returns the "Unknown State"
	 * descriptor rather than null. A null code throws from the concurrent map.
	 */
	public StateInfo getStateByCode(String code) {
		StateInfo val = states.get(code);
		if (val == null) val = ERROR_STATE;
		return val;
	}

	/*
	 * #################### LOCAL STATES
	 * #####################################
	 */
	public void loadLocalStates() {

		// Each block builds a DynamicGroup titled by a localized message and wraps descriptors in
		// DynamicVars through addDynamicVarToGroup. It then passes the group to DynamicVarManager
		// under a category key, with the same false flag on every call.
		DynamicGroup buttonInfoGroup = new DynamicGroup(
				Messages.getString("LocalState.menu_item_button_info"));
		addDynamicVarToGroup(buttonInfoGroup, LOCAL_STATE_BUTTON_INFO_ID);
		addDynamicVarToGroup(buttonInfoGroup, LOCAL_STATE_BUTTON_INFO_TEXT);
		addDynamicVarToGroup(buttonInfoGroup, LOCAL_STATE_BUTTON_INFO_POSITION_COLUMN);
		addDynamicVarToGroup(buttonInfoGroup, LOCAL_STATE_BUTTON_INFO_POSITION_ROW);
		// The "button" key later also receives the on-pressed group, so one key can carry several
		// groups.
		DynamicVarManager.get().addLocalGroupForKey("button", buttonInfoGroup, false);

		DynamicGroup group = new DynamicGroup(
				Messages.getString("LocalStates.local_values"));
		// The order of addition sets the order of variables inside the group: values 1 to 20 in
		// sequence.
		addDynamicVarToGroup(group, LOCAL_STATE_1);
		addDynamicVarToGroup(group, LOCAL_STATE_2);
		addDynamicVarToGroup(group, LOCAL_STATE_3);
		addDynamicVarToGroup(group, LOCAL_STATE_4);
		addDynamicVarToGroup(group, LOCAL_STATE_5);
		addDynamicVarToGroup(group, LOCAL_STATE_6);
		addDynamicVarToGroup(group, LOCAL_STATE_7);
		addDynamicVarToGroup(group, LOCAL_STATE_8);
		addDynamicVarToGroup(group, LOCAL_STATE_9);
		addDynamicVarToGroup(group, LOCAL_STATE_10);
		addDynamicVarToGroup(group, LOCAL_STATE_11);
		addDynamicVarToGroup(group, LOCAL_STATE_12);
		addDynamicVarToGroup(group, LOCAL_STATE_13);
		addDynamicVarToGroup(group, LOCAL_STATE_14);
		addDynamicVarToGroup(group, LOCAL_STATE_15);
		addDynamicVarToGroup(group, LOCAL_STATE_16);
		addDynamicVarToGroup(group, LOCAL_STATE_17);
		addDynamicVarToGroup(group, LOCAL_STATE_18);
		addDynamicVarToGroup(group, LOCAL_STATE_19);
		addDynamicVarToGroup(group, LOCAL_STATE_20);

		// First of four groups registered under "values". Parameters, repeat levels and file
		// iteration follow under the same key.
		DynamicVarManager.get().addLocalGroupForKey("values", group, false);

		DynamicGroup group2 = new DynamicGroup(
				Messages.getString("LocalStates.param"));
		// Parameters 1 to 10 are added in sequence; the group title comes from the same message
		// key as their base name.
		addDynamicVarToGroup(group2, LOCAL_PARAM_1);
		addDynamicVarToGroup(group2, LOCAL_PARAM_2);
		addDynamicVarToGroup(group2, LOCAL_PARAM_3);
		addDynamicVarToGroup(group2, LOCAL_PARAM_4);
		addDynamicVarToGroup(group2, LOCAL_PARAM_5);
		addDynamicVarToGroup(group2, LOCAL_PARAM_6);
		addDynamicVarToGroup(group2, LOCAL_PARAM_7);
		addDynamicVarToGroup(group2, LOCAL_PARAM_8);
		addDynamicVarToGroup(group2, LOCAL_PARAM_9);
		addDynamicVarToGroup(group2, LOCAL_PARAM_10);

		// Second group under "values". It is registered after its ten variables are added, as with
		// every group here.
		DynamicVarManager.get().addLocalGroupForKey("values", group2, false);

		DynamicGroup group3 = new DynamicGroup(
				Messages.getString("LocalStates.repeat_level"));
		// Repeat levels 1 to 5, added in sequence under the repeat-level title.
		addDynamicVarToGroup(group3, LOCAL_STATE_REPEAT_LEVEL_1);
		addDynamicVarToGroup(group3, LOCAL_STATE_REPEAT_LEVEL_2);
		addDynamicVarToGroup(group3, LOCAL_STATE_REPEAT_LEVEL_3);
		addDynamicVarToGroup(group3, LOCAL_STATE_REPEAT_LEVEL_4);
		addDynamicVarToGroup(group3, LOCAL_STATE_REPEAT_LEVEL_5);

		DynamicVarManager.get().addLocalGroupForKey("values", group3, false);

		DynamicGroup group4 = new DynamicGroup(
				Messages.getString("LocalStates.file_iteration"));
		// File iteration variables in path, name, extension, size order, the same order as in the
		// pair list.
		addDynamicVarToGroup(group4, LOCAL_STATE_FILE_ITERATION_FILEPATH);
		addDynamicVarToGroup(group4, LOCAL_STATE_FILE_ITERATION_FILENAME);
		addDynamicVarToGroup(group4, LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION);
		addDynamicVarToGroup(group4, LOCAL_STATE_FILE_ITERATION_FILESIZE);

		DynamicVarManager.get().addLocalGroupForKey("values", group4, false);

		// Parent container for the five verb groups. Each verb group is also passed to
		// DynamicVarManager directly under "http".
		DynamicGroup httpGroup = new DynamicGroup(
				Messages.getString("ActionCat.http"));
		DynamicGroup httpGetGroup = new DynamicGroup(
				Messages.getString("TouchObjectFrame.MenuItem_http_get"));
		addDynamicVarToGroup(httpGetGroup, LOCAL_STATE_HTTP_GET_RESULT);
		addDynamicVarToGroup(httpGetGroup, LOCAL_STATE_HTTP_GET_RESULT_CODE);
		addDynamicVarToGroup(httpGetGroup, LOCAL_STATE_HTTP_GET_ERROR);
		
		// The GET group is registered on its own first and then nested into httpGroup. The same
		// two steps repeat for each verb below.
		DynamicVarManager.get().addLocalGroupForKey("http", httpGetGroup, false);
		httpGroup.add(httpGetGroup);

		DynamicGroup httpPostGroup = new DynamicGroup(
				Messages.getString("TouchObjectFrame.MenuItem_http_post"));
		addDynamicVarToGroup(httpPostGroup, LOCAL_STATE_HTTP_POST_RESULT);
		addDynamicVarToGroup(httpPostGroup, LOCAL_STATE_HTTP_POST_RESULT_CODE);
		addDynamicVarToGroup(httpPostGroup, LOCAL_STATE_HTTP_POST_ERROR);

		// POST group, registered and nested in the same way as GET.
		DynamicVarManager.get().addLocalGroupForKey("http", httpPostGroup, false);
		httpGroup.add(httpPostGroup);
		
		DynamicGroup httpPutGroup = new DynamicGroup(
				Messages.getString("TouchObjectFrame.MenuItem_http_put"));
		addDynamicVarToGroup(httpPutGroup, LOCAL_STATE_HTTP_PUT_RESULT);
		addDynamicVarToGroup(httpPutGroup, LOCAL_STATE_HTTP_PUT_RESULT_CODE);
		addDynamicVarToGroup(httpPutGroup, LOCAL_STATE_HTTP_PUT_ERROR);

		// PUT group, following the same register-then-nest order.
		DynamicVarManager.get().addLocalGroupForKey("http", httpPutGroup, false);
		httpGroup.add(httpPutGroup);
		
		DynamicGroup httpPatchGroup = new DynamicGroup(
				Messages.getString("TouchObjectFrame.MenuItem_http_patch"));
		addDynamicVarToGroup(httpPatchGroup, LOCAL_STATE_HTTP_PATCH_RESULT);
		addDynamicVarToGroup(httpPatchGroup, LOCAL_STATE_HTTP_PATCH_RESULT_CODE);
		addDynamicVarToGroup(httpPatchGroup, LOCAL_STATE_HTTP_PATCH_ERROR);

		// PATCH group, following the same register-then-nest order.
		DynamicVarManager.get().addLocalGroupForKey("http", httpPatchGroup, false);
		httpGroup.add(httpPatchGroup);
		
		DynamicGroup httpDeleteGroup = new DynamicGroup(
				Messages.getString("TouchObjectFrame.MenuItem_http_delete"));
		addDynamicVarToGroup(httpDeleteGroup, LOCAL_STATE_HTTP_DELETE_RESULT);
		addDynamicVarToGroup(httpDeleteGroup, LOCAL_STATE_HTTP_DELETE_RESULT_CODE);
		addDynamicVarToGroup(httpDeleteGroup, LOCAL_STATE_HTTP_DELETE_ERROR);

		// DELETE group, the fifth verb group under "http" and the last child of httpGroup.
		DynamicVarManager.get().addLocalGroupForKey("http", httpDeleteGroup, false);
		httpGroup.add(httpDeleteGroup);

		// At most one of the two script groups is built, chosen by OSUtils. macOS is checked
		// first, and any other system gets no "script" group.
		if (OSUtils.isMacOs()) {
			// The prefix "Apple " is a fixed string joined to the localized label, so only the
			// second part of the title is translated.
			DynamicGroup scriptGroup = new DynamicGroup("Apple "
					+ Messages.getString("LocalState.menu_item_scripts"));
			addDynamicVarToGroup(scriptGroup, LOCAL_STATE_MAC_SCRIPT_RESULT);
			addDynamicVarToGroup(scriptGroup, LOCAL_STATE_MAC_SCRIPT_RESULT_MESSAGE);
			DynamicVarManager.get().addLocalGroupForKey("script", scriptGroup,
					false);
		} else if (OSUtils.isWindowsOs()) {
			// Same structure as the macOS branch, with the fixed prefix "Powershell " and the
			// PowerShell descriptors.
			DynamicGroup scriptGroup = new DynamicGroup("Powershell "
					+ Messages.getString("LocalState.menu_item_scripts"));
			addDynamicVarToGroup(scriptGroup, LOCAL_STATE_POWERSHELL_SCRIPT_RESULT);
			addDynamicVarToGroup(scriptGroup, LOCAL_STATE_POWERSHELL_SCRIPT_RESULT_MESSAGE);
			DynamicVarManager.get().addLocalGroupForKey("script", scriptGroup,
					false);
		}

		// A second group under the "button" key that holds only the pressed-device id variable.
		DynamicGroup buttonPressedGroup = new DynamicGroup(
				Messages.getString("LocalState.menu_item_on_button_pressed"));
		addDynamicVarToGroup(buttonPressedGroup,
				LOCAL_STATE_BUTTON_PRESSED_DEVICE_ID);
		DynamicVarManager.get().addLocalGroupForKey("button", buttonPressedGroup,
				false);

		// Single-variable group for the fileflow path, registered under "fileflow".
		DynamicGroup fileFlowGroup = new DynamicGroup(
				Messages.getString("LocalState.menu_item_fileflow"));
		addDynamicVarToGroup(fileFlowGroup, LOCAL_STATE_FILEFLOW_FILEPATH);
		DynamicVarManager.get().addLocalGroupForKey("fileflow", fileFlowGroup,
				false);

		/* Timers */
		DynamicGroup timerGroup = new DynamicGroup(
				Messages.getString("ActionCat.timers"));
		// The interval-timer group is nested inside timerGroup, and only this inner group is
		// registered, under "timer". Its variables go in id first, then the counter, then the
		// three elapsed-time forms.
		DynamicGroup timerIntervalGroup = new DynamicGroup(
				Messages.getString("Timers.MenuItem_when_timer_interval_triggers"));
		addDynamicVarToGroup(timerIntervalGroup, LOCAL_STATE_TIMER_INTERVAL_EVENT_ID);
		addDynamicVarToGroup(timerIntervalGroup, LOCAL_STATE_TIMER_INTERVAL_EVENT_COUNTER);
		addDynamicVarToGroup(timerIntervalGroup, LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_SECONDS);
		addDynamicVarToGroup(timerIntervalGroup, LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED);
		addDynamicVarToGroup(timerIntervalGroup, LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED_MINIMAL);
		timerGroup.add(timerIntervalGroup);
		DynamicVarManager.get().addLocalGroupForKey("timer", timerIntervalGroup, false);
				
		/* Nav */
		DynamicGroup pageChangeGroup = new DynamicGroup(
				Messages.getString("LocalState.menu_item_page_change_event"));
		// Five variables: current name and path, previous name and path, then the device id of the
		// page switch.
		addDynamicVarToGroup(pageChangeGroup, LOCAL_STATE_CURRENT_PAGE_NAME);
		addDynamicVarToGroup(pageChangeGroup, LOCAL_STATE_CURRENT_PAGE_PATH);
		addDynamicVarToGroup(pageChangeGroup, LOCAL_STATE_PREVIOUS_PAGE_NAME);
		addDynamicVarToGroup(pageChangeGroup, LOCAL_STATE_PREVIOUS_PAGE_PATH);
		addDynamicVarToGroup(pageChangeGroup, LOCAL_STATE_DEVICE_ID);
		DynamicVarManager.get().addLocalGroupForKey("nav", pageChangeGroup, false);

		/* App Changed */
		DynamicGroup appChangeGroup = new DynamicGroup(
				Messages.getString("LocalState.menu_item_app_change_event"));
		// App-change variables go into the first of three groups under "utility"; device
		// connection and rotation follow.
		addDynamicVarToGroup(appChangeGroup, LOCAL_STATE_APP_CHANGED_NEW_PROCESS);
		addDynamicVarToGroup(appChangeGroup, LOCAL_STATE_APP_CHANGED_NEW_TITLE);
		addDynamicVarToGroup(appChangeGroup,
				LOCAL_STATE_APP_CHANGED_IS_NEW_PROCESS);
		addDynamicVarToGroup(appChangeGroup, LOCAL_STATE_APP_CHANGED_IS_NEW_TITLE);
		DynamicVarManager.get().addLocalGroupForKey("utility", appChangeGroup,
				false);

		/* Device Connected */
		DynamicGroup deviceConGroup = new DynamicGroup(
				Messages.getString("Action.utility_on_device_connection"));
		// The connected-device variables are added name first and the is-first flag last, and the
		// group keeps that order.
		addDynamicVarToGroup(deviceConGroup, LOCAL_STATE_CONNECTED_DEVICE_NAME);
		addDynamicVarToGroup(deviceConGroup,
				LOCAL_STATE_CONNECTED_DEVICE_INSTANCE_NAME);
		addDynamicVarToGroup(deviceConGroup, LOCAL_STATE_CONNECTED_DEVICE_TYPE);
		addDynamicVarToGroup(deviceConGroup,
				LOCAL_STATE_CONNECTED_DEVICE_PROTOCOL);
		addDynamicVarToGroup(deviceConGroup,
				LOCAL_STATE_CONNECTED_DEVICE_PROVIDED_IP);
		addDynamicVarToGroup(deviceConGroup,
				LOCAL_STATE_CONNECTED_DEVICE_ACTUAL_IP);
		addDynamicVarToGroup(deviceConGroup,
				LOCAL_STATE_CONNECTED_DEVICE_IS_FIRST);
		DynamicVarManager.get().addLocalGroupForKey("utility", deviceConGroup,
				false);

		/* Device Rotation */
		DynamicGroup deviceRotGroup = new DynamicGroup(
				Messages.getString("Action.utility_on_device_rotation"));
		// The rotation variables are added in declaration order, from orientation to the on-load
		// flag.
		addDynamicVarToGroup(deviceRotGroup,
				LOCAL_STATE_DEVICE_ROTATION_ORIENTATION);
		addDynamicVarToGroup(deviceRotGroup,
				LOCAL_STATE_DEVICE_ROTATION_SCREENWIDTH);
		addDynamicVarToGroup(deviceRotGroup,
				LOCAL_STATE_DEVICE_ROTATION_SCREENHEIGHT);
		addDynamicVarToGroup(deviceRotGroup,
				LOCAL_STATE_DEVICE_ROTATION_DEVICENAME);
		addDynamicVarToGroup(deviceRotGroup,
				LOCAL_STATE_DEVICE_ROTATION_INSTANCENAME);
		addDynamicVarToGroup(deviceRotGroup,
				LOCAL_STATE_DEVICE_ROTATION_ISONLOAD);
		DynamicVarManager.get().addLocalGroupForKey("utility", deviceRotGroup,
				false);

		/* Lightroom */
		DynamicGroup lrGroup = new DynamicGroup(
				Messages.getString("Settings.option.lightroom"));
		// The module-change group is nested in lrGroup and holds a single current-module variable.
		// It is registered under "lightroom".
		DynamicGroup lrModuleGroup = new DynamicGroup(
				Messages.getString("Lightroom.event.when_module_changed"));
		lrGroup.add(lrModuleGroup);
		addDynamicVarToGroup(lrModuleGroup,
				LightroomStates.LIGHTROOM_CURRENT_MODULE);
		DynamicVarManager.get().addLocalGroupForKey("lightroom", lrModuleGroup,
				false);
		
		// The image-change group lists its sixteen photo info variables in the order given here:
		// path and dimensions first, then format, rating and exposure values, then GPS, keywords,
		// virtual-copy flag and capture time.
		DynamicGroup lrImageGroup = new DynamicGroup(
				Messages.getString("Lightroom.event.when_current_selected_image_changes"));
		lrGroup.add(lrImageGroup);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_PATH);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_RATING);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ISO);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY);
		addDynamicVarToGroup(lrImageGroup, LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL);
		// Second group under "lightroom"; the module group is registered before it.
		DynamicVarManager.get().addLocalGroupForKey("lightroom", lrImageGroup,
				false);
		
		/* Philips Hue */
		DynamicGroup hueGroup = new DynamicGroup(
				Messages.getString("Settings.option.philips_hue"));
		
		// Each Hue event gets its own subgroup nested in hueGroup. The subgroups are registered
		// together under "hue" only after all four are filled.
		DynamicGroup hueEvent1Group = new DynamicGroup(
				Messages.getString("Hue.MenuItem_when_lights_change_color"));
		hueGroup.add(hueEvent1Group);
		addDynamicVarToGroup(hueEvent1Group, PhilipsHueStates.LOCAL_STATE_COLOR_EVENT_NEW_COLOR_HEX);
		
		DynamicGroup hueEvent2Group = new DynamicGroup(
				Messages.getString("Hue.MenuItem_when_lights_change_brightness"));
		hueGroup.add(hueEvent2Group);
		// The brightness event carries two variables, the full value and the rounded value. The
		// other three Hue events carry one each.
		addDynamicVarToGroup(hueEvent2Group, PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS);
		addDynamicVarToGroup(hueEvent2Group, PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS_ROUNDED);
		
		DynamicGroup hueEvent3Group = new DynamicGroup(
				Messages.getString("Hue.MenuItem_when_sensor_light_level_changes"));
		hueGroup.add(hueEvent3Group);
		addDynamicVarToGroup(hueEvent3Group, PhilipsHueStates.LOCAL_STATE_SENSOR_LIGHTLEVEL_EVENT);
		
		DynamicGroup hueEvent4Group = new DynamicGroup(
				Messages.getString("Hue.MenuItem_when_sensor_temperature_changes"));
		hueGroup.add(hueEvent4Group);
		addDynamicVarToGroup(hueEvent4Group, PhilipsHueStates.LOCAL_STATE_SENSOR_TEMPERATURE_EVENT);
		
		
		// Registered in event order: color, brightness, light level, temperature.
		DynamicVarManager.get().addLocalGroupForKey("hue", hueEvent1Group, false);
		DynamicVarManager.get().addLocalGroupForKey("hue", hueEvent2Group, false);
		DynamicVarManager.get().addLocalGroupForKey("hue", hueEvent3Group, false);
		DynamicVarManager.get().addLocalGroupForKey("hue", hueEvent4Group, false);
	}
	
	/**
	 * Builds a choice variable from a descriptor and a list of options the caller supplies. The
	 * choice class is always String and the type is always 2, whatever the descriptor's own type
	 * or stored options. The variable has no formatter, is excluded from events and receives
	 * options exactly as passed.
	 */
	public static void addDynamicVarToGroup(DynamicGroup group, StateInfo stateinfo, List<Object> options) {
		// The descriptor's id, display name and code go into the builder one to one. Choices come
		// only from the options argument, never from the descriptor.
		group.add(new DynamicVar.Builder().id(stateinfo.id).name(stateinfo.prettyName)
				.code(stateinfo.code)
				.choices(options)
				.choiceClass(String.class)
				.type(2)
				.setFormatter(null).excludeFromEvents().build());
	}
	
	/**
	 * Converts one descriptor into a DynamicVar and appends it to group. A type 0 descriptor
	 * becomes a type 2 choice variable whose choices come from the first non-empty list in the
	 * order V3, V2, plain. Any other type gives a plain variable with only id, name and code. Both
	 * paths set a null formatter and exclude the variable from events.
	 */
	public static void addDynamicVarToGroup(DynamicGroup group, StateInfo stateinfo) {
		
		// Type 0 is the only value that selects the choice branch; every other type takes the
		// plain path at the end.
		if (stateinfo.getType() == 0) {
			// A separate builder variable lets a branch pick the source of the choices after the
			// common fields are set.
			DynamicVar.Builder builder = new DynamicVar.Builder();
			builder.id(stateinfo.id).name(stateinfo.prettyName)
					.code(stateinfo.code)
					.setFormatter(null);
			
			// V3 options win when present. Their elements are copied into a fresh List<Object> for
			// the builder. Example: two V3 entries and five V2 entries give two choices of class
			// TranslatableIntStringPair, and the V2 entries are ignored.
			if (stateinfo.getOptionsV3().size() > 0) {
				List<Object> list = new ArrayList<Object>();
				for (Object obj : stateinfo.getOptionsV3()) {
					list.add(obj);
				}
				builder.choices(list)
						.choiceClass(TranslatableIntStringPair.class);
				
			} else if (stateinfo.getOptionsV2().size() > 0) {
				// Reached only when V3 is empty; the V2 entries become choices of class
				// IntStringPair.
				List<Object> list = new ArrayList<Object>();
				for (Object obj : stateinfo.getOptionsV2()) {
					list.add(obj);
				}
				builder.choices(list)
						.choiceClass(IntStringPair.class);
				
			} else {
				// Fallback when both V3 and V2 are empty: the plain options become String choices.
				// If that list is empty too, the variable still gets an empty choice list and type
				// 2.
				List<Object> list = new ArrayList<Object>();
				for (Object obj : stateinfo.getOptions()) {
					list.add(obj);
				}
				builder.choices(list).choiceClass(String.class);
			}
			
			// Type 2 is set for every type 0 descriptor after its choices, whichever list supplied
			// them.
			builder.type(2);
			
			// excludeFromEvents is applied before build(), as in the other two builders in this
			// class.
			group.add(builder.excludeFromEvents().build());
		} else {
			// Plain path: the builder gets no choices, choice class or type.
			group.add(new DynamicVar.Builder().id(stateinfo.id).name(stateinfo.prettyName)
					.code(stateinfo.code)
					.setFormatter(null).excludeFromEvents().build());
		}
	}

	/**
	 * Cache for getLocalStatesPairArray. It stays empty until the first call fills it, and every
	 * call returns the same list object, so later callers see any change a caller makes to it.
	 */
	private ArrayList<Pair<String, String>> localStates = new ArrayList<Pair<String, String>>();

	/**
	 * Lazily builds the list of (code, display name) pairs for the numbered values, parameters,
	 * repeat levels and file iteration descriptors: 20 + 10 + 5 + 4 = 39 entries in all.
	 */
	public ArrayList<Pair<String, String>> getLocalStatesPairArray() {
		// An empty list is filled, and a non-empty one is returned as it is. If a caller clears
		// the list, the next call fills it again with the same 39 pairs.
		if (localStates.size() < 1) {
			// Each pair's key is the descriptor's code and its value the display name. The twenty
			// values take indexes 0 to 19, in the same order as their group in loadLocalStates.
			localStates.add(new Pair<String, String>(LOCAL_STATE_1.code, LOCAL_STATE_1.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_2.code, LOCAL_STATE_2.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_3.code, LOCAL_STATE_3.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_4.code, LOCAL_STATE_4.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_5.code, LOCAL_STATE_5.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_6.code, LOCAL_STATE_6.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_7.code, LOCAL_STATE_7.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_8.code, LOCAL_STATE_8.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_9.code, LOCAL_STATE_9.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_10.code, LOCAL_STATE_10.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_11.code, LOCAL_STATE_11.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_12.code, LOCAL_STATE_12.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_13.code, LOCAL_STATE_13.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_14.code, LOCAL_STATE_14.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_15.code, LOCAL_STATE_15.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_16.code, LOCAL_STATE_16.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_17.code, LOCAL_STATE_17.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_18.code, LOCAL_STATE_18.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_19.code, LOCAL_STATE_19.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_20.code, LOCAL_STATE_20.prettyName));

			// Parameters follow the twenty values, at indexes 20 to 29.
			localStates.add(new Pair<String, String>(LOCAL_PARAM_1.code, LOCAL_PARAM_1.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_2.code, LOCAL_PARAM_2.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_3.code, LOCAL_PARAM_3.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_4.code, LOCAL_PARAM_4.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_5.code, LOCAL_PARAM_5.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_6.code, LOCAL_PARAM_6.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_7.code, LOCAL_PARAM_7.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_8.code, LOCAL_PARAM_8.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_9.code, LOCAL_PARAM_9.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_PARAM_10.code, LOCAL_PARAM_10.prettyName));

			// Repeat levels take indexes 30 to 34.
			localStates.add(new Pair<String, String>(LOCAL_STATE_REPEAT_LEVEL_1.code, LOCAL_STATE_REPEAT_LEVEL_1.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_REPEAT_LEVEL_2.code, LOCAL_STATE_REPEAT_LEVEL_2.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_REPEAT_LEVEL_3.code, LOCAL_STATE_REPEAT_LEVEL_3.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_REPEAT_LEVEL_4.code, LOCAL_STATE_REPEAT_LEVEL_4.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_REPEAT_LEVEL_5.code, LOCAL_STATE_REPEAT_LEVEL_5.prettyName));

			// The file iteration pairs end the list at indexes 35 to 38. Button info, HTTP and
			// event descriptors are not included.
			localStates.add(new Pair<String, String>(LOCAL_STATE_FILE_ITERATION_FILEPATH.code, LOCAL_STATE_FILE_ITERATION_FILEPATH.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_FILE_ITERATION_FILENAME.code, LOCAL_STATE_FILE_ITERATION_FILENAME.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION.code, LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION.prettyName));
			localStates.add(new Pair<String, String>(LOCAL_STATE_FILE_ITERATION_FILESIZE.code, LOCAL_STATE_FILE_ITERATION_FILESIZE.prettyName));
		}

		return localStates;
	}
}
