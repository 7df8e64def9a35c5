/*
 * The OBS integration against the OBS stand-in (websocket protocol 5, password protected): the
 * client is started as the program starts it (Obs.get()) and pointed at the stand-in by the OBS
 * settings; button actions are saved on a page, loaded back and pressed; the outcome is read from
 * the stand-in (through a second websocket session of its own) and from the states and events the
 * client publishes.
 */
package app.integrations.obs.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.categories.logic.events.OnStateChangeEvent;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.objects.LocalStates;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.BusRecorder;
import app.integrations.obs.msg.ObsOnCustomRequestEventMsg;
import app.integrations.obs.v2.actions.ObsRawRequestAction;
import app.integrations.obs.v2.actions.ObsRecordingAction;
import app.integrations.obs.v2.actions.ObsSceneSelectionAction;
import app.integrations.obs.v2.actions.ObsSetProfileAction;
import app.integrations.obs.v2.actions.ObsSetSceneCollectionAction;
import app.integrations.obs.v2.actions.ObsSetSceneFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetTransitionAction;
import app.integrations.obs.v2.actions.ObsSourceVisibilityAction;
import app.integrations.obs.v2.actions.ObsStartStreamingAction;
import app.integrations.obs.v2.actions.ObsStudioModeAction;
import app.integrations.obs.v2.actions.ObsToggleMuteVolumeAction;
import app.integrations.obs.v2.events.OnObsProfileChangedEvent;
import app.integrations.obs.v2.events.OnObsRawRequestResultEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnObsStudioModeChangedEvent;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.utils.StateStore;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

public class ObsTest {

	private static final String PASSWORD = "s3cret";
	private static StandIn obs;
	private static Probe probe;
	private static int port;
	@RegisterExtension
	final BusRecorder bus = new BusRecorder();

	@TempDir
	File dir;

	@BeforeAll
	static void startStandInAndClient() throws Exception {
		FxTestSupport.startFx();
		port = StandIn.freePort();
		obs = StandIn.start("stubs/obs/ObsStandIn.java", "--port", "" + port, "--password", PASSWORD).awaitPort(port);
		Pref.get().setObsIp("localhost");
		Pref.get().setObsPort(port);
		Pref.get().setObsPassword(PASSWORD);
		reconnect();
		probe = new Probe(port);
		awaitReady();
	}

	@AfterAll
	static void stop() throws Exception {
		if (probe != null) {
			probe.close();
		}
		if (obs != null) {
			obs.close();
		}
	}

	@BeforeEach
	void connected() throws Exception {
		awaitReady();
		// what the set-up posted is no part of the test
		bus.clear();
	}

	@Test
	void sceneRecordingStreamAndStudioModeButtonsDriveObsAndComeBackAsStates() throws Exception {
		String from = probe.request("GetSceneList", null).getString("currentProgramSceneName");
		String to = from.equals("Gameplay") ? "Be Right Back" : "Gameplay";
		ObsSceneSelectionAction scene = new ObsSceneSelectionAction();
		scene.setSceneName(to);
		Flows.saveLoadAndRun(null, scene, recording(1), streaming(1), studioMode(1));

		waitFor("the scene, recording, stream and studio mode in OBS", () -> to.equals(probe.request("GetSceneList", null).getString("currentProgramSceneName"))
				&& probe.request("GetRecordStatus", null).getBoolean("outputActive")
				&& probe.request("GetStreamStatus", null).getBoolean("outputActive")
				&& probe.request("GetStudioModeEnabled", null).getBoolean("studioModeEnabled"));
		waitFor("the states and events the client publishes", () -> "started".equals(StateStore.getInstance().getStringState("STATE_ID_ON_OBS_RECORDING_STATE"))
				&& "started".equals(StateStore.getInstance().getStringState("STATE_ID_ON_OBS_STREAMING_STATE"))
				&& "On".equals(Flows.valueOf(States.STATE_OBS_STUDIO_MODE.id)) && bus.fires(studioModeEvent(1))
				// studio mode starts with the program scene in preview, reported after the mode itself
				&& to.equals(StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED")));
		assertEquals(to, StateStore.getInstance().getStringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		assertEquals(from, StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"));
		waitFor("the scene and recording events", () -> bus.fires(stateEvent("STATE_ID_ON_OBS_SCENE_CHANGED", to))
				&& bus.fires(stateEvent("STATE_ID_ON_OBS_RECORDING_STATE", "started")));
		assertFalse(bus.fires(studioModeEvent(2)));

		// the stop keys, as saved pages hold them, and a studio mode toggle undo it all
		bus.clear();
		Flows.saveLoadAndRun(null, Flows.data("OBS_STOP_RECORDING_ACTION"), Flows.data("OBS_STOP_STREAMING_ACTION"), studioMode(3));
		waitFor("recording, stream and studio mode off in OBS", () -> !probe.request("GetRecordStatus", null).getBoolean("outputActive")
				&& !probe.request("GetStreamStatus", null).getBoolean("outputActive")
				&& !probe.request("GetStudioModeEnabled", null).getBoolean("studioModeEnabled"));
		waitFor("the stopped states and the studio mode event", () -> "stopped".equals(StateStore.getInstance().getStringState("STATE_ID_ON_OBS_RECORDING_STATE"))
				&& "stopped".equals(StateStore.getInstance().getStringState("STATE_ID_ON_OBS_STREAMING_STATE"))
				&& "Off".equals(Flows.valueOf(States.STATE_OBS_STUDIO_MODE.id)) && bus.fires(studioModeEvent(2)));

		// "(previous scene)" goes back to the scene before
		ObsSceneSelectionAction back = new ObsSceneSelectionAction();
		back.setSceneName(Obs.SELECTABLE_SCENE_PREVIOUS);
		Flows.saveLoadAndRun(null, back);
		waitFor("the previous scene in OBS", () -> from.equals(probe.request("GetSceneList", null).getString("currentProgramSceneName")));
	}

	@Test
	void sourceVisibilityMuteAndFiltersFollowTheButtons() throws Exception {
		boolean webcamShown = item("Gameplay", "Webcam").getBoolean("sceneItemEnabled");
		ObsSourceVisibilityAction toggle = new ObsSourceVisibilityAction();
		toggle.setSceneName("Gameplay");
		toggle.setSourceName("Webcam");
		ObsSourceVisibilityAction hideInGroup = new ObsSourceVisibilityAction();
		hideInGroup.setSceneName("Gameplay");
		hideInGroup.setSourceName("Alerts");
		hideInGroup.setSourceVisibilityType(2);
		ObsToggleMuteVolumeAction mute = new ObsToggleMuteVolumeAction();
		mute.setSourceName("Mic/Aux");
		mute.setState(1);
		ObsSetSourceFilterVisibility filter = new ObsSetSourceFilterVisibility();
		filter.setSourceName("Webcam");
		filter.setFilterName("Chroma Key");
		filter.setVisibility(true);
		ObsSetSceneFilterVisibility sceneFilter = new ObsSetSceneFilterVisibility();
		sceneFilter.setSceneName("Gameplay");
		sceneFilter.setFilterName("Sharpen");
		sceneFilter.setVisibility(true);
		OnObsSourceVisibilityEvent visibilityEvent = new OnObsSourceVisibilityEvent();
		visibilityEvent.setSourceName("Webcam");
		visibilityEvent.setVisible(!webcamShown);
		OnObsSourceMutedEvent mutedEvent = new OnObsSourceMutedEvent();
		mutedEvent.setSourceName("Mic/Aux");
		mutedEvent.setMuted(true);
		OnObsSourceFilterVisibilityEvent filterEvent = new OnObsSourceFilterVisibilityEvent();
		filterEvent.setSourceName("Webcam");
		filterEvent.setFilterName("Chroma Key");
		filterEvent.setVisible(true);
		OnObsSceneFilterVisibilityEvent sceneFilterEvent = new OnObsSceneFilterVisibilityEvent();
		sceneFilterEvent.setSceneName("Gameplay");
		sceneFilterEvent.setFilterName("Sharpen");
		sceneFilterEvent.setVisible(true);
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		List<GlobalEventModel> globals = List.of(Flows.globalEvent(visibilityEvent, marks, "visibility;"), Flows.globalEvent(mutedEvent, marks, "mute;"),
				Flows.globalEvent(filterEvent, marks, "filter;"), Flows.globalEvent(sceneFilterEvent, marks, "scenefilter;"));
		try {
			Flows.saveLoadAndRun(null, toggle, hideInGroup, mute, filter, sceneFilter);
			waitFor("the four global events", () -> Set.copyOf(Flows.tokens(marks)).equals(Set.of("filter", "mute", "scenefilter", "visibility")));
		} finally {
			globals.forEach(GlobalEventManager.get()::deleteEvent);
		}

		waitFor("the changes in OBS", () -> item("Gameplay", "Webcam").getBoolean("sceneItemEnabled") != webcamShown
				&& !item("Overlay", "Alerts").getBoolean("sceneItemEnabled")
				&& probe.request("GetInputMute", new JSONObject().put("inputName", "Mic/Aux")).getBoolean("inputMuted")
				&& filterEnabled("Webcam", "Chroma Key") && filterEnabled("Gameplay", "Sharpen"));
		String shown = webcamShown ? "invisible" : "visible";
		waitFor("the visibility, mute and filter states", () -> shown.equals(StateStore.getInstance().getStringState("STATE_ID_OBS_PREFIXWebcam"))
				&& "invisible".equals(StateStore.getInstance().getStringState("STATE_ID_OBS_PREFIXAlerts"))
				&& States.VALUE_MUTED.equals(Flows.valueOf(States.STATE_OBS_SOURCE_MUTED.id + "Mic/Aux"))
				&& "Visible".equals(Flows.valueOf(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + "WebcamChroma Key"))
				&& "Visible".equals(Flows.valueOf(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + "GameplaySharpen"))
				&& (webcamShown ? "Hidden" : "Showing").equals(StateStore.getInstance().getStringState("obsSiVisibility(tp)Gameplay(tp)Webcam"))
				&& "Hidden".equals(StateStore.getInstance().getStringState("obsSiVisibility(tp)Overlay(tp)Alerts")));

		// the same events on a button
		waitFor("the same events on a button", () -> bus.fires(visibilityEvent) && bus.fires(mutedEvent) && bus.fires(filterEvent));
		visibilityEvent.setVisible(webcamShown);
		assertFalse(bus.fires(visibilityEvent));

		// the other way round: unmute, filters off, group item shown again
		bus.clear();
		mute.setState(2);
		filter.setVisibility(false);
		sceneFilter.setVisibility(false);
		hideInGroup.setSourceVisibilityType(1);
		Flows.saveLoadAndRun(null, mute, filter, sceneFilter, hideInGroup);
		waitFor("the undone changes in OBS", () -> !probe.request("GetInputMute", new JSONObject().put("inputName", "Mic/Aux")).getBoolean("inputMuted")
				&& !filterEnabled("Webcam", "Chroma Key") && !filterEnabled("Gameplay", "Sharpen")
				&& item("Overlay", "Alerts").getBoolean("sceneItemEnabled"));
		mutedEvent.setMuted(false);
		waitFor("the unmuted state and event", () -> States.VALUE_UNMUTED.equals(Flows.valueOf(States.STATE_OBS_SOURCE_MUTED.id + "Mic/Aux")) && bus.fires(mutedEvent));
		mutedEvent.setMuted(true);
		assertFalse(bus.fires(mutedEvent));
	}

	@Test
	void profileTransitionAndSceneCollectionAreSetByName() throws Exception {
		String profile = probe.request("GetProfileList", null).getString("currentProfileName").equals("Streaming") ? "Untitled" : "Streaming";
		ObsSetProfileAction setProfile = new ObsSetProfileAction();
		setProfile.setProfileName(profile);
		ObsSetTransitionAction setTransition = new ObsSetTransitionAction();
		setTransition.setTransitionName("Cut");
		Flows.saveLoadAndRun(null, setProfile, setTransition);

		waitFor("profile and transition in OBS", () -> profile.equals(probe.request("GetProfileList", null).getString("currentProfileName"))
				&& "Cut".equals(probe.request("GetSceneTransitionList", null).getString("currentSceneTransitionName")));
		BaseAction profileEvent = Flows.data(OnObsProfileChangedEvent.TYPE);
		profileEvent.updateData("kP", profile.toUpperCase());
		profileEvent.updateData("kO", 1);
		waitFor("the profile state and event (its name matched without regard to case)",
				() -> profile.equals(StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PROFILE_CHANGED")) && bus.fires(profileEvent));
		profileEvent.updateData("kO", 2);
		assertFalse(bus.fires(profileEvent));

		// a scene collection switch makes the client load the other collection's scenes
		ObsSetSceneCollectionAction collection = new ObsSetSceneCollectionAction();
		collection.setSceneCollectionName("Podcast");
		Flows.saveLoadAndRun(null, collection);
		waitFor("the Podcast scenes in the client", () -> Obs.get().getScenesStrings().equals(List.of("Host Only", "Two Shot")));
		assertEquals("Podcast", probe.request("GetSceneCollectionList", null).getString("currentSceneCollectionName"));
		collection.setSceneCollectionName("Stream");
		Flows.saveLoadAndRun(null, collection);
		waitFor("the Stream scenes in the client", () -> Obs.get().getScenesStrings().contains("Gameplay"));
	}

	@Test
	void customRequestReportsItsResultAndItsFailure() throws Exception {
		ObsRawRequestAction ok = new ObsRawRequestAction();
		ok.updateData("kOR", "GetInputMute");
		ok.updateData("kOI", "mute");
		ok.updateData("kOD", "{\"inputName\":\"Desktop Audio\"}");
		ObsRawRequestAction bad = new ObsRawRequestAction();
		bad.updateData("kOR", "SetCurrentProgramScene");
		bad.updateData("kOI", "bad");
		bad.updateData("kOD", "{\"sceneName\":\"No Such Scene\"}");
		Flows.saveLoadAndRun(null, ok, bad);

		waitFor("both custom request results", () -> bus.of(ObsOnCustomRequestEventMsg.class).size() >= 2);
		LocalStates okStates = result("tpc_mute").getLocalStates();
		assertEquals("1", okStates.get("$local{ObsCustomRequestState}"), okStates.toString());
		assertTrue(okStates.get("$local{ObsCustomRequestRawResult}").contains("inputMuted"));
		LocalStates badStates = result("tpc_bad").getLocalStates();
		assertEquals("0", badStates.get("$local{ObsCustomRequestState}"), badStates.toString());
		assertEquals("600", badStates.get("$local{ObsCustomRequestFailCode}"));

		OnObsRawRequestResultEvent event = new OnObsRawRequestResultEvent();
		event.updateData("kOI", "mute");
		assertTrue(bus.fires(event));
		event.updateData("kOI", "other");
		assertFalse(bus.fires(event));
	}

	@Test
	void aWrongPasswordRaisesTheAuthFailedNoticeAndTheRightOneClearsIt() throws Exception {
		NotificationManager.get().removeNotificationWithIdPart("OBS_AUTH_FAILED_");
		try {
			Pref.get().setObsPassword("not the password");
			reconnect();
			obs.awaitLine("the stand-in to refuse the password", 15000, l -> l.contains("wrong password"));
			waitFor("the authentication notice", () -> authNotice() != null);
		} finally {
			Pref.get().setObsPassword(PASSWORD);
		}
		reconnect();
		awaitReady();
		waitFor("the notice to go", () -> authNotice() == null);
	}

	@Test
	void aRestartEndsTheConnectionItReplaces() throws Exception {
		obs.clearLines();
		Obs.get().restart();
		obs.awaitLine("the replaced connection to end", 15000, l -> l.contains("disconnected"));
		awaitReady();
	}

	@Test
	void aPasswordWithAnAccentIsHashedAsObsHashesIt() {
		assertEquals(Probe.sha("pässwort" + "salt"), Obs.hashEncode("pässwort" + "salt"));
	}

	// ---- helpers

	private static Notification authNotice() {
		for (Notification n : NotificationManager.get().getNotifications()) {
			if (n.getId().startsWith("OBS_AUTH_FAILED_")) {
				return n;
			}
		}
		return null;
	}

	private ObsOnCustomRequestEventMsg result(String id) {
		for (ObsOnCustomRequestEventMsg m : bus.of(ObsOnCustomRequestEventMsg.class)) {
			if (m.getId().equals(id)) {
				return m;
			}
		}
		throw new AssertionError("no result for " + id + " among " + bus.of(ObsOnCustomRequestEventMsg.class));
	}

	/** Connects the client anew, as the settings page does; its set-up is awaited by awaitReady. */
	private static void reconnect() {
		obs.clearLines();
		Obs.get().cleanAndReconnect();
	}

	/**
	 * Connected, set up, and the scene items (group children too) and the filters the tests use
	 * known to the client. The set-up
	 * requests of this connection end with GetStudioModeEnabled, whose answer clears the client's
	 * initialising flag (commands sent while it is set are dropped); the items of each scene follow.
	 */
	private static void awaitReady() throws Exception {
		obs.awaitLine("the end of the set-up", 60000, l -> l.contains("request GetStudioModeEnabled"));
		Field thread = Obs.class.getDeclaredField("communicationThread");
		Field initialising = ObsCommunicationThread.class.getDeclaredField("isInitializing");
		thread.setAccessible(true);
		initialising.setAccessible(true);
		FxTestSupport.waitFor("the OBS client to end its set-up and load the scenes", 30000, BusRecorder.offThread(() -> Obs.get().isConnected()
				&& !((AtomicBoolean) initialising.get(thread.get(Obs.get()))).get() && "On".equals(Flows.valueOf(States.STATE_OBS_CONNECTION_STATE.id))
				&& Obs.get().getSceneItemByName("Webcam") != null && Obs.get().getSceneItemByName("Alerts") != null
				&& Obs.get().getSourceByNameOrNull("Mic/Aux") != null
				&& Obs.get().getSceneItemByName("Webcam").getFilterByName("Chroma Key").isValid()
				&& Obs.get().getSceneByName("Gameplay").getFilterByName("Sharpen").isValid()));
	}

	private static ObsRecordingAction recording(int type) {
		ObsRecordingAction a = new ObsRecordingAction();
		a.setRecordingType(type);
		return a;
	}

	private static ObsStartStreamingAction streaming(int type) {
		ObsStartStreamingAction a = new ObsStartStreamingAction();
		a.setStreamingType(type);
		return a;
	}

	private static ObsStudioModeAction studioMode(int type) {
		ObsStudioModeAction a = new ObsStudioModeAction();
		a.setStudioModeType(type);
		return a;
	}

	private static BaseAction stateEvent(String id, String value) {
		OnStateChangeEvent e = new OnStateChangeEvent();
		e.setStateId(id);
		e.setStateValue(value);
		return e;
	}

	private static OnObsStudioModeChangedEvent studioModeEvent(int option) {
		OnObsStudioModeChangedEvent e = new OnObsStudioModeChangedEvent();
		e.updateData("kO", option);
		return e;
	}

	private static JSONObject item(String scene, String source) throws Exception {
		String list = scene.equals("Overlay") ? "GetGroupSceneItemList" : "GetSceneItemList";
		JSONArray items = probe.request(list, new JSONObject().put("sceneName", scene)).getJSONArray("sceneItems");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("sourceName").equals(source)) {
				return items.getJSONObject(i);
			}
		}
		throw new AssertionError(source + " is not in " + scene);
	}

	private static boolean filterEnabled(String source, String filter) throws Exception {
		JSONArray filters = probe.request("GetSourceFilterList", new JSONObject().put("sourceName", source)).getJSONArray("filters");
		for (int i = 0; i < filters.length(); i++) {
			if (filters.getJSONObject(i).getString("filterName").equals(filter)) {
				return filters.getJSONObject(i).getBoolean("filterEnabled");
			}
		}
		throw new AssertionError(filter + " is not on " + source);
	}

	private static void waitFor(String what, FxTestSupport.Check check) throws Exception {
		FxTestSupport.waitFor(what, 15000, BusRecorder.offThread(check));
	}

	/**
	 * The test's own session with the stand-in (protocol 5 with authentication), used to read its
	 * state.
	 */
	static final class Probe implements WebSocket.Listener, AutoCloseable {
		private final WebSocket socket;
		private final StringBuilder partial = new StringBuilder();
		private final CompletableFuture<Void> identified = new CompletableFuture<>();
		private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
		private final AtomicInteger ids = new AtomicInteger();

		Probe(int port) throws Exception {
			socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port), this).get(10, TimeUnit.SECONDS);
			identified.get(10, TimeUnit.SECONDS);
		}

		JSONObject request(String type, JSONObject data) throws Exception {
			String id = "probe" + ids.incrementAndGet();
			CompletableFuture<JSONObject> answer = new CompletableFuture<>();
			pending.put(id, answer);
			JSONObject d = new JSONObject().put("requestType", type).put("requestId", id);
			if (data != null) {
				d.put("requestData", data);
			}
			socket.sendText(new JSONObject().put("op", 6).put("d", d).toString(), true);
			JSONObject reply = answer.get(10, TimeUnit.SECONDS);
			if (!reply.getJSONObject("requestStatus").getBoolean("result")) {
				throw new AssertionError(type + " failed: " + reply);
			}
			return reply.optJSONObject("responseData", new JSONObject());
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			partial.append(data);
			if (last) {
				JSONObject msg = new JSONObject(partial.toString());
				partial.setLength(0);
				JSONObject d = msg.getJSONObject("d");
				switch (msg.getInt("op")) {
					case 0 -> {
						JSONObject identify = new JSONObject().put("rpcVersion", 1).put("eventSubscriptions", 0);
						JSONObject auth = d.optJSONObject("authentication");
						if (auth != null) {
							identify.put("authentication", sha(sha(PASSWORD + auth.getString("salt")) + auth.getString("challenge")));
						}
						ws.sendText(new JSONObject().put("op", 1).put("d", identify).toString(), true);
					}
					case 2 -> identified.complete(null);
					case 7 -> {
						CompletableFuture<JSONObject> answer = pending.remove(d.getString("requestId"));
						if (answer != null) {
							answer.complete(d);
						}
					}
					default -> {
					}
				}
			}
			ws.request(1);
			return null;
		}

		private static String sha(String text) {
			try {
				return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void close() {
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
		}
	}
}
