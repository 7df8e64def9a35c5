package app.sdk;

import static org.junit.jupiter.api.Assertions.*;

import static app.section.MainWindowFixture.find;

import app.FxTestSupport;
import app.StandIn;
import app.TestPhone;
import app.core.alert.TpPluginTrustPopup;
import app.core.api.Api;
import app.core.api.Flows;
import app.core.api.actions.ActionApi;
import app.core.api.actions.ActionCategory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The plug-in system with the stand-in plug-in from stubs/plugin, loaded from the plug-ins folder
 * as the program does at start, run as its own process and talking over the plug-in port.
 */
class PluginSystemTest {

	private static final String ID = "standin.plugin";
	private static final String NAME = "Stand-in Plug-in";
	private static final String PAGE = File.separator + "PluginPage.tml";
	private static final String CONNECTOR_ID = "pc_" + ID + "_standin.level";

	@BeforeAll
	static void setUp() throws Exception {
		StandIn.holdFixedPorts();
		FxTestSupport.startFx();
		TestPhone.endProSession();
		installStandIn("standin", s -> s);
		if (!Pref.get().isPluginTrusted(ID)) {
			Pref.get().trustPlugin(ID);
		}
		Pref.get().setPluginStarted(ID);
		Pref.get().setPluginSetting(NAME, "Greeting", "hello");
		Pref.get().setPluginSetting(NAME, "Presses", "0");

		Sdk.get().loadPlugins();
		// paired once the plug-in has set the state it made from the settings it got
		FxTestSupport.waitFor("the stand-in plug-in to pair", 60000, () -> "hello".equals(Flows.valueOf("standin.greeting")));

		// (0,0) sets the plug-in's text and ends with a title change, (1,0) sets its level, (2,0)
		// is a slider on its connector, each built as the action editor builds it and saved and
		// reloaded with the page
		TemplatePage page = Flows.page("", "PluginPage");
		PluginAction setText = (PluginAction) fromEditor("Set the stand-in text", false);
		setText.updateData(PluginActionValue.create("standin.set.text", "text", "from the deck"));
		PluginAction setLevel = (PluginAction) fromEditor("Set the stand-in level", false);
		setLevel.updateData(PluginActionValue.create("standin.level.set.value", "number", "70"));
		put(page.getTouchObject(0, 0), setText);
		page.getTouchObject(0, 0).addAction(Flows.title("pressed"));
		put(page.getTouchObject(1, 0), setLevel);
		TouchObject slider = page.getTouchObject(2, 0);
		slider.clearActions();
		slider.getConnectors().clear();
		slider.setControlType(2);
		slider.addConnector(fromEditor("Stand-in level", true));
		Flows.put(page, 2, 0, slider);
	}

	@AfterAll
	static void tearDown() throws Exception {
		Plugin plugin = Sdk.get().getPluginById(ID);
		if (plugin != null) {
			plugin.stopForced();
		}
		TestPhone.endProSession();
	}

	private static void installStandIn(String folder, java.util.function.UnaryOperator<String> entryChange) throws Exception {
		Path stubs = Paths.get(System.getProperty("user.dir"), "stubs", "plugin");
		File dir = new File(Api.getPluginsDir(), folder);
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		String entry = Files.readString(stubs.resolve("entry.tp"), StandardCharsets.UTF_8);
		Files.writeString(dir.toPath().resolve("entry.tp"), entryChange.apply(entry), StandardCharsets.UTF_8);
		Files.copy(stubs.resolve("PluginStandIn.java"), dir.toPath().resolve("PluginStandIn.java"));
	}

	/**
	 * Builds the action as the action editor does: from the plug-in's category in the editor's
	 * category tree (its main category is "misc", id 99) through ActionApi.
	 */
	private static BaseAction fromEditor(String name, boolean connector) {
		ActionCategory tree = new ActionCategory();
		Sdk.get().addCategoriesForId(99, tree);
		for (ActionCategory cat : tree.getCategories()) {
			for (ActionInfo info : connector ? cat.getConnectors() : cat.getActions()) {
				if (info.getName().equals(name)) {
					return ActionApi.createActionFromInfo(info, info.getArgs());
				}
			}
		}
		throw new AssertionError("not in the action editor: " + name);
	}

	private static void put(TouchObject button, BaseAction action) {
		button.clearActions();
		button.addAction(action);
	}

	private static JSONObject deeplinked(String device, boolean pro) {
		return TestPhone.authLine(device, pro).put("deeplinkPage", PAGE);
	}

	@Test
	void loadedPlugInRunsPairsGetsItsSettingsAndItsStatesReachTheStateManager() {
		Plugin plugin = Sdk.get().getPluginById(ID);
		assertNotNull(plugin);
		assertTrue(plugin.isRunning());
		assertTrue(StateAwarenessManager.getInstance().hasState("standin.text"), "state declared in entry.tp");
		assertEquals("Stand-in text", Sdk.get().getPrettyNameFromStateId("standin.text"));
		assertEquals("hello", Flows.valueOf("standin.greeting"), "state created by the plug-in from its settings");
		assertTrue(plugin.hasStateWithId("standin.greeting"));
	}

	@Test
	void plugInActionsRunOnlyWithProAndTheAnswersComeBack() throws Exception {
		// the notice is only given to a profile that has never seen Pro, and one with the same id
		// already there would be kept in place of the new one
		Preferences.userNodeForPackage(Pref.class).remove("instance_id");
		MultiConnectionManager.get().forceUpdateBeenUsingProState(false);
		NotificationManager.get().removeNotificationWithId("ACTION_REQUIRES_PRO");
		try (TestPhone free = TestPhone.connect(deeplinked("PlugFree", false))) {
			free.press(0, 0);
			FxTestSupport.waitFor("the flow's last step, its title change", 10000, () -> free.titles().contains("pressed"));
		}
		Notification notice = NotificationManager.get().getNotifications().stream().filter(n -> "ACTION_REQUIRES_PRO".equals(n.getId())).findFirst().orElse(null);
		assertNotNull(notice, "no notice that the action needs Pro");
		assertTrue(notice.getMessage().endsWith("\n\nSet the stand-in text"), notice.getMessage());
		TestPhone.awaitNoConnections();

		try (TestPhone pro = TestPhone.connect(deeplinked("PlugPro", true))) {
			pro.press(0, 0);
			FxTestSupport.waitFor("the text from the deck", 10000, () -> "from the deck".equals(Flows.valueOf("standin.text")));

			// its level comes back as a connector value on the device showing the slider
			pro.press(1, 0);
			JSONObject cval = pro.awaitOrNull(m -> "cval".equals(m.optString("type")) && m.optDouble("val") == 70, 10000);
			assertNotNull(cval, "no connector value from the plug-in reached the device");
			assertEquals(CONNECTOR_ID, cval.getString("id"));
			assertEquals(70.0, StateAwarenessManager.getInstance().getConnectorState(CONNECTOR_ID));
			FxTestSupport.waitFor("the level the plug-in set", 10000, () -> "70".equals(Flows.valueOf("standin.level")));
			// the plug-in counts the text presses that reach it in its read-only setting, stored
			// under its name (it answers in order, so the count came before the level)
			assertEquals("1", Pref.get().getPluginSetting(NAME, "Presses", ""), "a plug-in action ran without Pro");
		} finally {
			TestPhone.endProSession();
		}
	}

	@Test
	void sliderOnTheDeviceMovesThePlugInConnector() throws Exception {
		try (TestPhone phone = TestPhone.connect(deeplinked("Slider", false))) {
			phone.sendMessage("SLI", new JSONObject().put("x", 2).put("y", 0).put("value", 35));
			FxTestSupport.waitFor("the level from the slider", 10000, () -> "35".equals(Flows.valueOf("standin.level")));
			assertEquals(35.0, StateAwarenessManager.getInstance().getConnectorState(CONNECTOR_ID));
		}
	}

	@Test
	void changedSettingsAreSentToThePlugIn() throws Exception {
		Plugin plugin = Sdk.get().getPluginById(ID);
		plugin.getSettings().stream().filter(s -> s.getName().equals("Greeting")).findFirst().orElseThrow().setValue("good day");
		ArrayList<String> changed = new ArrayList<>();
		changed.add(NAME);
		Sdk.get().sendUpdatedSettingsFor(changed);
		FxTestSupport.waitFor("the changed greeting", 10000, () -> "good day".equals(Flows.valueOf("standin.greeting")));
		assertEquals("good day", Pref.get().getPluginSetting(NAME, "Greeting", ""));

		plugin.resetSettingsToDefault();
		FxTestSupport.waitFor("the default greeting", 10000, () -> "hello".equals(Flows.valueOf("standin.greeting")));
	}

	@Test
	void removingTheTrustOfAnotherPlugInKeepsThisOneTrusted() throws Exception {
		// the other plug-in's id is a part of the stand-in's id
		Pref.get().trustPlugin("standin");
		Pref.get().revokePlugin("standin");
		assertFalse(Pref.get().isPluginTrusted("standin"));
		assertTrue(Pref.get().isPluginTrusted(ID));
		assertTrue(Sdk.get().getPluginById(ID).isAllowed());
	}

	@Test
	void untrustedPlugInIsOnlyRunWhenTheUserTrustsItAndAStoppedOneIsNotRun() throws Exception {
		String otherId = "untrusted.plugin";
		installStandIn("untrusted", s -> s.replace("standin.", "untrusted.").replace(NAME, "Untrusted Stand-in"));
		Pref.get().revokePlugin(otherId);
		Pref.get().setPluginStarted(otherId);
		File dir = new File(Api.getPluginsDir(), "untrusted");
		try {
			CompletableFuture<Integer> result = new CompletableFuture<>();
			Plugin plugin = Sdk.get().registerPlugin(dir, result::complete, null);
			FxTestSupport.waitFor("the trust question", 10000, () -> trustPopup() != null);
			Window popup = trustPopup();
			FxTestSupport.onFx(() -> find(popup.getScene().getRoot(), Button.class, n -> Messages.getString("Global.no").toUpperCase().equals(((Button) n).getText())).fire());
			assertEquals(0, result.get(10, TimeUnit.SECONDS));
			assertFalse(plugin.isRunning());
			assertFalse(plugin.isAllowed());
			Sdk.get().removePlugin(plugin);

			installStandIn("untrusted", s -> s.replace("standin.", "untrusted.").replace(NAME, "Untrusted Stand-in"));
			Pref.get().setPluginStopped(otherId);
			CompletableFuture<Integer> stopped = new CompletableFuture<>();
			Plugin again = Sdk.get().registerPlugin(dir, stopped::complete, null);
			assertEquals(2, stopped.get(10, TimeUnit.SECONDS));
			assertFalse(again.isRunning());
			assertNull(trustPopup());
			assertEquals("Stand-in text", Sdk.get().getPrettyNameFromStateId("untrusted.text"), "a stopped plug-in still lists its states");
			Sdk.get().removePlugin(again);
		} finally {
			Pref.get().setPluginStarted(otherId);
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	void aConnectorWithoutANameIsLeftOutAndThePlugInStillLoads() throws Exception {
		installStandIn("noname", s -> s.replace("standin.", "noname.").replace("\"name\": \"Stand-in level\", ", ""));
		File dir = new File(Api.getPluginsDir(), "noname");
		try {
			Plugin plugin = Plugin.loadFromFile(dir);
			assertNotNull(plugin);
			assertEquals(2, plugin.getCategories().get(0).getActions().size());
			assertTrue(plugin.getCategories().get(0).getConnectors().isEmpty());
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	void aCategoryWithOnlyAConnectorIsInTheActionEditorWithItsConnector() throws Exception {
		String otherId = "connonly.plugin";
		installStandIn("connonly", s -> s.replace("standin.", "connonly.").replace(NAME, "Connectors-only Stand-in")
				.replace("\"name\": \"Stand-in\",", "\"name\": \"Connectors only\",").replaceAll("(?s)\"actions\": \\[.*?\\n      \\],\\s*", ""));
		Pref.get().setPluginStopped(otherId);
		File dir = new File(Api.getPluginsDir(), "connonly");
		Plugin plugin = null;
		try {
			CompletableFuture<Integer> result = new CompletableFuture<>();
			plugin = Sdk.get().registerPlugin(dir, result::complete, null);
			assertEquals(2, result.get(10, TimeUnit.SECONDS));
			ActionCategory tree = new ActionCategory();
			Sdk.get().addCategoriesForId(99, tree);
			ActionCategory cat = tree.getCategories().stream().filter(c -> c.getName().equals("Connectors only")).findFirst().orElse(null);
			assertNotNull(cat, "the connectors-only category is not in the action editor");
			assertTrue(cat.getActions().isEmpty());
			assertEquals("Stand-in level", cat.getConnectors().get(0).getName());
		} finally {
			if (plugin != null) {
				Sdk.get().removePlugin(plugin);
			}
			Pref.get().setPluginStarted(otherId);
			FileUtils.deleteDirectory(dir);
		}
	}

	private static Window trustPopup() {
		try {
			return FxTestSupport.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof TpPluginTrustPopup && w.isShowing()).findFirst().orElse(null));
		} catch (Exception e) {
			return null;
		}
	}

}
