/*
 * Keeps a cached copy of the connected OBS instance's scenes, sources, scene items, profiles,
 * scene collections, transitions, audio sources and keys. It also turns user commands into
 * requests for the connection. The ObsCommunicationThread listener created in init is the only
 * writer. Whole lists arrive through the list callbacks and replace the cache, while the add,
 * remove and rename callbacks patch it in place. Along the way the callbacks publish values to
 * StateStore and StateAwarenessManager, post PubSub messages and fire EventRegistry events. The
 * command methods ask isUsingV5 which protocol the thread negotiated and queue either a JSON
 * ObsV5Message or a legacy ObsMessage. Static helpers register the dynamic variables that read the
 * stored states and raise user notifications.
 */
package app.integrations.obs.v2;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarNumberStateFormatter;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.LocalStates;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.obs.ObsStates;
import app.integrations.obs.ObsVideoUpdaterThread;
import app.integrations.obs.msg.ObsPreviewSceneChangedMsg;
import app.integrations.obs.msg.ObsProfileChangedMsg;
import app.integrations.obs.msg.ObsSourceOutputImageAvailable;
import app.integrations.obs.msg.ObsStudioModeChangedMsg;
import app.integrations.obs.msg.UpdateActionsListsWithObsSceneRenameMsg;
import app.integrations.obs.pluginv4.ObsBatch;
import app.integrations.obs.pluginv4.ObsProfileV4;
import app.integrations.obs.pluginv4.ObsSceneCollectionV4;
import app.integrations.obs.pluginv4.ObsSceneV4;
import app.integrations.obs.pluginv4.ObsSourceV4;
import app.integrations.obs.pluginv5.ObsBatchV5;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.pluginv5.ObsSceneV5;
import app.integrations.obs.pluginv5.ObsSourceV5;
import app.integrations.obs.pluginv5.ObsV5Message;
import app.integrations.obs.v2.events.OnObsMediaPlaybackEvent;
import app.integrations.obs.v2.events.OnObsSceneTransitionStartsStopsEvent;
import app.integrations.obs.v2.events.OnObsStatsEvent;
import app.integrations.obs.v2.events.OnObsVendorEvent;
import app.section.events.EventRegistry;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Lazily created singleton. Every getter returns the live list field, not a copy, so callers see
 * later listener updates and any change they make alters the shared cache.
 */
public class Obs {
	private static volatile Obs instance;

	public static final int WARNING_CODE_NO_PRO_REMOTE_CONNECTION = 10001;
	public static final String PREFIX_CUSTOM_REQUESTS = "tpc_";

	public static double[] PERCENTAGE_TO_DB_CHART = new double[] { -99.0, -64.0, -41.5, -25.8, -15.4, -7.0, -4.2, -1.4, 0.0 };

	/**
	 * These four values are written to the replay buffer state by onReplayBufferStateChange and
	 * are also the choice list of its dynamic variable, so both uses must keep the same spelling.
	 */
	public final static String STATUS_REPLAY_STARTED = "Started";
	public final static String STATUS_REPLAY_STARTING = "Starting";
	public final static String STATUS_REPLAY_STOPPING = "Stopping";
	public final static String STATUS_REPLAY_STOPPED = "Stopped";

	/**
	 * A localized label in parentheses. recreateSceneLists always inserts it as the first entry of
	 * sceneStringsDynamic, so pickers can offer "previous scene" ahead of the real scene names.
	 */
	public static final String SELECTABLE_SCENE_PREVIOUS = "(" + Messages.getString("OnSourceOutputToIconEvent.previous_scene") + ")";

	/**
	 * Target of the "get correct version" action in both plugin-version notifications.
	 */
	private final static String releaseV491Link = "https://github.com/Palakis/obs-websocket/releases/tag/4.9.1";

	/**
	 * Replaced by every init call. isUsingV5 and cleanAndReconnect check it for null, and every
	 * command method goes through it.
	 */
	private ObsCommunicationThread communicationThread;

	/**
	 * Each *Strings list holds the names from the matching object list, sorted case-insensitively.
	 * It is rebuilt or patched whenever the object list changes, so the two lists must be updated
	 * together.
	 */
	private ArrayList<String> profilesStrings = new ArrayList<>();
	private ArrayList<ObsProfile> profiles = new ArrayList<>();
	private ArrayList<ObsSceneCollection> sceneCollections = new ArrayList<>();
	private ArrayList<String> sceneCollectionsStrings = new ArrayList<>();
	private ArrayList<String> sceneStrings = new ArrayList<>();
	/**
	 * Same names as sceneStrings, plus SELECTABLE_SCENE_PREVIOUS pinned at index 0.
	 */
	private ArrayList<String> sceneStringsDynamic = new ArrayList<>();
	private ArrayList<ObsScene> scenes = new ArrayList<>();
	private ArrayList<ObsSource> sources = new ArrayList<>();
	private ArrayList<String> sourcesStrings = new ArrayList<>();
	/**
	 * Filled by onSpecialSourcesList. In v5 these names are also merged into sourcesStrings, and
	 * placeholder sources are created for them.
	 */
	private ArrayList<String> audioSources = new ArrayList<>();
	private ArrayList<String> transitions = new ArrayList<>();
	/**
	 * Replaced in place by onNewObsKeys, so a list reference obtained earlier from getObsKeys
	 * still sees the new keys.
	 */
	private ArrayList<String> obskeys = new ArrayList<>();
	/**
	 * Written by onTransitionSwitched. Only the v4 branch of setPreviewToLive reads it.
	 * cleanAndReconnect resets it to an empty string.
	 */
	private String currentTransitionName = "";

	/**
	 * Seeded from the stored preference while the object is being built. saveIsUsed later flips it
	 * to true and writes it back once.
	 */
	public AtomicBoolean isUsed = new AtomicBoolean(isUsed());
	/**
	 * Set to true by onConnected, cleared by onConnectionClose and read through isConnected().
	 */
	public AtomicBoolean isConnected = new AtomicBoolean(false);

	/**
	 * Names of v5 scene items, including items inside groups. The same name is stored once even if
	 * it appears in several scenes.
	 */
	private ArrayList<String> sceneItemsOnly = new ArrayList<>();

	/**
	 * Created eagerly here. onConnected recreates it only if it is null and starts it only when it
	 * is not already running.
	 */
	private ObsVideoUpdaterThread videoUpdaterThread = new ObsVideoUpdaterThread();

	/**
	 * Double-checked creation under the class lock. The constructor runs init, so the first call
	 * also starts the communication thread.
	 */
	public static Obs get() {
		if (instance == null) {
			synchronized (Obs.class) {
				if (instance == null)
					instance = new Obs();
			}
		}
		return instance;
	}

	/**
	 * Building the singleton immediately creates and starts the connection thread.
	 */
	private Obs() {
		init();
	}

	/**
	 * Ends the running communication thread and builds a fresh one and its listener through init.
	 * The cached lists are left as they are; cleanAndReconnect is the method that clears them.
	 */
	public void restart() {
		communicationThread.kill();
		init();
	}

	/**
	 * Wires every connection callback to the caches and state stores, then starts the thread. The
	 * connection state is reported as "Off" until onConnected sets it to "On".
	 */
	private void init() {
		communicationThread = new ObsCommunicationThread(new ObsCommunicationThread.EventListener() {

			@Override
			public void onWarning(int warningCode) {
			}

			@Override
			public void onScenesList(ArrayList<ObsScene> newScenes) {
				// Receiving a scene list is taken as proof that OBS is actually in use, and that
				// fact is persisted once.
				saveIsUsed();
				// v4 scene lists only name each scene's sources, so a GetSceneItemProperties
				// request is batched per scene/source pair to fetch the details. v5 only needs the
				// list stored and the name lists rebuilt.
				if (communicationThread.isV5() == false) {
					ObsBatch batch = new ObsBatch();
					// The field must be replaced before recreateSceneLists runs, because that
					// method reads it.
					scenes = newScenes;
					recreateSceneLists();
					for (ObsScene scene : scenes) {
						for (String source : scene.getSources()) {
							ObsMessage msg = new ObsMessage("GetSceneItemProperties", 115);
							msg.addData("scene-name", scene.getName());
							msg.addData("item", source);
							batch.add(msg);
						}
					}
					// As with every batch in this class, the batch is finalized before it is
					// handed to the init queue.
					batch.finalize();
					get().addMessageToQueueDuringInit(batch);
				} else {
					scenes = newScenes;
					recreateSceneLists();
				}
			}

			@Override
			public void onSourcesList(ArrayList<ObsSource> newSources) {
				// v5 only stores the sources and rebuilds the sorted name list. Audio and filter
				// details arrive through other callbacks.
				if (isUsingV5()) {
					sources = newSources;
					sourcesStrings.clear();
					for (ObsSource src : sources) {
						sourcesStrings.add(src.getName());
					}
					Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
				} else {
					sources = newSources;
					sourcesStrings.clear();
					ObsBatch muteBatch = new ObsBatch();
					ObsBatch volumeBatch = new ObsBatch();
					ObsBatch filtersBatch = new ObsBatch();

					for (ObsSource src : sources) {
						sourcesStrings.add(src.getName());
						// Only these type ids are asked for mute and volume state. The case group
						// falls into default, which only breaks. Any other type gets no audio
						// requests but still goes on to the filter request below.
						switch (src.getTypeId()) {
							case "wasapi_input_capture":
							case "wasapi_output_capture":
							case "ffmpeg_source":
							case "dshow_input":
							case "browser_source":
							case "audio_line":
								// Get Mute status
								ObsMessage msg = new ObsMessage("GetMute", 116);
								msg.addData("source", src.getName());
								muteBatch.add(msg);
								// Get Volume status
								msg = new ObsMessage("GetVolume", 117);
								msg.addData("source", src.getName());
								volumeBatch.add(msg);
							default:
								break;
						}
						// get the filters for this source
						ObsMessage msg = src.getRequestFilters();
						if (msg != null) {
							filtersBatch.add(msg);
						}
					}

					Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
					// Three separate batches are queued in a fixed order: mute, then volume, then
					// filters.
					muteBatch.finalize();
					get().addMessageToQueueDuringInit(muteBatch);
					volumeBatch.finalize();
					get().addMessageToQueueDuringInit(volumeBatch);
					filtersBatch.finalize();
					get().addMessageToQueueDuringInit(filtersBatch);
				}
			}

			@Override
			public void onProfilesList(ArrayList<ObsProfile> newProfiles) {
				// Replaces the profile cache wholesale and rebuilds the sorted name list from
				// scratch.
				profiles = newProfiles;
				profilesStrings.clear();
				for (ObsProfile profile : profiles) {
					profilesStrings.add(profile.getName());
				}
				Collections.sort(profilesStrings, String.CASE_INSENSITIVE_ORDER);
			}

			@Override
			public void onSceneCollectionsList(ArrayList<ObsSceneCollection> newSceneCollections) {
				// Scene collections follow the same replace-and-rebuild pattern as profiles.
				sceneCollections = newSceneCollections;
				sceneCollectionsStrings.clear();
				for (ObsSceneCollection profile : sceneCollections) {
					sceneCollectionsStrings.add(profile.getName());
				}
				Collections.sort(sceneCollectionsStrings, String.CASE_INSENSITIVE_ORDER);
			}

			@Override
			public void onTransitionsList(ArrayList<String> newTransitions) {
				// Stored as given, without sorting or copying.
				transitions = newTransitions;
			}

			@Override
			public void onSourceInfo(String name, boolean isMuted, double volume) {
				// getSourceByName never returns null. For an unknown name the updates go onto a
				// throwaway placeholder and are lost.
				getSourceByName(name).updateVolumeWithDbValue(volume);
				getSourceByName(name).updateMuted(isMuted);
			}

			@Override
			public void onSceneChange(String newSceneName) {
				// Empty or null names are ignored, so the stored previous scene is not overwritten
				// with the current one. The old current value is saved as "previous" before the
				// new name is stored.
				if (!Tools.isNullOrEmpty(newSceneName)) {
					String oldScene = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_SCENE_CHANGED");
					StateStore.getInstance().setStringState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED", oldScene);
					StateStore.getInstance().setStringState("STATE_ID_ON_OBS_SCENE_CHANGED", newSceneName);
				}
			}

			@Override
			public void onSourceVolumeChange(String name, double volume) {
				try {
					getSourceByName(name).updateVolumeWithFactorValue(volume);
				} catch (Exception e) {
					Logger.get().logError("OBS", "Error occured: " + e.getMessage());
				}
			}

			@Override
			public void onRecordingStateChange(String event) {
				// Every event sets the textual recording state. Only Started and Stopped also move
				// the DIAL_OBS_REC_STATE connector, to 1.0 and 0. Unknown events change nothing.
				switch (event) {
					case "RecordingStarting":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "starting");
						break;
					case "RecordingStarted":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "started");
						StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_REC_STATE", 1.0, true);
						break;
					case "RecordingStopping":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "stopping");
						break;
					case "RecordingStopped":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "stopped");
						StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_REC_STATE", 0, true);
						break;
					case "RecordingPaused":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "paused");
						break;
					case "RecordingResumed":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "resumed");
						break;
				}
			}

			@Override
			public void onReplayBufferStateChange(String event) {
				// Replay buffer events update only StateAwarenessManager, using the
				// STATUS_REPLAY_* constants. Unknown events are ignored.
				switch (event) {
					case "ReplayStarted":
						StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STARTED);
						break;
					case "ReplayStarting":
						StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STARTING);
						break;
					case "ReplayStopping":
						StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STOPPING);
						break;
					case "ReplayStopped":
						StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STOPPED);
						break;
				}
			}

			@Override
			public void onSceneNameChange(String oldName, String newName) {
				// If no scene has the old name, getSceneByName hands back a placeholder and the
				// rename has no effect on the cache. The name lists are rebuilt either way.
				getSceneByName(oldName).setName(newName);
				recreateSceneLists();
				// Saved pages and the open action editors follow the new scene name.
				PageManager.get().changeObsSceneNames(oldName, newName);
				PubSub.get().post(new UpdateActionsListsWithObsSceneRenameMsg(oldName, newName));
			}

			@Override
			public void onPreviewSceneChange(String sceneName) {
				// The preview scene is stored globally and also sent as a local state on the
				// PubSub message, so handlers can read $obs_preview_scene without consulting the
				// store.
				StateStore.getInstance().setStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED", sceneName);
				LocalStates localStates = new LocalStates();
				localStates.add("$obs_preview_scene", sceneName);
				ObsPreviewSceneChangedMsg msg = new ObsPreviewSceneChangedMsg(sceneName);
				msg.setLocalStates(localStates);
				PubSub.get().post(msg);
			}

			@Override
			public void onProfileChanged(String profileName) {
				// Same pattern as the preview scene: a global state plus a PubSub message that
				// carries the name as a local state.
				StateStore.getInstance().setStringState("STATE_ID_ON_OBS_PROFILE_CHANGED", profileName);
				LocalStates localStates = new LocalStates();
				localStates.add("$local{ObsProfileChangedName}", profileName);
				ObsProfileChangedMsg msg = new ObsProfileChangedMsg(profileName);
				msg.setLocalStates(localStates);
				PubSub.get().post(msg);
			}

			@Override
			public void onTransitionSwitched(String newTransitionName) {
				currentTransitionName = newTransitionName;
			}

			@Override
			public void onFiltersListForSource(ArrayList<ObsSourceFilter> filters, String sourceName) {
				// An unknown source name resolves to a placeholder, so its filter list is dropped.
				getSourceByName(sourceName).updateFilters(filters);
			}

			@Override
			public void onSourceVisibilityChanged(String sourceName, String filterName, boolean isEnabled) {
				// The name is tried as a scene first. If no scene matches, v5 looks for a scene
				// item and ignores the name when none is found, while v4 goes to the source
				// lookup, whose placeholder absorbs unknown names.
				ObsScene scene = getSceneByName(sourceName);
				if (scene.isValid() == false) {
					// since this is not a scene, assume it's a source OR a scene item in v5
					if (isUsingV5()) {
						ObsSceneItem item = getSceneItemByName(sourceName);
						if (item != null) {
							item.getFilterByName(filterName).updateVisibile(isEnabled);
						}
					} else {
						getSourceByName(sourceName).getFilterByName(filterName).updateVisibile(isEnabled);
					}
				} else {
					scene.getFilterByName(filterName).updateVisibile(isEnabled);
				}
				// Two keys are published. The state id joins source and filter names with no
				// separator, while the connector id puts "-" between them; readers must build the
				// same strings.
				StateAwarenessManager.getInstance().updateState(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + sourceName + filterName, isEnabled ? "Visible" : "Hidden");
				StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_SOURCE_FILTER_STATE" + sourceName + "-" + filterName, isEnabled ? 1 : 0,
						true);
			}

			@Override
			public void onNewFilter(String sourceName, String filterName) {
				// Only v5 is handled. The name is tried as a scene item first, then as a scene; in
				// v5 a missing scene comes back as a placeholder, so the filter is simply not
				// kept.
				if (isUsingV5()) {
					ObsSceneItem item = getSceneItemByName(sourceName);
					if (item != null) {
						item.addFilter(filterName);
					} else {
						ObsSceneV5 scene = (ObsSceneV5) getSceneByName(sourceName);
						if (scene != null) {
							scene.addFilter(filterName);
						}
					}
				}
			}

			@Override
			public void onRemoveFilter(String sourceName, String filterName) {
				// Mirror of onNewFilter: scene item first, then scene, and no effect under v4.
				if (isUsingV5()) {
					ObsSceneItem item = getSceneItemByName(sourceName);
					if (item != null) {
						item.removeFilter(filterName);
					} else {
						ObsSceneV5 scene = (ObsSceneV5) getSceneByName(sourceName);
						if (scene != null) {
							scene.removeFilter(filterName);
						}
					}
				}
			}

			@Override
			public void onFiltersListForScene(ArrayList<ObsSourceFilter> filters, String sceneName) {
				// In v5 the filter list's owner is resolved in order: scene, scene item, then
				// source. A name matching none of them is logged as an error.
				if (get().isUsingV5()) {
					ObsSceneV5 scene = (ObsSceneV5) getSceneByName(sceneName);
					if (scene.isValid()) {
						scene.updateFilters(filters);
					} else {
						// check for a scene item in V5
						ObsSceneItem item = getSceneItemByName(sceneName);
						if (item != null) {
							item.setFilters(filters);
						} else {

							// so not a scene item, so assume a source then
							ObsSource src = getSourceByNameOrNull(sceneName);
							if (src != null) {
								// this is a source
								src.updateFilters(filters);
							} else {
								// this is something else?
								Logger.get().logError("OBS", "Invalid source name for received filters. " + sceneName);
							}
						}
					}
				} else {
					// In v4 the list always goes to the scene lookup, so a name that is not a
					// scene lands on a placeholder.
					getSceneByName(sceneName).updateFilters(filters);
				}
			}

			@Override
			public void onStreamingStateChange(String event) {
				switch (event) {
					case "StreamStopped":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "stopped");
						StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_STREAM_STATE", 0, true);
						break;
					case "StreamStopping":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "stopping");
						break;
					case "StreamStarted":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "started");
						StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_STREAM_STATE", 1, true);
						break;
					case "StreamStarting":
						StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "starting");
						break;
				}
			}

			@Override
			public void onSourceVisibilityChange(String item, boolean item_visibility) {
				// Visibility is keyed by item name alone, so items with the same name in different
				// scenes share one state.
				StateStore.getInstance().setStringState("STATE_ID_OBS_PREFIX" + item, item_visibility ? "visible" : "invisible");
			}

			@Override
			public void onSourceVisibilityChangeV5(String sceneName, int sceneItemId, boolean isVisible) {
				// Two states are written: the name-only key, and the per-scene key
				// "obsSiVisibility(tp)<scene>(tp)<item>". The per-scene key matches the ids that
				// reloadDynamicVars registers for v5.
				if (get().isUsingV5()) {
					ObsSceneV5 scene = (ObsSceneV5) get().getSceneByName(sceneName);
					if (scene.isValid()) {
						ObsSceneItem item = scene.getSceneItemById(sceneItemId);
						if (item != null) {
							StateStore.getInstance().setStringState("STATE_ID_OBS_PREFIX" + item.getName(), isVisible ? "visible" : "invisible");
							StateStore.getInstance().setStringState("obsSiVisibility(tp)" + sceneName + "(tp)" + item.getName(), isVisible ? "Showing" : "Hidden");
						}
					} else {
						// check since it's not a scene if it's a group
						ObsSceneV5 parentScene = getParentSceneOfGroup(sceneName);
						if (parentScene != null && parentScene.isValid()) {
							// Group items are kept in the parent scene under the group's name, and
							// their ids only count within the group.
							ObsSceneItem item = null;
							for (ObsSceneItem groupItem : parentScene.getSceneItems()) {
								if (groupItem.getSceneItemId() == sceneItemId && sceneName.equals(groupItem.getParentScene())) {
									item = groupItem;
								}
							}
							if (item != null) {
								StateStore.getInstance().setStringState("STATE_ID_OBS_PREFIX" + item.getName(), isVisible ? "visible" : "invisible");
								StateStore.getInstance().setStringState("obsSiVisibility(tp)" + sceneName + "(tp)" + item.getName(), isVisible ? "Showing" : "Hidden");
							}
						}
					}
				}
			}

			@Override
			public void onSceneSourcesUpdate(String scenename, ArrayList<ObsSourceV5> sources) {
				// getSceneByName never returns null, so for an unknown scene the names are added
				// to a placeholder and discarded.
				ObsScene scene = getSceneByName(scenename);
				if (scene != null) {
					for (ObsSourceV5 source : sources) {
						scene.addSource(source.getName());
					}
				} else {
					return;
				}
			}

			@Override
			public void onSceneItemsUpdate(String sceneName, ArrayList<ObsSceneItem> sceneItems) {
				// The items are merged into the cached v5 scene. For each item that addSceneItem
				// reports as accepted, the callback seeds its visibility state, collects a filter
				// request, records its name, and queues a visibility request. Groups also get a
				// content request.
				ObsBatchV5 batchSceneItemFilters = new ObsBatchV5();

				ObsScene scene = getSceneByName(sceneName);
				if (scene != null && scene instanceof ObsSceneV5) {
					for (ObsSceneItem item : sceneItems) {
						// Items that addSceneItem rejects are skipped entirely, so they trigger
						// none of the follow-up requests below.
						if (((ObsSceneV5) scene).addSceneItem(item)) {
							StateStore.getInstance().setStringState("obsSiVisibility(tp)" + sceneName + "(tp)" + item.getName(), item.isVisible() ? "Showing" : "Hidden");
							ObsV5Message batchMessage = item.getRequestFiltersMessage();
							if (batchMessage != null) {
								batchSceneItemFilters.add(batchMessage);
							}
							if (sceneItemsOnly.contains(item.getName()) == false) {
								sceneItemsOnly.add(item.getName());
							}
							// The request id "grouplist-<name>" is recorded on the scene so
							// onGroupParentSceneItemUpdate can match the reply to this scene. The
							// group is also added as a source so its audio state gets requested.
							if (item.isGroup()) {
								JSONObject data = new JSONObject();
								data.put("sceneName", item.getName());
								ObsV5Message getGroupContentMessage = new ObsV5Message("GetGroupSceneItemList", data, "grouplist-" + item.getName());
								scene.addGroupMessageRequestId(getGroupContentMessage.getRequestId());
								get().addMessageToQueue(getGroupContentMessage);
								addAndUpdateSource(item.getName());
							}
							get().addMessageToQueueDuringInit(item.getRequestVisibilityMessage());
						}
					}
				}

				// The batch is finalized and queued even when no item added a filter request.
				batchSceneItemFilters.finalize();
				get().addBatchToQueueDuringInit(batchSceneItemFilters);
				// Logging is wrapped so a failure while describing the scene cannot abort the
				// callback before the dynamic variables are reloaded.
				try {
					Logger.get().log("OBS", "");
					Logger.get().log("OBS", "Scene '" + scene.getName() + "' with id " + scene.getId());
					if (sceneItems != null && sceneItems.size() > 0) {
						for (ObsSceneItem item : sceneItems) {
							Logger.get().log("OBS", " --- scene item '" + item.getName() + "' with scene item id " + item.getSceneItemId());
						}
					}
				} catch (Exception e) {

				}
				// Re-registers all OBS dynamic variables so the visibility variables cover the
				// items just added.
				Obs.reloadDynamicVars();
			}

			@Override
			public void onSourceMuteStateChange(String source, boolean isMuted) {
				// The mute state id is the shared prefix followed by the source name.
				StateAwarenessManager.getInstance().updateState(States.STATE_OBS_SOURCE_MUTED.id + source, isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
			}

			@Override
			public void onVideoUpdate(String source, String img) {
				// only the part after the data prefix holds the image data
				int location = img.indexOf(",");
				// Everything up to and including the first comma is dropped, so
				// "data:image/png;base64,AAAA" yields "AAAA". With no comma indexOf gives -1 and
				// the whole string is kept.
				PubSub.get().post(new ObsSourceOutputImageAvailable(source, img.substring(location + 1)));
			}

			@Override
			public void onStreamStatsUpdate(long totalStreamTime, long kbpersec, long strain) {
				// Values are stored as strings. The stream-time formatters in reloadDynamicVars
				// parse the total time back and treat it as seconds.
				StateStore.getInstance().setStringState("STATE_OBS_TOTAL_STREAM_TIME", "" + totalStreamTime);
				StateStore.getInstance().setStringState("STATE_OBS_KILOBITS_PER_SEC", "" + kbpersec);
				StateStore.getInstance().setStringState("STATE_OBS_STRAIN", "" + strain);
			}

			@Override
			public void onRecordingStatsUpdate(long duration) {
				// Parsed back by the recording-time formatters, which also treat it as seconds.
				StateStore.getInstance().setStringState("STATE_OBS_TOTAL_RECORDING_TIME", "" + duration);
			}

			@Override
			public void onSourceVolumeDbChange(String sourceName, double volumeDb) {
				// An unknown name updates a throwaway placeholder.
				getSourceByName(sourceName).updateVolumeWithDbValue(volumeDb);
				ObsSceneItem item = getSceneItemByName(sourceName);
			}

			@Override
			public void onGroupParentSceneItemUpdate(String requestId, ArrayList<ObsSceneItem> sceneItems) {
				// Only replies whose id starts with "grouplist-" are handled. Stripping that
				// prefix gives the group name, so "grouplist-Cams" becomes "Cams". Anything else
				// is logged as a misrouted reply.
				if (requestId.startsWith("grouplist-")) {
					String part = requestId.replace("grouplist-", "");
					String groupName = part.substring(0);
					for (ObsScene scene : get().getScenes()) {
						// Only scenes that issued this request id accept the reply. The id is
						// removed afterwards, so a repeated reply is ignored.
						if (scene.hasGroupMessageRequestId(requestId)) {
							((ObsSceneV5) scene).setGroupSources(groupName, sceneItems);
							((ObsSceneV5) scene).removeGroupMessageRequestId(requestId);
							// Group children are added to sceneItemsOnly and get their filter
							// lists requested, just like top-level items in onSceneItemsUpdate.
							ObsBatchV5 batchSceneItemFilters = new ObsBatchV5();
							for (ObsSceneItem item : sceneItems) {
								if (sceneItemsOnly.contains(item.getName()) == false) {
									sceneItemsOnly.add(item.getName());
								}
								ObsV5Message batchMessage = item.getRequestFiltersMessage();
								if (batchMessage != null) {
									batchSceneItemFilters.add(batchMessage);
								}
							}
							batchSceneItemFilters.finalize();
							get().addBatchToQueueDuringInit(batchSceneItemFilters);
						}
					}
				} else {
					Logger.get().logError("OBS", "Trying to retrieve scene item states from groups incorrectly: " + requestId);
				}
			}

			@Override
			public void onVendorEvent(String name, String type, String data) {
				Logger.get().log("OBS", "Received Event '" + type + "' from Vendor '" + name + "'.");
				LocalStates ls = new LocalStates();
				// The raw vendor payload travels only as a local state. Vendor name and type go
				// into the trigger data, where event conditions can match on them.
				ls.add(ObsStates.LOCAL_STATE_VENDOR_EVENT_DATA.code, data);

				EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnObsVendorEvent.TYPE);
				msg.addData("vendorName", name);
				msg.addData("vendorType", type);
				msg.setLocalStates(ls);

				EventRegistry.get().triggerEvents(msg);
			}

			@Override
			public void onVirtualCamStateChange(boolean isStarted) {
				// The textual On/Off state and the 1/0 connector are updated together, as studio
				// mode does below.
				StateAwarenessManager.getInstance().updateState(States.STATE_OBS_VIRTUAL_CAM_STATE.id, isStarted ? "On" : "Off");
				StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_VIRTUAL_CAM_STATE", isStarted ? 1 : 0, true);
			}

			@Override
			public void onNewStats(double cpu, double fps, double mem, double freedisc, int totalRenderFrames, int skippedRenderFrames, int totalOutputFrames, int skippedOutputFrames, int outgoingWebsocketMessageCount, int webSocketSessionIncomingMessages, double averageFrameRenderTime) {
				LocalStates ls = new LocalStates();
				// Decimals are formatted with "#.##", so 12.3456 becomes "12.35" and 3.0 becomes
				// "3". Counters are stored as plain integers.
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_CPU.code, new DecimalFormat("#.##").format(cpu));
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_FPS.code, new DecimalFormat("#.##").format(fps));
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_MEM.code, new DecimalFormat("#.##").format(mem));
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_FREEDISC.code, new DecimalFormat("#.##").format(freedisc));
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_TOTAL_RENDER_FRAMES.code, "" + totalRenderFrames);
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_SKIPPED_RENDER_FRAMES.code, "" + skippedRenderFrames);
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_TOTAL_OUTPUT_FRAMES.code, "" + totalOutputFrames);
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_SKIPPED_OUTPUT_FRAMES.code, "" + skippedOutputFrames);
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_WEBSOCKET_INCOMING_MESSAGE_COUNT.code, "" + webSocketSessionIncomingMessages);
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_WEBSOCKET_OUTGOING_MESSAGE_COUNT.code, "" + outgoingWebsocketMessageCount);
				ls.add(ObsStates.LOCAL_STATE_OBS_STATS_AVERAGE_RENDER_TIME.code, new DecimalFormat("#.##").format(averageFrameRenderTime));

				// The stats reach listeners only as local states on this event; nothing here
				// writes them to the global store.
				EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnObsStatsEvent.TYPE);
				msg.setLocalStates(ls);

				EventRegistry.get().triggerEvents(msg);
			}

			@Override
			public void onMediaPlaybackEvent(String inputName, int mediaPlaybackEventId) {
				// The playback event id is passed through unchanged in the trigger data.
				EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnObsMediaPlaybackEvent.TYPE);
				msg.addData("inputName", inputName);
				msg.addData("eventId", mediaPlaybackEventId);
				msg.setLocalStates(new LocalStates());

				EventRegistry.get().triggerEvents(msg);
			}

			@Override
			public void onSceneTransitionStateChange(int transitionMoment, String transitionName) {
				// The transition moment goes into the trigger data and the transition name into a
				// local state.
				EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnObsSceneTransitionStartsStopsEvent.TYPE);
				msg.addData("transitionMoment", transitionMoment);
				LocalStates ls = new LocalStates();
				ls.add(ObsStates.LOCAL_STATE_OBS_TRANSITION_EVENT_NAME.code, transitionName);
				msg.setLocalStates(ls);

				EventRegistry.get().triggerEvents(msg);
			}

			@Override
			public void onStudioModeSwitch(boolean isOn) {
				// Besides the state and connector, a PubSub message lets UI parts react directly
				// to the switch.
				StateAwarenessManager.getInstance().updateState(States.STATE_OBS_STUDIO_MODE.id, isOn ? "On" : "Off");
				StateAwarenessManager.getInstance().setConnectorState("DIAL_OBS_STUDIO_MODE_STATE", isOn ? 1 : 0, true);
				PubSub.get().post(new ObsStudioModeChangedMsg(isOn));
			}

			@Override
			public void onSpecialSourcesList(ArrayList<String> newSpecialSources) {
				// In v5 the special audio names are merged into sourcesStrings without duplicates.
				// Missing entries get a placeholder ObsSourceV5 of kind "globalAudio", and a
				// filter list request is batched for each.
				if (get().isUsingV5()) {
					audioSources = newSpecialSources;
					for (String audioSource : audioSources) {
						if (sourcesStrings.contains(audioSource) == false) {
							sourcesStrings.add(audioSource);
						}
					}
					Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);

					ObsBatchV5 batchSceneItemFilters = new ObsBatchV5();
					for (String audioSource : audioSources) {
						ObsSource source = getSourceByNameOrNull(audioSource);
						if (source == null) {
							ObsSourceV5 src = new ObsSourceV5(audioSource, "globalAudio", "globalAudio");
							source = src;
							sources.add(src);
						}
						JSONObject data = new JSONObject();
						data.put("sourceName", audioSource);
						// The request id is the source name itself, so the filter reply can be
						// routed back to that source.
						ObsV5Message req = new ObsV5Message("GetSourceFilterList", data, audioSource);
						batchSceneItemFilters.add(req);
					}
					batchSceneItemFilters.finalize();
					get().addBatchToQueueDuringInit(batchSceneItemFilters);
				} else {
					// v4 only stores the names.
					audioSources = newSpecialSources;
				}
			}

			@Override
			public void onSetupChanged(boolean isSceneAffected) {
			}

			@Override
			public void onConnectionClose() {
				// The reported state and isConnected are both switched off here.
				isConnected.set(false);
				StateAwarenessManager.getInstance().updateState(States.STATE_OBS_CONNECTION_STATE.id, "Off");
			}

			@Override
			public void onNewSourceRemoved(String kind, String name) {
				// Removes the first source whose name matches case-insensitively, then drops the
				// name from the string list.
				Iterator<ObsSource> it = sources.iterator();
				while (it.hasNext()) {
					ObsSource source = it.next();
					if (source.getName().equalsIgnoreCase(name)) {
						it.remove();
						break;
					}
				}
				sourcesStrings.remove(name);
			}

			@Override
			public void onNewSceneRemoved(String name) {
				// Same removal pattern for scenes. The name is removed from both scene name lists,
				// so the previous-scene entry at index 0 of the dynamic list stays in place.
				Iterator<ObsScene> it = scenes.iterator();
				while (it.hasNext()) {
					ObsScene scene = it.next();
					if (scene.getName().equalsIgnoreCase(name)) {
						it.remove();
						break;
					}
				}
				sceneStrings.remove(name);
				sceneStringsDynamic.remove(name);
			}

			@Override
			public void onNewSourceAdded(String kind, String name) {
				// The new source is appended to both lists without re-sorting, unlike the full
				// rebuilds elsewhere.
				if (isUsingV5()) {
					sources.add(new ObsSourceV5(name, kind, "-1"));
					sourcesStrings.add(name);
				} else {
					sources.add(new ObsSourceV4(name, kind, "-1"));
					sourcesStrings.add(name);
				}
			}

			@Override
			public void onNewSceneAdded(String name) {
				// v5 rebuilds the name lists, which keeps them sorted and keeps the previous-scene
				// entry. v4 only appends to sceneStrings and leaves sceneStringsDynamic unchanged.
				if (isUsingV5()) {
					ObsScene newscene = new ObsSceneV5();
					newscene.setName(name);
					scenes.add(newscene);
					recreateSceneLists();
				} else {
					ObsScene newscene = new ObsSceneV4();
					newscene.setName(name);
					scenes.add(newscene);
					sceneStrings.add(name);
				}
			}

			@Override
			public void onSceneItemRemoved(String sceneName, String sceneItemName, int sceneItemId) {
				// The cast relies on getSceneByName returning the version-specific scene class, a
				// placeholder included. v5 removes the item by name, and the item id is not used.
				if (isUsingV5()) {
					((ObsSceneV5) getSceneByName(sceneName)).removeSceneItem(sceneItemName);
				} else {
					((ObsSceneV4) getSceneByName(sceneName)).removeSource(sceneItemName);
				}
			}

			@Override
			public void onSceneItemAdded(String sceneName, String sceneItemName, int sceneItemId) {
				// Only v4 tracks added items here. In v5 new items arrive through onNewSceneItem.
				if (!isUsingV5()) {
					((ObsSceneV4) getSceneByName(sceneName)).addSource(sceneItemName);
				}
			}

			@Override
			public void onSourceFilterRemoved(String sourceName, String filterName) {
				// The name is tried as a source first. If none matches, the filter change goes to
				// the scene of that name, or to a placeholder when there is none.
				ObsSource source = getSourceByNameOrNull(sourceName);
				if (source != null) {
					source.removeFilter(filterName);
				} else {
					getSceneByName(sourceName).removeFilter(filterName);
				}
			}

			@Override
			public void onSourceFilterAdded(String sourceName, String filterName) {
				ObsSource source = getSourceByNameOrNull(sourceName);
				if (source != null) {
					source.addFilter(filterName);
				} else {
					getSceneByName(sourceName).addFilter(filterName);
				}

			}

			@Override
			public void onNewSceneItem(String sceneName, int sceneItemId, int sceneItemIndex, String sourceName) {
				// A minimal item is built from the event, with an empty second field, and appended
				// to the scene. This assumes v5, since the scene is cast to ObsSceneV5.
				ObsSceneItem item = new ObsSceneItem(sourceName, "", sceneItemId, sceneItemIndex, sceneName);
				ObsSceneV5 scene = (ObsSceneV5) getSceneByName(sceneName);
				scene.addSceneItem(item);
			}

			@Override
			public void onConnected() {
				// The video updater is started at most once per running instance, and the
				// connection state becomes "On" only after the thread is running.
				isConnected.set(true);
				if (videoUpdaterThread == null) {
					videoUpdaterThread = new ObsVideoUpdaterThread();
				}
				if (videoUpdaterThread.isRunning() == false) {
					videoUpdaterThread.start();
				}
				StateAwarenessManager.getInstance().updateState(States.STATE_OBS_CONNECTION_STATE.id, "On");
			}

			@Override
			public void onNewSource(ObsSourceV5 source) {
				// Under v5 the source is appended unless the list already holds an equal one, and
				// the sorted name list is rebuilt. Under v4 the call does nothing.
				if (isUsingV5() && sources.contains(source) == false) {
					sources.add(source);
					sourcesStrings.clear();
					for (ObsSource src : sources) {
						sourcesStrings.add(src.getName());
					}
					Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
				} else {
					return;
				}
			}

			@Override
			public void onRemoveSource(String name) {
				// Under v5 the source is removed and the name list is rebuilt; under v4 nothing
				// changes.
				if (isUsingV5()) {
					ObsSource s = getSourceByName(name);
					if (s != null) {
						sources.remove(s);
						sourcesStrings.clear();
						for (ObsSource src : sources) {
							sourcesStrings.add(src.getName());
						}
						Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
					} else {
						return;
					}
				} else {
					return;
				}
			}

			@Override
			public void onSourceFilterRenamed(String sourceName, String filterOld, String filterNew) {
				// Same source-then-scene resolution as the filter add and remove callbacks.
				ObsSource source = getSourceByNameOrNull(sourceName);
				if (source != null) {
					source.renameFilter(filterOld, filterNew);
				} else {
					getSceneByName(sourceName).renameFilter(filterOld, filterNew);
				}

			}

			@Override
			public void onSourceRenamed(String nameOld, String nameNew) {
				// The source object is renamed, then every v5 scene renames its matching items.
				// The source name list is rebuilt last so it reflects the new name.
				ObsSource source = getSourceByNameOrNull(nameOld);
				if (source != null) {
					source.rename(nameOld, nameNew);
				}

				for (ObsScene obsScene : get().getScenes()) {
					if (get().isUsingV5() && obsScene instanceof ObsSceneV5) {
						((ObsSceneV5) obsScene).renameSource(nameOld, nameNew);
					}
				}
				recreateSourceLists();
			}

			@Override
			public void onNewObsKeys(ArrayList<String> keys) {
				// Cleared and refilled in place, so a list reference held by a caller stays
				// current.
				obskeys.clear();
				obskeys.addAll(keys);
			}

		});
		// The thread starts only after the listener is fully built, so no callback can arrive
		// before its handler exists.
		communicationThread.start();
		// The connection is reported as "Off" right after starting; onConnected later switches it
		// to "On".
		StateAwarenessManager.getInstance().updateState(States.STATE_OBS_CONNECTION_STATE.id, "Off");
	}

	/**
	 * Rebuilds the source names from the current source objects, sorted without regard to case.
	 */
	protected void recreateSourceLists() {
		sourcesStrings.clear();
		for (ObsSource src : sources) {
			sourcesStrings.add(src.getName());
		}
		Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Rebuilds both scene name lists from the scene objects. Each is sorted case-insensitively
	 * before SELECTABLE_SCENE_PREVIOUS is inserted at index 0, so that entry always stays first in
	 * the dynamic list.
	 */
	protected void recreateSceneLists() {
		sceneStrings.clear();
		sceneStringsDynamic.clear();

		for (ObsScene scene : scenes) {
			sceneStrings.add(scene.getName());
			sceneStringsDynamic.add(scene.getName());
		}
		Collections.sort(sceneStrings, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(sceneStringsDynamic, String.CASE_INSENSITIVE_ORDER);
		sceneStringsDynamic.add(0, SELECTABLE_SCENE_PREVIOUS);
	}

	/**
	 * Registers a name, so far used for v5 groups, as a source, then queues volume and mute
	 * requests on the init queue so its audio state gets filled in.
	 */
	protected void addAndUpdateSource(String name) {
		sourcesStrings.add(name);
		Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
		ObsSourceV5 s = new ObsSourceV5(name);
		sources.add(s);
		s.requestAudioState(true);
		addMessageToQueueDuringInit(s.getRequestVolumeMessage());
		addMessageToQueueDuringInit(s.getRequestMuteStateMessage());
	}

	/**
	 * Returns the live list, not a copy; callers must not modify it.
	 */
	public ArrayList<String> getScenesStrings() {
		return sceneStrings;
	}

	public ArrayList<String> getScenesStringsDynamic() {
		return sceneStringsDynamic;
	}

	public ArrayList<ObsScene> getScenes() {
		return scenes;
	}

	public ArrayList<String> getSourcesStrings() {
		return sourcesStrings;
	}

	public ArrayList<ObsSource> getSources() {
		return sources;
	}

	public ArrayList<String> getSceneItemsStrings() {
		return sceneItemsOnly;
	}

	/**
	 * Can return null!
	 * 
	 * @param sceneName
	 * @return
	 */
	public ObsSceneItem getSceneItemByName(String sceneName) {
		// Searches v5 scenes in cache order and returns the first item whose name matches without
		// regard to case. v4 scenes are skipped, so under v4 this always returns null.
		for (ObsScene scene : scenes) {
			if (scene instanceof ObsSceneV5) {
				for (ObsSceneItem item : ((ObsSceneV5) scene).getSceneItems()) {
					if (item.getName().equalsIgnoreCase(sceneName)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	public ArrayList<String> getProfilesStrings() {
		return profilesStrings;
	}

	public ArrayList<String> getSceneCollections() {
		return sceneCollectionsStrings;
	}

	public ArrayList<String> getTransitions() {
		return transitions;
	}

	public ArrayList<String> getObsAudioSources() {
		return audioSources;
	}

	public ArrayList<String> getObsKeys() {
		return obskeys;
	}

	/**
	 * WARNING: returns dummy object when not found.
	 * 
	 * Check with: if (source.getName().length() == 0) { // not found } else {
	 * 
	 * }
	 * 
	 * @param sourceName
	 * @return
	 */
	public ObsSource getSourceByName(String sourceName) {
		// Sources are searched before scenes. A scene with the matching name yields a new
		// "scene"-typed placeholder, and no match at all yields one with an empty name. Updates
		// applied to either placeholder are not kept.
		for (ObsSource source : sources) {
			if (source.getName().equalsIgnoreCase(sourceName)) {
				return source;
			}
		}
		// this can be either a source or a scene. check the scenes as well and if
		// there is a scene with the same name,
		// it should be used as a source.
		for (ObsScene scene : scenes) {
			if (scene.getName().equalsIgnoreCase(sourceName)) {
				return new ObsSourceV4(sourceName, "scene", "scene");
			}
		}
		return new ObsSourceV4("");
	}

	/**
	 * Same source search, but without the scene fallback or placeholder; an unknown name returns
	 * null.
	 */
	public ObsSource getSourceByNameOrNull(String sourceName) {
		for (ObsSource source : sources) {
			if (source.getName().equalsIgnoreCase(sourceName)) {
				return source;
			}
		}
		return null;
	}

	/**
	 * Never returns null. A missing name yields a new empty scene of the active protocol's class,
	 * which callers detect with isValid().
	 */
	public ObsScene getSceneByName(String sceneName) {
		for (ObsScene scene : scenes) {
			if (scene.getName().equalsIgnoreCase(sceneName)) {
				return scene;
			}
		}
		if (isUsingV5()) {
			return new ObsSceneV5();
		} else {
			return new ObsSceneV4();
		}
	}

	/**
	 * Casts every cached scene to ObsSceneV5, so it is only meaningful on a v5 connection. It
	 * returns the first scene that contains the group, or null.
	 */
	protected ObsSceneV5 getParentSceneOfGroup(String groupName) {
		for (ObsScene scene : scenes) {
			if (((ObsSceneV5) scene).hasGroup(groupName)) {
				return (ObsSceneV5) scene;
			}
		}
		return null;
	}

	/**
	 * An unknown name yields an empty-named v4 profile placeholder, whatever the protocol version.
	 */
	public ObsProfile getProfileByName(String profileName) {
		for (ObsProfile profile : profiles) {
			if (profile.getName().equalsIgnoreCase(profileName)) {
				return profile;
			}
		}
		return new ObsProfileV4("");
	}

	/**
	 * An unknown name yields an empty-named v4 scene collection placeholder.
	 */
	public ObsSceneCollection getSceneCollectionByName(String sceneCollectionName) {
		for (ObsSceneCollection sc : sceneCollections) {
			if (sc.getName().equalsIgnoreCase(sceneCollectionName)) {
				return sc;
			}
		}
		return new ObsSceneCollectionV4("");
	}

	/**
	 * The listener uses the init queue for the follow-up requests it fires while filling the
	 * caches. User commands go through addMessageToQueue.
	 */
	public void addMessageToQueueDuringInit(ObsV5Message message) {
		communicationThread.addInitToQueue(message);
	}

	public void addBatchToQueueDuringInit(ObsBatchV5 message) {
		communicationThread.addInitToQueue(message);
	}

	public void addMessageToQueue(ObsV5Message message) {
		communicationThread.addToQueue(message);
	}

	public void addMessageToQueueDuringInit(ObsMessage message) {
		communicationThread.addInitToQueue(message);
	}

	public void addMessageToQueue(ObsMessage message) {
		communicationThread.addToQueue(message);
	}

	/**
	 * Each recording command picks the v5 request name or the legacy request name with its message
	 * id, depending on the negotiated protocol.
	 */
	public void startRecording() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StartRecord", null));
		} else {
			communicationThread.addToQueue(new ObsMessage("StartRecording", 119));
		}
	}

	public void stopRecording() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StopRecord", null));
		} else {
			communicationThread.addToQueue(new ObsMessage("StopRecording", 120));
		}
	}

	public void toggleRecording() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("ToggleRecord", null));
		} else {
			communicationThread.addToQueue(new ObsMessage("StartStopRecording", 123));
		}
	}

	public void pauseRecording() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("PauseRecord", null));
		} else {
			communicationThread.addToQueue(new ObsMessage("PauseRecording", 121));
		}

	}

	public void resumeRecording() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("ResumeRecord", null));
		} else {
			communicationThread.addToQueue(new ObsMessage("ResumeRecording", 122));
		}
	}

	/**
	 * The v5 replay buffer requests send an empty JSON object where the recording requests send
	 * null data.
	 */
	public void startReplayBuffer() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StartReplayBuffer", new JSONObject()));
		} else {
			communicationThread.addToQueue(new ObsMessage("StartReplayBuffer"));
		}

	}

	public void stopReplayBuffer() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StopReplayBuffer", new JSONObject()));
		} else {
			communicationThread.addToQueue(new ObsMessage("StopReplayBuffer"));
		}
	}

	public void toggleReplayBuffer() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("ToggleReplayBuffer", new JSONObject()));
		} else {
			communicationThread.addToQueue(new ObsMessage("StartStopReplayBuffer"));
		}
	}

	public void saveReplayBuffer() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("SaveReplayBuffer", new JSONObject()));
		} else {
			communicationThread.addToQueue(new ObsMessage("SaveReplayBuffer"));
		}
	}

	/**
	 * v5 always uses the plain preview-to-live transition. v4 names the last transition reported
	 * by onTransitionSwitched, which cleanAndReconnect resets to an empty string.
	 */
	public void setPreviewToLive() {
		if (isUsingV5()) {
			communicationThread.startTransitionPreviewToLive();
		} else {
			if (Tools.isNullOrEmpty(currentTransitionName)) {
				communicationThread.startTransitionPreviewToLive();
			} else {
				communicationThread.setTransitionToLiveWithTranstionName(currentTransitionName);
			}
		}
	}

	public void setTransition(String transitionName) {
		communicationThread.setTransition(transitionName);
	}

	public void setTransitionDuration(int duration) {
		communicationThread.setTransitionDuration(duration);
	}

	public void startStream() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StartStream", new JSONObject()));
		} else {
			communicationThread.addToQueue(new ObsMessage("StartStreaming"));
		}
	}

	public void stopStream() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StopStream", new JSONObject()));
		} else {
			communicationThread.addToQueue(new ObsMessage("StopStreaming"));
		}
	}

	/**
	 * v5 sends one request carrying the flag, while v4 picks between two request names.
	 */
	public void setStudioMode(boolean isEnable) {
		if (isUsingV5()) {
			JSONObject data = new JSONObject();
			data.put("studioModeEnabled", isEnable);
			communicationThread.addToQueue(new ObsV5Message("SetStudioModeEnabled", data));
		} else {
			if (isEnable) {
				communicationThread.addToQueue(new ObsMessage("EnableStudioMode"));
			} else {
				communicationThread.addToQueue(new ObsMessage("DisableStudioMode"));
			}
		}
	}

	public void toggleStudioMode() {
		if (isUsingV5()) {
			// v5 derives the toggle from the last reported studio mode state: "On" (in any letter
			// case) sends disable, and anything else sends enable.
			String currentRawState = (String) StateAwarenessManager.getInstance().getStateById(States.STATE_OBS_STUDIO_MODE.id).get();
			boolean currentState = currentRawState.equalsIgnoreCase("On");
			setStudioMode(!currentState);
		} else {
			communicationThread.addToQueue(new ObsMessage("ToggleStudioMode"));
		}
	}

	public void startVirtualCam() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StartVirtualCam", new JSONObject()));
		} else {
			// v4 has no virtual camera requests here; the call only logs an error.
			Logger.get().logError("OBS", "The StartVirtualCam is not supported in v4.9.1 of the OBS Websocket. Upgrade to 5.0 to use this function");
		}
	}

	public void stopVirtualCam() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("StopVirtualCam", new JSONObject()));
		} else {
			Logger.get().logError("OBS", "The StopVirtualCam is not supported in v4.9.1 of the OBS Websocket. Upgrade to 5.0 to use this function");
		}
	}

	public void toggleVirtualCam() {
		if (isUsingV5()) {
			communicationThread.addToQueue(new ObsV5Message("ToggleVirtualCam", new JSONObject()));
		} else {
			Logger.get().logError("OBS", "The ToggleVirtualCam is not supported in v4.9.1 of the OBS Websocket. Upgrade to 5.0 to use this function");

		}
	}

	public void takeScreenShot(String sourceName, String filePath, String format, int quality) {
		// Localized placeholder labels are replaced, in turn, by the stored previous, current and
		// preview scene names before the request is built.
		if (sourceName.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.previous_scene"))) {
			sourceName = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED");
		}
		if (sourceName.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.current_scene"))) {
			sourceName = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_SCENE_CHANGED");
		}
		if (sourceName.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"))) {
			sourceName = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED");
		}

		// The v5 request always asks for png at quality 100, and the source name doubles as the
		// request id. Only the v4 request passes the quality argument through.
		if (get().isUsingV5()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", sourceName);
			data.put("imageFormat", "png");
			data.put("imageCompressionQuality", 100);
			data.put("imageFilePath", filePath);
			ObsV5Message msg = new ObsV5Message("SaveSourceScreenshot", data, sourceName);
			communicationThread.addToQueue(msg);
		} else {
			ObsMessage msg = new ObsMessage("TakeSourceScreenshot");
			msg.addData("sourceName", sourceName);
			msg.addData("saveToFilePath", filePath);
			msg.addData("compressionQuality", quality);
			communicationThread.addToQueue(msg);
		}

	}

	/**
	 * Screenshots for live previews go on the separate video queue, at the requested width and
	 * height, as png at quality 100.
	 */
	public void updateVideo(String sourceName, int w, int h) {
		if (get().isUsingV5()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", sourceName);
			data.put("imageFormat", "png");
			data.put("imageCompressionQuality", 100);
			data.put("imageWidth", w);
			data.put("imageHeight", h);
			ObsV5Message msg = new ObsV5Message("GetSourceScreenshot", data, sourceName);
			communicationThread.addToVideoQueue(msg);
		} else {
			ObsMessage msg = new ObsMessage("TakeSourceScreenshot", 111);
			msg.addData("sourceName", sourceName);
			msg.addData("embedPictureFormat", "png");
			msg.addData("compressionQuality", 100.0f);
			msg.addData("width", w);
			msg.addData("height", h);
			// A v4 failure while queueing is printed to standard error and does not propagate to
			// the caller.
			try {
				communicationThread.addToVideoQueue(msg);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}

	/**
	 * Rebuilds the whole "obs" dynamic variable set and registers each variable as a global var
	 * under the key "obs". It is called again after scene items change, so the v5 visibility
	 * variables track the current scenes.
	 */
	public static void reloadDynamicVars() {
		DynamicGroup group = new DynamicGroup("OBS");

		// Text variables read numeric states through a number formatter that takes the state id,
		// the digit count and "-" as the fallback. They are kept out of events and if-statements.
		group.add(new DynamicVar.Builder().id("obs_cpu_nodigits").name(Messages.getString("DynamicText.obs_cpu_nodecimals")).code("$obs_cpu_nodigits").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_CPU", 0, "-")).excludeFromEvents().excludeFromIfStatements().build());

		group.add(new DynamicVar.Builder().id("obs_cpu").name(Messages.getString("DynamicText.obs_cpu")).code("$obs_cpu").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_CPU", 2, "-")).excludeFromEvents().excludeFromIfStatements().build());

		group.add(new DynamicVar.Builder().id("obs_fps").name(Messages.getString("DynamicText.obs_fps")).code("$obs_fps").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_FPS", 2, "-")).excludeFromEvents().excludeFromIfStatements().build());

		// The gb variant reads the same state as the mb variant but passes an extra 0.001 argument
		// to the formatter.
		group.add(new DynamicVar.Builder().id("obs_free_disc_space_gb").name(Messages.getString("DynamicText.obs_free_disc_space_gb")).code("$obs_free_disc_space_gb").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_FREE_DISC", 0, 0.001, "-")).excludeFromEvents().excludeFromIfStatements().build());

		group.add(new DynamicVar.Builder().id("obs_free_disc_space_mb").name(Messages.getString("DynamicText.obs_free_disc_space_mb")).code("$obs_free_disc_space").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_FREE_DISC", 0, "-")).excludeFromEvents().excludeFromIfStatements().build());

		group.add(new DynamicVar.Builder().id("obs_mem_usage").name(Messages.getString("DynamicText.obs_mem_usage")).code("$obs_memory_usage").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_MEMORY_USAGE", 0, "-")).excludeFromEvents().excludeFromIfStatements().build());

		// Formats the stored stream time as zero-padded HH:MM:SS. A missing state makes
		// parseDouble throw, and the catch prints "-" instead.
		group.add(new DynamicVar.Builder().id("obs_stream_time_full").name(Messages.getString("DynamicText.obs_stream_time_full")).code("$obs_stream_time_full").setFormatter((dynamicVar, text) -> {
			try {
				double streamTime = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_TOTAL_STREAM_TIME"));
				// Worked example: 3725 seconds gives hours 1, minutes (3725-3600)/60 = 2, seconds
				// 3725-3600-120 = 5, printed as "01:02:05".
				int hours = (int) (streamTime / 3600);
				int minutes = (int) ((streamTime - hours * 3600) / 60);
				int seconds = (int) (streamTime - (hours * 3600) - (minutes * 60));
				return text.replace(dynamicVar.getCode(), String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
			} catch (Exception e) {
				return text.replace(dynamicVar.getCode(), "-");
			}
		}).excludeFromEvents().excludeFromIfStatements().build());

		// Short form: leading zero units are dropped. 3725 shows as "1:02:05", 125 as "2:05" and
		// 45 as "45".
		group.add(new DynamicVar.Builder().id("obs_stream_time").name(Messages.getString("DynamicText.obs_stream_time")).code("$obs_stream_time").setFormatter((dynamicVar, text) -> {
			try {
				double streamTime = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_TOTAL_STREAM_TIME"));
				int hours = (int) (streamTime / 3600);
				int minutes = (int) ((streamTime - hours * 3600) / 60);
				int seconds = (int) (streamTime - (hours * 3600) - (minutes * 60));
				if (hours > 0) {
					return text.replace(dynamicVar.getCode(), hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
				} else if (minutes > 0) {
					return text.replace(dynamicVar.getCode(), minutes + ":" + String.format("%02d", seconds));
				} else {
					return text.replace(dynamicVar.getCode(), "" + seconds);
				}
			} catch (Exception e) {
				return text.replace(dynamicVar.getCode(), "-");
			}
		}).excludeFromEvents().excludeFromIfStatements().build());

		group.add(new DynamicVar.Builder().id("obs_kb_per_sec").name(Messages.getString("DynamicText.obs_kb_per_sec")).code("$obs_kb_per_sec").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_KILOBITS_PER_SEC", 0, "-")).excludeFromEvents().excludeFromIfStatements().build());

		group.add(new DynamicVar.Builder().id("obs_strain").name(Messages.getString("DynamicText.obs_strain")).code("$obs_strain").setFormatter(new SimpleDynamicVarNumberStateFormatter("STATE_OBS_STRAIN", 0, "-")).excludeFromEvents().excludeFromIfStatements().build());

		// Same HH:MM:SS computation as the full stream time, applied to the stored recording time.
		group.add(new DynamicVar.Builder().id("obs_record_time_full").name(Messages.getString("DynamicText.obs_recording_time_full")).code("$obs_record_time_full").setFormatter((dynamicVar, text) -> {
			try {
				double streamTime = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_TOTAL_RECORDING_TIME"));
				int hours = (int) (streamTime / 3600);
				int minutes = (int) ((streamTime - hours * 3600) / 60);
				int seconds = (int) (streamTime - (hours * 3600) - (minutes * 60));
				return text.replace(dynamicVar.getCode(), String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
			} catch (Exception e) {
				return text.replace(dynamicVar.getCode(), "-");
			}
		}).excludeFromEvents().excludeFromIfStatements().build());

		// Short recording time, trimmed the same way as the short stream time.
		group.add(new DynamicVar.Builder().id("obs_recording_time").name(Messages.getString("DynamicText.obs_record_time")).code("$obs_recording_time").setFormatter((dynamicVar, text) -> {
			try {
				double streamTime = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_TOTAL_RECORDING_TIME"));
				int hours = (int) (streamTime / 3600);
				int minutes = (int) ((streamTime - hours * 3600) / 60);
				int seconds = (int) (streamTime - (hours * 3600) - (minutes * 60));
				if (hours > 0) {
					return text.replace(dynamicVar.getCode(), hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
				} else if (minutes > 0) {
					return text.replace(dynamicVar.getCode(), minutes + ":" + String.format("%02d", seconds));
				} else {
					return text.replace(dynamicVar.getCode(), "" + seconds);
				}
			} catch (Exception e) {
				return text.replace(dynamicVar.getCode(), "-");
			}
		}).excludeFromEvents().excludeFromIfStatements().build());

		// Scene name variables are read straight from the StateStore entries that onSceneChange
		// and onPreviewSceneChange write.
		group.add(new DynamicVar.Builder().id("STATE_ID_ON_OBS_SCENE_CHANGED").name(Messages.getString("DynamicText.obs_current_scene")).code("$obs_current_scene").setFormatter(new SimpleDynamicVarStringStateFormatter("$obs_current_scene", "STATE_ID_ON_OBS_SCENE_CHANGED")).build());

		group.add(new DynamicVar.Builder().id("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED").name(Messages.getString("DynamicText.obs_previous_scene")).code("$obs_previous_scene").setFormatter(new SimpleDynamicVarStringStateFormatter("$obs_previous_scene", "STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")).build());

		group.add(new DynamicVar.Builder().id("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED").name(Messages.getString("DynamicText.obs_preview_scene")).code("$obs_preview_scene").setFormatter(new SimpleDynamicVarStringStateFormatter("$obs_preview_scene", "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED")).build());

		// Choice variables for if-statements. Their choice lists must match the exact strings the
		// listener stores: lowercase for recording and streaming, "On"/"Off" and the
		// STATUS_REPLAY_* constants elsewhere.
		group.add(new DynamicVar.Builder().type(2).id("STATE_ID_ON_OBS_RECORDING_STATE").name(Messages.getString("ObsStates.if_statement_option_recording_state")).choiceClass(String.class).choices(Arrays.asList(new String[] { "starting", "started", "stopping", "stopped", "paused", "resumed" })).excludeFromDynamicText().excludeFromEvents().build());

		group.add(new DynamicVar.Builder().type(2).id("STATE_ID_ON_OBS_STREAMING_STATE").name(Messages.getString("ObsStates.if_statement_option_streaming_state")).choiceClass(String.class).choices(Arrays.asList(new String[] { "starting", "started", "stopping", "stopped" })).excludeFromDynamicText().excludeFromEvents().build());

		group.add(new DynamicVar.Builder().type(2).id(States.STATE_OBS_STUDIO_MODE.id).name(Messages.getString("ObsStates.studio_mode")).choiceClass(String.class).choices(Arrays.asList(new String[] { "On", "Off" })).excludeFromDynamicText().excludeFromEvents().build());

		group.add(new DynamicVar.Builder().type(2).id(States.STATE_OBS_VIRTUAL_CAM_STATE.id).name(States.STATE_OBS_VIRTUAL_CAM_STATE.prettyName).choiceClass(String.class).choices(Arrays.asList(new String[] { "On", "Off" })).excludeFromDynamicText().excludeFromEvents().build());

		group.add(new DynamicVar.Builder().type(2).id(States.STATE_OBS_CONNECTION_STATE.id).name(States.STATE_OBS_CONNECTION_STATE.prettyName).choiceClass(String.class).choices(Arrays.asList(new String[] { "On", "Off" })).excludeFromDynamicText().excludeFromEvents().build());

		group.add(new DynamicVar.Builder().type(2).id(States.STATE_OBS_REPLAY_BUFFER_STATES.id).name(Messages.getString("ObsStates.replay_buffer_state")).choiceClass(String.class).choices(Arrays.asList(new String[] { STATUS_REPLAY_STARTING, STATUS_REPLAY_STARTED, STATUS_REPLAY_STOPPING, STATUS_REPLAY_STOPPED })).excludeFromDynamicText().excludeFromEvents().build());

		// v5 only: one choice variable per cached scene item, whose id matches the
		// "obsSiVisibility(tp)<scene>(tp)<item>" key the listener writes with "Showing"/"Hidden".
		if (get().isUsingV5()) {
			DynamicGroup groupVisibilities = new DynamicGroup(Messages.getString("Obs.States.category_scene_item_visibility"));
			for (ObsScene scene : get().getScenes()) {
				ObsSceneV5 sceneV5 = (ObsSceneV5) scene;
				for (ObsSceneItem item : sceneV5.getSceneItems()) {
					groupVisibilities.add(new DynamicVar.Builder().type(2).id("obsSiVisibility(tp)" + sceneV5.getName() + "(tp)" + item.getName()).name(Messages.getString("Obs.States.menuitem_prefix_sceneitem_visibility") + ": " + sceneV5.getName() + " -> " + item.getName()).choiceClass(String.class).choices(Arrays.asList(new String[] { "Showing", "Hidden" })).excludeFromDynamicText().excludeFromEvents().build());
				}
			}
			group.add(groupVisibilities);
		}

		// Every collected variable is added as a global var under the "obs" key, with true as the
		// third argument.
		for (DynamicVar var : group.getDynamicVars()) {
			DynamicVarManager.get().addGlobalVarForKey("obs", var, true);
		}
	}

	/**
	 * Registers the local-state variables that the custom request, profile change, vendor event,
	 * stats and transition events expose. Each subgroup is registered separately under the "obs"
	 * key.
	 */
	public static void loadLocalDynamicVars() {
		DynamicGroup group = new DynamicGroup(Messages.getString("Settings.option.obs"));

		// Offered as the choice values for the custom request success flag.
		List<Object> trueFalseOptions = Arrays.asList(new String[] { "1", "0" });
		DynamicGroup subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_on_obs_custom_request"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, ObsStates.LOCAL_STATE_CUSTOM_REQUEST_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, ObsStates.LOCAL_STATE_CUSTOM_REQUEST_TYPE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, ObsStates.LOCAL_STATE_CUSTOM_REQUEST_SUCCESS, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, ObsStates.LOCAL_STATE_CUSTOM_REQUEST_RAWDATA);
		DynamicVarManager.get().addLocalGroupForKey("obs", subGroup, false);

		DynamicGroup subGroupProfileChanged = new DynamicGroup(Messages.getString("OBS.MenuItem_when_profile_changed"));
		group.add(subGroupProfileChanged);
		LocalStatesManager.addDynamicVarToGroup(subGroupProfileChanged, ObsStates.LOCAL_STATE_PROFILE_CHANGED_NAME);
		DynamicVarManager.get().addLocalGroupForKey("obs", subGroupProfileChanged, false);

		DynamicGroup subGroupVendorEvent = new DynamicGroup(Messages.getString("OBS.MenuItem_when_vendor_event"));
		group.add(subGroupVendorEvent);
		LocalStatesManager.addDynamicVarToGroup(subGroupVendorEvent, ObsStates.LOCAL_STATE_VENDOR_EVENT_DATA);
		DynamicVarManager.get().addLocalGroupForKey("obs", subGroupVendorEvent, false);

		DynamicGroup subGroup4 = new DynamicGroup(Messages.getString("OBS.MenuItem_when_obs_stats"));
		group.add(subGroup4);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_CPU);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_MEM);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_FPS);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_FREEDISC);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_AVERAGE_RENDER_TIME);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_TOTAL_RENDER_FRAMES);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_SKIPPED_RENDER_FRAMES);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_TOTAL_OUTPUT_FRAMES);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_SKIPPED_OUTPUT_FRAMES);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_WEBSOCKET_INCOMING_MESSAGE_COUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup4, ObsStates.LOCAL_STATE_OBS_STATS_WEBSOCKET_OUTGOING_MESSAGE_COUNT);
		DynamicVarManager.get().addLocalGroupForKey("obs", subGroup4, false);

		DynamicGroup subGroupTransitionEvent = new DynamicGroup(Messages.getString("OBS.MenuItem_when_scene_transition_starts_stops"));
		group.add(subGroupTransitionEvent);
		LocalStatesManager.addDynamicVarToGroup(subGroupTransitionEvent, ObsStates.LOCAL_STATE_OBS_TRANSITION_EVENT_NAME);
		DynamicVarManager.get().addLocalGroupForKey("obs", subGroupTransitionEvent, false);

	}

	/**
	 * Removes the notifications about failed OBS authentication.
	 */
	public static void removeAuthenticationFailedNotifications() {
		// Passes the prefix that notifyAuthenticationIsRequired places before the weekday number.
		NotificationManager.get().removeNotificationWithIdPart("OBS_AUTH_FAILED_");
	}

	public static void notifyAuthenticationIsRequired() {
		Date today = new Date();
		Notification notification = new Notification();
		// Date.getDay() returns the weekday (0–6), so notifications raised on the same weekday
		// share one id.
		notification.setId("OBS_AUTH_FAILED_" + today.getDay());
		notification.setTitle(Messages.getString("Obs.authentication_failed_title"));
		notification.setMessage(Messages.getString("Obs.authentication_failed_body"));
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(2);
		notification.setRead(false);
		notification.setPinnedToTop(false);
		notification.setOriginId("TP");
		notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("Twitch.notification_option_go_to_settings")).type(20).build());
		NotificationManager.get().addNotification(notification);
	}

	public static void notifyObsFullRestartTouchPortal() {
		Date today = new Date();
		Notification notification = new Notification();
		// Uses its own id prefix, so removeAuthenticationFailedNotifications does not affect it.
		// Like the other notifications it carries the weekday.
		notification.setId("OBS_AUTH_CRASH_" + today.getDay());
		notification.setTitle(Messages.getString("Obs.authentication_crash_title"));
		notification.setMessage(Messages.getString("Obs.authentication_crash_body"));
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(2);
		notification.setRead(false);
		notification.setPinnedToTop(false);
		notification.setOriginId("TP");
		NotificationManager.get().addNotification(notification);
	}

	/**
	 * Hashes the UTF-8 bytes of the input with SHA-256 and Base64-encodes the 32-byte digest,
	 * which always gives a 44-character string.
	 */
	public static String hashEncode(String val) {
		byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
		byte[] hashVal = Hashing.sha256().hashBytes(bytes).asBytes();
		return Base64.getEncoder().encodeToString(hashVal);
	}

	/**
	 * Notifies that the connected plugin version is not supported and links to
	 * the 4.9.1 release.
	 */
	public static void notifyUsingUnsupportedPluginVersion() {
		// Its action marks the notification as read and opens the release link.
		Date today = new Date();
		Notification notification = new Notification();
		notification.setId("OBS_UNSUPPORTED_PLUGIN_VERSION_" + today.getDay());
		notification.setTitle(Messages.getString("Obs.unsupported_plugin_version_title"));
		notification.setMessage(Messages.getString("Obs.unsupported_plugin_version_body"));
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(2);
		notification.setRead(false);
		notification.setPinnedToTop(false);
		notification.setOriginId("TP");
		notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("Obs.unsupported_plugin_version_get_correct_version_link_title")).type(0).markAsRead(true).url(releaseV491Link).build());
		NotificationManager.get().addNotification(notification);
	}

	/**
	 * Reads the stored preference on every call rather than the cached isUsed flag.
	 */
	public boolean isUsed() {
		return Pref.get().isObsUsed();
	}

	/**
	 * Writes the preference only on the first false-to-true change; later calls do nothing.
	 */
	public void saveIsUsed() {
		if (isUsed.get() == false) {
			isUsed.set(true);
			Pref.get().setObsUsed(true);
		}
	}

	/**
	 * Empties the cached lists and the remembered transition, then re-enables error messaging
	 * before asking the existing thread to reconnect, so the fresh lists arrive through the normal
	 * callbacks.
	 */
	public void cleanAndReconnect() {
		profilesStrings.clear();
		profiles.clear();
		sceneCollections.clear();
		sceneCollectionsStrings.clear();
		sceneStrings.clear();
		sceneStringsDynamic.clear();

		scenes.clear();
		sources.clear();
		sourcesStrings.clear();
		audioSources.clear();
		transitions.clear();
		sceneItemsOnly.clear();
		currentTransitionName = "";

		if (communicationThread != null) {
			communicationThread.turnOnErrorMessaging();
			communicationThread.reconnect();
		}
	}

	/**
	 * Reports false while no communication thread exists.
	 */
	public boolean isUsingV5() {
		if (communicationThread != null) {
			return communicationThread.isV5();
		}
		return false;
	}

	public void updateSceneItemVisibility(boolean optBoolean) {
	}

	/**
	 * A blank version needs no update. Otherwise the first two dot-separated parts are compared:
	 * "3.0.0" and "4.7.0" return true, "4.9.1" returns false, and a non-numeric part such as "4.x"
	 * returns false.
	 */
	public static boolean needsPalakisPluginUpdate(String palakisVersion) {
		if (palakisVersion.isBlank()) {
			return false;
		}
		String[] vals = palakisVersion.split("\\.");
		try {
			int major = Integer.parseInt(vals[0]);
			int minor = Integer.parseInt(vals[1]);
			// we reach older then 4.x.x
			if (major <= 3) {
				return true;
			}
			// we reach older then 4.9.x
			if (minor <= 8) {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
	}

	public static void notifyUsingOldPluginVersion() {
		Date today = new Date();
		Notification notification = new Notification();
		notification.setId("OBS_OLD_PLUGIN_VERSION_" + today.getDay());
		notification.setTitle("Old Palakis Plugin");
		notification.setMessage(
				"You are currently using an old version of the Palakis plugin to control OBS. Stagelink requires version 4.9.1 of the plugin to run properly.");
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		// Raised at importance 1, where the other notifications use 2, with the same release-link
		// action as the unsupported-version notice.
		notification.setImportanceLevel(1);
		notification.setRead(false);
		notification.setPinnedToTop(false);
		notification.setOriginId("TP");
		notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("Obs.unsupported_plugin_version_get_correct_version_link_title"))
				.type(0).markAsRead(true).url(releaseV491Link).build());
		NotificationManager.get().addNotification(notification);
	}

	/**
	 * Equivalent to isUsed(), so it follows the stored preference.
	 */
	public boolean isSetupByUser() {
		if (isUsed()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a v5 request whatever protocol is active; the media action string is passed through
	 * unchanged.
	 */
	public void addMediaAction(String command, String inputName) {
		JSONObject data = new JSONObject();
		data.put("inputName", inputName);
		data.put("mediaAction", command);
		ObsV5Message msg = new ObsV5Message("TriggerMediaInputAction", data);
		addMessageToQueue(msg);
	}

	/**
	 * Sends the new text together with read_from_file set to false in the input settings.
	 */
	public void setSourceText(String name, String newText) {
		JSONObject data = new JSONObject();
		data.put("inputName", name);
		JSONObject subdata = new JSONObject();
		subdata.put("text", newText);
		subdata.put("read_from_file", false);
		data.put("inputSettings", subdata);
		ObsV5Message msg = new ObsV5Message("SetInputSettings", data);
		addMessageToQueue(msg);
	}

	/**
	 * Only the url key of the input settings is sent.
	 */
	public void setSourceUrl(String name, String url) {
		JSONObject data = new JSONObject();
		data.put("inputName", name);
		JSONObject subdata = new JSONObject();
		subdata.put("url", url);
		data.put("inputSettings", subdata);
		ObsV5Message msg = new ObsV5Message("SetInputSettings", data);
		addMessageToQueue(msg);
	}

	public boolean isConnected() {
		return isConnected.get();
	}

	/**
	 * Collects names from every scene whose name matches without regard to case: item names from
	 * v5 scenes, source names from v4 scenes. An unknown scene gives an empty list.
	 */
	public ArrayList<String> getSourceStringsFromScene(String sceneName) {
		ArrayList<String> result = new ArrayList<>();
		for (ObsScene obsScene : get().getScenes()) {
			if (obsScene.getName().equalsIgnoreCase(sceneName)) {
				if (get().isUsingV5()) {
					if (obsScene instanceof ObsSceneV5) {
						for (ObsSceneItem item : ((ObsSceneV5) obsScene).getSceneItems()) {
							result.add(item.getName());
						}
					}
				} else {
					for (String source : obsScene.getSources()) {
						result.add(source);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only queues the v5 request; the reply is handled by the communication thread, not here.
	 */
	public void requestSettingsForSource(String sourceName) {
		JSONObject data = new JSONObject();
		data.put("inputName", sourceName);
		ObsV5Message msg = new ObsV5Message("GetInputSettings", data);
		addMessageToQueue(msg);
	}

	/**
	 * Sends only the file key of the input settings.
	 */
	public void setSourceImage(String name, String filepath) {
		JSONObject data = new JSONObject();
		data.put("inputName", name);
		JSONObject subdata = new JSONObject();
		subdata.put("file", filepath);
		data.put("inputSettings", subdata);
		ObsV5Message msg = new ObsV5Message("SetInputSettings", data);
		addMessageToQueue(msg);
	}

	/**
	 * Sends only the local_file key of the input settings.
	 */
	public void setSourceVideoFile(String name, String filepath) {
		JSONObject data = new JSONObject();
		data.put("inputName", name);
		JSONObject subdata = new JSONObject();
		subdata.put("local_file", filepath);
		data.put("inputSettings", subdata);
		ObsV5Message msg = new ObsV5Message("SetInputSettings", data);
		addMessageToQueue(msg);
	}

	/**
	 * Maps the filter keys "audio", "video", "image" and "browser" to fixed type ids. Any other
	 * key matches nothing and yields an empty list.
	 */
	public ArrayList<String> getFilteredSourcesStrings(String filter) {
		ArrayList<String> result = new ArrayList<>();
		for (ObsSource src : sources) {
			switch (filter) {
				case "audio":
					if (src.getTypeId().equals("wasapi_input_capture") || src.getTypeId().equals("wasapi_output_capture") || src.getTypeId().equals("wasapi_process_output_capture")) {
						result.add(src.getName());
					}
					break;
				case "video":
					if (src.getTypeId().equals("ffmpeg_source")) {
						result.add(src.getName());
					}
					break;
				case "image":
					if (src.getTypeId().equals("image_source")) {
						result.add(src.getName());
					}
					break;
				case "browser":
					if (src.getTypeId().equals("browser_source")) {
						result.add(src.getName());
					}
					break;
				default:
					break;
			}
		}

		return result;
	}

	/**
	 * Asks for the input kinds with the unversioned flag set.
	 */
	public void requestAllSourceKinds() {
		JSONObject data = new JSONObject();
		data.put("unversioned", true);
		ObsV5Message msg = new ObsV5Message("GetInputKindList", data);
		addMessageToQueue(msg);
	}

	/**
	 * Presses the input's "refreshnocache" properties button.
	 */
	public void refreshBrowserSource(String name) {
		JSONObject data = new JSONObject();
		data.put("inputName", name);
		data.put("propertyName", "refreshnocache");
		ObsV5Message msg = new ObsV5Message("PressInputPropertiesButton", data);
		addMessageToQueue(msg);
	}

}
