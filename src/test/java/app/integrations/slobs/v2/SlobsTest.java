/*
 * The Streamlabs Desktop integration against its stand-in (JSON-RPC over TCP on the fixed local
 * port the client dials): the client is started as the program starts it (StreamlabsOBS.get()),
 * actions are picked from the lists the client loaded, saved on a page, loaded back and pressed;
 * the outcome is read from the stand-in (a second JSON-RPC connection of the test) and from the
 * states and events the client publishes.
 */
package app.integrations.slobs.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.Flows;
import app.core.states.States;
import app.integrations.BusRecorder;
import app.integrations.slobs.v2.actions.SlobsRecordingAction;
import app.integrations.slobs.v2.actions.SlobsSceneSelectionAction;
import app.integrations.slobs.v2.actions.SlobsSetSceneCollectionAction;
import app.integrations.slobs.v2.actions.SlobsSetStreamingAction;
import app.integrations.slobs.v2.actions.SlobsSetStudioModeAction;
import app.integrations.slobs.v2.actions.SlobsSourceToggleAction;
import app.integrations.slobs.v2.actions.SlobsToggleMuteVolumeAction;
import app.integrations.slobs.v2.events.OnSlobsSceneCollectionSelected;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.utils.StateStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

public class SlobsTest {

	private static final int PORT = StreamlabsOBS.PORT;
	private static StandIn slobs;
	@RegisterExtension
	final BusRecorder bus = new BusRecorder();

	@TempDir
	File dir;

	@BeforeAll
	static void startStandInAndClient() throws Exception {
		StandIn.holdFixedPorts();
		FxTestSupport.startFx();
		slobs = StandIn.start("stubs/slobs/SlobsStandIn.java", "--port", "" + PORT).awaitPort(PORT);
		StreamlabsOBS.get();
		FxTestSupport.waitFor("the client to load scenes, audio sources and the output states", 30000,
				BusRecorder.offThread(() -> StreamlabsOBS.get().getSceneByName("Just Chatting") != null && !StreamlabsOBS.get().getAudioSources().isEmpty()
						&& Flows.valueOf(States.STATE_SLOBS_RECORDING.id) != null && Flows.valueOf(States.STATE_SLOBS_STREAMING.id) != null
						&& StreamlabsOBS.get().getSceneCollectionByName("Podcast") != null));
	}

	@AfterAll
	static void stop() throws Exception {
		if (slobs != null) {
			slobs.close();
		}
	}

	@Test
	void sceneRecordingStreamingAndStudioModeButtonsDriveStreamlabs() throws Exception {
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		OnSlobsSceneSelected onChatting = new OnSlobsSceneSelected();
		onChatting.setSceneName("Just Chatting");
		OnSlobsSceneSelected onOther = new OnSlobsSceneSelected();
		onOther.setSceneName("Just Chatting");
		onOther.setDoesNotEqual(true);
		GlobalEventModel e1 = Flows.globalEvent(onChatting, marks, "is;");
		GlobalEventModel e2 = Flows.globalEvent(onOther, marks, "isnot;");
		try {
			SlobsSceneSelectionAction scene = new SlobsSceneSelectionAction();
			scene.setScene(StreamlabsOBS.get().getSceneByName("Just Chatting"));
			SlobsRecordingAction record = new SlobsRecordingAction();
			record.setRecordingType(1);
			SlobsSetStreamingAction stream = new SlobsSetStreamingAction();
			stream.setRecordingType(1);
			SlobsSetStudioModeAction studio = new SlobsSetStudioModeAction();
			studio.setStudioModeType(1);
			Flows.saveLoadAndRun(null, scene, record, stream, studio);

			waitFor("the scene and outputs in Streamlabs", () -> "Just Chatting".equals(rpc("activeScene", "ScenesService").getString("name"))
					&& "recording".equals(model().getString("recordingStatus")) && "live".equals(model().getString("streamingStatus")));
			slobs.awaitLine("studio mode on", 5000, l -> l.contains("studio mode enabled"));
			waitFor("the states", () -> "recording".equals(Flows.valueOf(States.STATE_SLOBS_RECORDING.id)) && "live".equals(Flows.valueOf(States.STATE_SLOBS_STREAMING.id)));
			assertEquals("Just Chatting", StateStore.getInstance().getStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED"));
			waitFor("the scene event", () -> Flows.read(marks).equals("is;"));

			OnStateAwarenessChangedEvent recording = new OnStateAwarenessChangedEvent();
			recording.setStateId(States.STATE_SLOBS_RECORDING.id);
			recording.setStateValue("recording");
			waitFor("the recording event", () -> bus.fires(recording));

			// start again while recording and streaming: nothing toggles them off (the flow ends with
			// the scene request, which Streamlabs answers after what came before it)
			slobs.clearLines();
			Flows.saveLoadAndRun(null, record, stream, scene);
			slobs.awaitLine("the flow's last request", 5000, l -> l.contains("request ScenesService.makeSceneActive"));
			assertEquals("recording", model().getString("recordingStatus"));
			assertEquals("live", model().getString("streamingStatus"));

			// stop keys as pages save them, and another scene
			scene.setScene(StreamlabsOBS.get().getSceneByName("Live"));
			Flows.saveLoadAndRun(null, scene, Flows.data("SLOBS_STOP_RECORDING_ACTION"), Flows.data("SLOBS_STOP_STREAMING_ACTION"),
					Flows.data("SLOBS_DISABLE_STUDIOMODE_ACTION"));
			waitFor("the outputs off", () -> "offline".equals(model().getString("recordingStatus")) && "offline".equals(model().getString("streamingStatus"))
					&& "offline".equals(Flows.valueOf(States.STATE_SLOBS_RECORDING.id)));
			slobs.awaitLine("studio mode off", 5000, l -> l.contains("studio mode disabled"));
			waitFor("the other scene event", () -> Flows.read(marks).equals("is;isnot;"));
		} finally {
			GlobalEventManager.get().deleteEvent(e1);
			GlobalEventManager.get().deleteEvent(e2);
		}
	}

	@Test
	void aSceneCollectionSwitchLoadsItsScenesAndFiresTheCollectionEvent() throws Exception {
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		OnSlobsSceneCollectionSelected onPodcast = new OnSlobsSceneCollectionSelected();
		onPodcast.setSceneCollection(StreamlabsOBS.get().getSceneCollectionByName("Podcast"));
		GlobalEventModel global = Flows.globalEvent(onPodcast, marks, "podcast;");
		SlobsSetSceneCollectionAction collection = new SlobsSetSceneCollectionAction();
		try {
			collection.setSceneCollection(StreamlabsOBS.get().getSceneCollectionByName("Podcast"));
			Flows.saveLoadAndRun(null, collection);
			waitFor("the Podcast scenes in the client", () -> StreamlabsOBS.get().getSceneByName("Two Shot") != null
					&& StreamlabsOBS.get().getSceneByName("Live") == null);
			waitFor("the collection event", () -> Flows.read(marks).equals("podcast;"));
			assertTrue(bus.fires(onPodcast));
		} finally {
			GlobalEventManager.get().deleteEvent(global);
			collection.setSceneCollection(StreamlabsOBS.get().getSceneCollectionByName("Stream"));
			Flows.saveLoadAndRun(null, collection);
			waitFor("the Stream scenes back", () -> StreamlabsOBS.get().getSceneByName("Live") != null && !StreamlabsOBS.get().getAudioSources().isEmpty()
					&& StreamlabsOBS.get().getAudioSources().stream().anyMatch(a -> a.getName().equals("Desktop Audio")));
		}
	}

	@Test
	void sourceToggleAndMuteFollowWhatStreamlabsReports() throws Exception {
		StreamlabsObsScene live = StreamlabsOBS.get().getSceneByName("Live");
		StreamlabsObsNode webcam = live.getNodeByName("Webcam");
		boolean shown = node("Live", "Webcam").getBoolean("visible");
		SlobsSourceToggleAction toggle = new SlobsSourceToggleAction();
		toggle.setScene(live);
		toggle.setSource(webcam);
		StreamlabsObsAudioSource mic = null;
		for (StreamlabsObsAudioSource s : StreamlabsOBS.get().getAudioSources()) {
			if (s.getName().equals("Mic/Aux")) {
				mic = s;
			}
		}
		boolean muted = audio("Mic/Aux").getBoolean("muted");
		SlobsToggleMuteVolumeAction mute = new SlobsToggleMuteVolumeAction();
		mute.setAudioSource(mic);
		Flows.saveLoadAndRun(null, toggle, mute);

		waitFor("the source and mute in Streamlabs", () -> node("Live", "Webcam").getBoolean("visible") != shown
				&& audio("Mic/Aux").getBoolean("muted") != muted);
		String visibilityId = States.STATE_SLOBS_SOURCE_VISIBILITY.id + webcam.getId();
		waitFor("the visibility state", () -> (shown ? "Hidden" : "Shown").equals(Flows.valueOf(visibilityId)));
		OnStateAwarenessChangedEvent visibility = new OnStateAwarenessChangedEvent();
		visibility.setStateId(visibilityId);
		visibility.setStateValue(shown ? "Hidden" : "Shown");
		waitFor("the visibility event", () -> bus.fires(visibility));

		// the second press toggles back, from the visibility and mute the client now holds
		Flows.saveLoadAndRun(null, toggle, mute);
		waitFor("the source and mute back", () -> node("Live", "Webcam").getBoolean("visible") == shown
				&& audio("Mic/Aux").getBoolean("muted") == muted);
		waitFor("the visibility state back", () -> (shown ? "Shown" : "Hidden").equals(Flows.valueOf(visibilityId)));
	}

	@Test
	void aSourceTheSceneListDoesNotKnowIsNotSent() throws Exception {
		StreamlabsObsNode unknown = StreamlabsObsNode.fromJson(new JSONObject().put("id", "no-such-node").put("name", "Gone").put("visible", true));
		SlobsSourceToggleAction toggle = new SlobsSourceToggleAction();
		toggle.setScene(StreamlabsOBS.get().getSceneByName("Live"));
		toggle.setSource(unknown);
		SlobsSceneSelectionAction last = new SlobsSceneSelectionAction();
		last.setScene(StreamlabsOBS.get().getSceneByName(rpc("activeScene", "ScenesService").getString("name")));
		slobs.clearLines();
		Flows.saveLoadAndRun(null, toggle, new SlobsSourceToggleAction(), last);
		slobs.awaitLine("the flow's last request", 5000, l -> l.contains("request ScenesService.makeSceneActive"));
		assertFalse(slobs.lines().stream().anyMatch(l -> l.contains("setVisibility")), slobs.lines().toString());
	}

	// ---- helpers

	private static JSONObject model() throws Exception {
		return rpc("getModel", "StreamingService");
	}

	private static JSONObject node(String scene, String source) throws Exception {
		JSONArray scenes = (JSONArray) rpcRaw("getScenes", "ScenesService");
		for (int i = 0; i < scenes.length(); i++) {
			JSONObject s = scenes.getJSONObject(i);
			if (s.getString("name").equals(scene)) {
				JSONArray nodes = s.getJSONArray("nodes");
				for (int j = 0; j < nodes.length(); j++) {
					if (nodes.getJSONObject(j).getString("name").equals(source)) {
						return nodes.getJSONObject(j);
					}
				}
			}
		}
		throw new AssertionError(source + " not in " + scene);
	}

	private static JSONObject audio(String name) throws Exception {
		JSONArray sources = (JSONArray) rpcRaw("getSources", "AudioService");
		for (int i = 0; i < sources.length(); i++) {
			if (sources.getJSONObject(i).getString("name").equals(name)) {
				return sources.getJSONObject(i);
			}
		}
		throw new AssertionError(name + " is no audio source");
	}

	private static JSONObject rpc(String method, String resource) throws Exception {
		return (JSONObject) rpcRaw(method, resource);
	}

	/** One request on the test's own connection to the stand-in. */
	private static Object rpcRaw(String method, String resource) throws Exception {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			s.setSoTimeout(5000);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			out.write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method)
					.put("params", new JSONObject().put("resource", resource)).toString() + "\n");
			out.flush();
			JSONObject reply = new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
			return reply.get("result");
		}
	}

	private static void waitFor(String what, FxTestSupport.Check check) throws Exception {
		FxTestSupport.waitFor(what, 15000, BusRecorder.offThread(check));
	}
}
