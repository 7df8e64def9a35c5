/*
 * The Lightroom integration against the Lightroom plug-in stand-in (the two fixed local ports the
 * client writes to and reads from): the client is started as the program starts it
 * (Lightroom.get() with the lrEnabled setting on). The Lightroom actions are offered on Windows
 * and macOS only, so on this machine they are built as the editor builds them and run on a flow
 * thread as a button press runs them. The outcome is read from the lines the stand-in logs and
 * from the states, values and events the client publishes.
 */
package app.integrations.lightroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.core.api.Flows;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.integrations.lightroom.actions.LightroomAdjustImageDeveloperAction;
import app.integrations.lightroom.actions.LightroomChangeModuleAction;
import app.integrations.lightroom.actions.LightroomPhotoAddRemoveKeywordAction;
import app.integrations.lightroom.events.LightroomImageChangedEvent;
import app.integrations.lightroom.events.LightroomModuleChangeEvent;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LightroomTest {

	private static StandIn lightroom;
	@TempDir
	File dir;

	@BeforeAll
	static void startPluginAndClient() throws Exception {
		StandIn.holdFixedPorts();
		FxTestSupport.startFx();
		lightroom = StandIn.start("stubs/lightroom/LightroomPlugin.java").awaitPort(Lightroom.PORT_TO_LR);
		Pref.get().setLightroomEnabled(true);
		// at start the program creates the client; a client made earlier follows the setting
		Lightroom.get().onSettingIsEnabledChanged(true);
		// the last develop value comes after the photo's event, so no event of a test hears the first photo
		FxTestSupport.waitFor("the client to connect and read the photo and its develop values", 30000,
				() -> "/photos/2024/harbour.dng".equals(Flows.valueOf(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_PATH.id))
						&& StateAwarenessManager.getInstance().getConnectorState(Lightroom.CONNECTOR_PREFIX_DEVELOP_STANDARD + "ColorNoiseReductionSmoothness_") == 50);
	}

	@AfterAll
	static void stop() throws Exception {
		Pref.get().setLightroomEnabled(false);
		Lightroom.get().onSettingIsEnabledChanged(false);
		if (lightroom != null) {
			lightroom.close();
		}
	}

	@Test
	void developValuesAreSentClampedAndComeBackAsConnectorValues() throws Exception {
		Flows.runUnsaved(develop(2, "1.5"), develop(6, "150"), develop(2, "not a number"), develop(10, "-20"));

		lightroom.awaitLine("the exposure", 10000, l -> l.contains("<- IAExposure|1.5"));
		lightroom.awaitLine("the contrast, clamped to 100", 10000, l -> l.contains("<- IAContrast|100.0"));
		lightroom.awaitLine("the clarity", 10000, l -> l.contains("<- IAClarity|-20.0"));
		FxTestSupport.waitFor("the values Lightroom reports back", 10000,
				() -> StateAwarenessManager.getInstance().getConnectorState(Lightroom.CONNECTOR_PREFIX_DEVELOP_STANDARD + "Exposure_") == 1.5
						&& StateAwarenessManager.getInstance().getConnectorState(Lightroom.CONNECTOR_PREFIX_DEVELOP_STANDARD + "Contrast_") == 100
						&& StateAwarenessManager.getInstance().getConnectorState(Lightroom.CONNECTOR_PREFIX_DEVELOP_STANDARD + "Clarity_") == -20);
		assertEquals(3, lightroom.lines().stream().filter(l -> l.contains("<- IA")).count(), "a value that is no number sends nothing");
	}

	@Test
	void moduleAndPhotoChangesComeBackAsStatesAndFireTheirGlobalEvents() throws Exception {
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		LightroomModuleChangeEvent onDevelop = new LightroomModuleChangeEvent();
		onDevelop.updateData("module", 1);
		onDevelop.updateData("comp", 0);
		LightroomModuleChangeEvent notDevelop = new LightroomModuleChangeEvent();
		notDevelop.updateData("module", 1);
		notDevelop.updateData("comp", 1);
		List<GlobalEventModel> globals = List.of(Flows.globalEvent(onDevelop, marks, "develop;"), Flows.globalEvent(notDevelop, marks, "other;"),
				Flows.globalEvent(new LightroomImageChangedEvent(), marks, "photo;"));
		try {
			LightroomChangeModuleAction module = new LightroomChangeModuleAction();
			module.updateData("kV", 1);
			Flows.runUnsaved(module);
			FxTestSupport.waitFor("the develop module and its event", 10000, () -> "develop".equals(Flows.valueOf(LightroomStates.LIGHTROOM_CURRENT_MODULE.id))
					&& Flows.read(marks).equals("develop;"));

			// the photo event ends the flow: the module event that waits for another module did not fire
			lightroom.command("photo 2");
			FxTestSupport.waitFor("the other photo and its event", 10000, () -> "/photos/2024/portrait.jpg".equals(Flows.valueOf(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_PATH.id))
					&& Flows.read(marks).contains("photo;"));
			assertEquals(List.of("develop", "photo"), Flows.tokens(marks));
		} finally {
			globals.forEach(GlobalEventManager.get()::deleteEvent);
		}
		assertTrue(lightroom.lines().stream().anyMatch(l -> l.contains("-> MOD|develop")));
	}

	@Test
	void aNewKeywordActionSendsNoKeywordOfItsOwn() throws Exception {
		LightroomPhotoAddRemoveKeywordAction remove = new LightroomPhotoAddRemoveKeywordAction();
		remove.updateData("option", 1);
		remove.updateData("keyword", "sunset");
		Flows.runUnsaved(new LightroomPhotoAddRemoveKeywordAction(), remove);

		lightroom.awaitLine("the typed keyword", 10000, l -> l.contains("<- PRK|sunset"));
		assertTrue(lightroom.lines().stream().noneMatch(l -> l.contains("<- PAK|")), "an untouched keyword action adds nothing");
	}

	private static LightroomAdjustImageDeveloperAction develop(int type, String value) {
		LightroomAdjustImageDeveloperAction a = new LightroomAdjustImageDeveloperAction();
		a.updateData("kT", type);
		a.updateData("kV", value);
		return a;
	}
}
