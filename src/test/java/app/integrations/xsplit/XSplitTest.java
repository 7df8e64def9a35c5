/*
 * The XSplit integration against the XSplit extension stand-in: the program is the websocket
 * server (started as the program starts it, on the port of the XSplit setting) and the stand-in
 * dials it. Actions are picked from the scene list the extension sent, saved on a page, loaded back
 * and pressed; the outcome is read from the stand-in's log of what it carried out and from the
 * states and events the server publishes.
 */
package app.integrations.xsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.Flows;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.BusRecorder;
import app.integrations.xsplit.actions.XSplitRecordingAction;
import app.integrations.xsplit.actions.XSplitSceneSelectionAction;
import app.integrations.xsplit.actions.XSplitSourceToggleAction;
import app.integrations.xsplit.actions.XSplitStreamingAction;
import app.integrations.xsplit.actions.XSplitToggleMuteMicAction;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.integrations.xsplit.events.XSplitOnStreamingStateChangeEvent;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.utils.StateStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

public class XSplitTest {

	private static XSplitServerThreadManager server;
	private static StandIn xsplit;
	@RegisterExtension
	final BusRecorder bus = new BusRecorder();

	@TempDir
	File dir;

	@BeforeAll
	static void startServerAndStandIn() throws Exception {
		FxTestSupport.startFx();
		int port = StandIn.freePort();
		Pref.get().setXsplitPort(port);
		server = new XSplitServerThreadManager();
		server.start();
		xsplit = StandIn.start("stubs/xsplit/XSplitStandIn.java", "--port", "" + port);
		FxTestSupport.waitFor("the extension's scene list and current scene", 60000,
				BusRecorder.offThread(() -> XSplitApi.get().getXsplitSceneByName("Webcam Only") != null
						&& "Live".equals(StateStore.getInstance().getStringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED"))
						&& "Not Recording".equals(Flows.valueOf(States.STATE_XSPLIT_RECORDING.id))));
	}

	@AfterAll
	static void stop() throws Exception {
		if (server != null) {
			server.cancel();
		}
		if (xsplit != null) {
			xsplit.close();
		}
	}

	@Test
	void sceneRecordingAndStreamingButtonsReachTheExtensionAndComeBackAsStates() throws Exception {
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		XSplitOnSceneChangeEvent onIntermission = new XSplitOnSceneChangeEvent();
		onIntermission.setSceneName("Intermission");
		XSplitOnStreamingStateChangeEvent onYouTube = new XSplitOnStreamingStateChangeEvent();
		onYouTube.setBroadcaster(XSplitApi.BROADCAST_TYPE_YOUTUBE);
		List<GlobalEventModel> globals = List.of(Flows.globalEvent(onIntermission, marks, "intermission;"), Flows.globalEvent(onYouTube, marks, "youtube;"));
		try {
			XSplitSceneSelectionAction scene = new XSplitSceneSelectionAction();
			scene.setScene(XSplitApi.get().getXsplitSceneByName("Intermission"));
			XSplitRecordingAction record = new XSplitRecordingAction();
			record.setRecordingType(1);
			XSplitStreamingAction stream = new XSplitStreamingAction();
			stream.setStreamingType(1);
			stream.setBroadcaster(XSplitApi.BROADCAST_TYPE_YOUTUBE);
			Flows.saveLoadAndRun(null, scene, record, stream);

			xsplit.awaitLine("the scene change", 10000, l -> l.contains("current scene is now 'Intermission'"));
			xsplit.awaitLine("the recording", 10000, l -> l.contains("'Local Recording' started"));
			xsplit.awaitLine("the YouTube output", 10000, l -> l.contains("'YouTube' started"));
			FxTestSupport.waitFor("the states", 10000, () -> "Intermission".equals(StateStore.getInstance().getStringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED"))
					&& "Recording".equals(Flows.valueOf(States.STATE_XSPLIT_RECORDING.id)) && "Live".equals(Flows.valueOf(States.STATE_XSPLIT_YOUTUBE_STREAMING.id)));
			assertEquals("Not Live", Flows.valueOf(States.STATE_XSPLIT_TWITCH_STREAMING.id));
			FxTestSupport.waitFor("the global scene and streaming events", 10000, () -> Flows.tokens(marks).equals(List.of("intermission", "youtube")));

			assertTrue(bus.fires(onIntermission), "the scene event on a button");
			onIntermission.setDoesNotEqual(true);
			assertFalse(bus.fires(onIntermission));
			OnStateAwarenessChangedEvent recording = new OnStateAwarenessChangedEvent();
			recording.setStateId(States.STATE_XSPLIT_RECORDING.id);
			recording.setStateValue("Recording");
			FxTestSupport.waitFor("the recording event", 10000, () -> bus.fires(recording));

			// and stopped again
			record.setRecordingType(2);
			stream.setStreamingType(2);
			Flows.saveLoadAndRun(null, record, stream);
			FxTestSupport.waitFor("the stopped states", 10000, () -> "Not Recording".equals(Flows.valueOf(States.STATE_XSPLIT_RECORDING.id))
					&& "Not Live".equals(Flows.valueOf(States.STATE_XSPLIT_YOUTUBE_STREAMING.id)));
		} finally {
			globals.forEach(GlobalEventManager.get()::deleteEvent);
		}
	}

	@Test
	void sourceToggleAndMicMuteReachTheExtension() throws Exception {
		XSplitScene scene = XSplitApi.get().getXsplitSceneByName("Webcam Only");
		XSplitSource chat = null;
		for (XSplitSource source : scene.getSources()) {
			if (source.getName().equals("Chat")) {
				chat = source;
			}
		}
		XSplitSourceToggleAction toggle = new XSplitSourceToggleAction();
		toggle.setSceneName(scene.getName());
		toggle.setSourceName(chat.getName());
		toggle.setSourceId(chat.getId());
		xsplit.clearLines();
		Flows.saveLoadAndRun(null, toggle, new XSplitToggleMuteMicAction());

		String shown = xsplit.awaitLine("the source toggle", 10000, l -> l.contains("source 'Chat' is now"));
		assertTrue(shown.endsWith("visible"), shown);
		xsplit.awaitLine("the mic mute", 10000, l -> l.contains("microphone muted"));

		Flows.saveLoadAndRun(null, toggle, new XSplitToggleMuteMicAction());
		xsplit.awaitLine("the source toggled back", 10000, l -> l.contains("source 'Chat' is now hidden"));
		xsplit.awaitLine("the mic unmuted", 10000, l -> l.contains("microphone unmuted"));
	}
}
