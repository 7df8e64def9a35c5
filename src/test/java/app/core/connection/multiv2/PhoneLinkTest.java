package app.core.connection.multiv2;

import static org.junit.jupiter.api.Assertions.*;

import app.FxTestSupport;
import app.TestPhone;
import app.categories.navigation.GoToPageAction;
import app.categories.states.actions.LogicSetValueAction;
import app.core.api.Api;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.connection.MobilePlatform;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.notifications.NotificationManager;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.sdk.PluginBroadcastMessage;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The phone link through the program's own classes: a test phone with the phone stand-in's shipped
 * stores talks TLS to the program's Wi-Fi listener with its shipped stores. A button whose action
 * is refused ends with a title change, so the test knows when its press is done.
 */
class PhoneLinkTest {

	private static final String MAIN = Api.BASE_TEMPLATE_PATH;
	private static final String PAGE_A = File.separator + "PhoneA.tml";
	private static final String PAGE_B = File.separator + "PhoneB.tml";
	private static final String VALUE_ID = "phoneLinkTestValue";

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.startFx();
		TestPhone.endProSession();
		// (main): (3,1) goes to PhoneA, (2,1) sets a value; PhoneA: (0,0) back to (main), (1,0) to
		// PhoneB; the flows of (2,1) and (1,0) end with a title change. Built as the editor builds
		// them and saved and reloaded as pages are.
		Flows.page("", "PhoneB");
		LogicSetValueAction setValue = new LogicSetValueAction();
		setValue.setId(VALUE_ID);
		setValue.setValue("pressed");
		TemplatePage main = Flows.put(Flows.page("", "(main)"), 3, 1, button("test 3,1", goTo(PAGE_A)));
		Flows.put(main, 2, 1, button("test 2,1", setValue, Flows.title("done")));
		TemplatePage a = Flows.put(Flows.page("", "PhoneA"), 0, 0, button("back", goTo(MAIN)));
		Flows.put(a, 1, 0, button("to B", goTo(PAGE_B), Flows.title("done")));
	}

	@AfterAll
	static void tearDown() throws Exception {
		TestPhone.endProSession();
	}

	@AfterEach
	void noConnectionLeft() throws Exception {
		TestPhone.awaitNoConnections();
	}

	private static TouchObject button(String title, BaseAction... actions) {
		TouchObject button = new TouchObject();
		button.setTitle(title);
		for (BaseAction action : actions) {
			button.addAction(action);
		}
		return button;
	}

	private static GoToPageAction goTo(String path) {
		GoToPageAction action = new GoToPageAction();
		action.setPage(path);
		return action;
	}

	/** Presses a button and waits for the flow's last step, its title change, to reach the phone. */
	private static void pressToTheEnd(TestPhone phone, int x, int y) throws Exception {
		int before = phone.titles().size();
		phone.press(x, y);
		FxTestSupport.waitFor("the flow to end", 10000, () -> phone.titles().size() > before);
	}

	@Test
	void handshakeGivesMainPageAndAnswersPageRequestPingAndClose() throws Exception {
		TestPhone phone = TestPhone.open("phone");
		JSONObject auth = TestPhone.authLine("Alpha", false);
		phone.await("requestAuth");
		phone.send(auth);
		phone.await("authenticated");
		assertEquals(MAIN, phone.nextPagePath(10000));

		MobileConnection main = MultiConnectionManager.get().getMainMobileConnection();
		assertNotNull(main);
		assertEquals("Alpha", main.getDeviceName());
		assertEquals(MobilePlatform.ANDROID, main.getPlatform());
		assertEquals(MobileConnection.CONNECTION_STATE_CONNECTED, main.getCurrentState());
		assertEquals(MAIN, main.getCurrentPagePath());
		assertFalse(main.hasPro());
		assertFalse(MultiConnectionManager.get().atLeastOneDeviceHasPro());

		phone.sendMessage("PAGE", new JSONObject().put("pageId", "getCurrentPage"));
		assertEquals(MAIN, phone.nextPagePath(10000));
		phone.send(new JSONObject().put("type", "ping"));
		phone.await("pong");

		phone.close();
		TestPhone.awaitNoConnections();
		assertNull(MultiConnectionManager.get().getMainMobileConnection());
	}

	@Test
	void pageRequestTellsPlugInsThePageItLeft() throws Exception {
		List<JSONObject> told = new CopyOnWriteArrayList<>();
		Object plugIns = new Object() {
			@Subscribe
			public void on(PluginBroadcastMessage m) {
				if ("pageChange".equals(m.getEvent())) {
					told.add(m.toJson());
				}
			}
		};
		PubSub.get().register(plugIns);
		try (TestPhone phone = TestPhone.connect(TestPhone.authLine("Pager", false))) {
			phone.sendMessage("PAGE", new JSONObject().put("pageId", PAGE_A));
			assertEquals(PAGE_A, phone.nextPagePath(10000));
			FxTestSupport.waitFor("the page change for the plug-ins", 10000,
					() -> told.stream().anyMatch(m -> PAGE_A.equals(m.optString("pageName"))));
			JSONObject change = told.stream().filter(m -> PAGE_A.equals(m.optString("pageName"))).findFirst().get();
			assertEquals(MAIN, change.getString("previousPageName"));
		} finally {
			PubSub.get().unregister(plugIns);
		}
	}

	@Test
	void freeModeKeepsToMainPlusOnePage() throws Exception {
		try (TestPhone phone = TestPhone.connect(TestPhone.authLine("Free", false))) {
			phone.press(3, 1);
			assertEquals(PAGE_A, phone.nextPagePath(10000));
			// a third page is refused without Pro, and the flow goes on; (main) is always allowed
			pressToTheEnd(phone, 1, 0);
			assertNull(phone.nextPagePath(0));
			assertEquals(PAGE_A, MultiConnectionManager.get().getMainMobileConnection().getCurrentPagePath());
			phone.press(0, 0);
			assertEquals(MAIN, phone.nextPagePath(10000));
			phone.press(3, 1);
			assertEquals(PAGE_A, phone.nextPagePath(10000));
		}
	}

	@Test
	void proReportedInHandshakeUnlocksValueActionsForTheSession() throws Exception {
		StateAwarenessManager.getInstance().updateState(VALUE_ID, "before");
		try (TestPhone free = TestPhone.connect(TestPhone.authLine("NoPro", false))) {
			pressToTheEnd(free, 2, 1);
			assertEquals("before", Flows.valueOf(VALUE_ID), "a value action ran without Pro");
		}
		TestPhone.awaitNoConnections();
		assertFalse(MultiConnectionManager.get().hasProThisSession());
		// a profile that has never seen Pro
		Preferences.userNodeForPackage(Pref.class).remove("instance_id");
		assertFalse(MultiConnectionManager.get().isUpgradeUsedInPast(1));

		try (TestPhone pro = TestPhone.connect(TestPhone.authLine("Pro", true))) {
			assertTrue(MultiConnectionManager.get().getMainMobileConnection().hasPro());
			// the first Pro device is remembered, as the Pro warnings ask it
			assertTrue(MultiConnectionManager.get().isUpgradeUsedInPast(1));
			assertTrue(MultiConnectionManager.get().atLeastOneDeviceHasPro());
			assertTrue(MultiConnectionManager.get().hasProThisSession());
			assertTrue(MultiConnectionManager.get().hasBeenUsingProInThePast());

			pressToTheEnd(pro, 2, 1);
			assertEquals("pressed", Flows.valueOf(VALUE_ID));
		}
		TestPhone.awaitNoConnections();
		assertFalse(MultiConnectionManager.get().atLeastOneDeviceHasPro());
		assertTrue(MultiConnectionManager.get().hasProThisSession(), "Pro stays for the session once seen");
		TestPhone.endProSession();
	}

	@Test
	void iconRequestSendsTheIconFile() throws Exception {
		File icon = new File(Api.getIconsDir(), "phone-link-test.png");
		icon.getParentFile().mkdirs();
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.write(icon.toPath(), bytes);
		try (TestPhone phone = TestPhone.connect(TestPhone.authLine("Icons", false))) {
			phone.sendMessage("IMG", new JSONObject().put("imageName", icon.getName()).put("x", 2).put("y", 1));
			JSONObject data = phone.await("imageUpload").getJSONObject("data");
			assertEquals(icon.getName(), data.getString("imageName"));
			assertEquals(2, data.getInt("gridPositionX"));
			assertEquals(1, data.getInt("gridPositionY"));
			assertEquals(MAIN, data.getString("pagePath"));
			assertArrayEquals(bytes, Base64.getDecoder().decode(data.getString("imageData")));
		}
	}

	@Test
	void buttonUpdatesGoOnlyToDevicesOnThatPage() throws Exception {
		try (TestPhone phone = TestPhone.connect(TestPhone.authLine("Updates", false))) {
			MultiConnectionManager.get().updateButton(PageManager.get().getPage(PAGE_A), 1, 0);
			MultiConnectionManager.get().updateButton(PageManager.get().getPage(MAIN), 3, 1);
			JSONObject update = phone.await("updateButton");
			assertEquals(3, update.getInt("x"));
			assertEquals(1, update.getInt("y"));
			assertEquals("test 3,1", update.getJSONObject("data").getString("T"));
		}
	}

	@Test
	void badHandshakesAndUntrustedCertificatesAreNotLetIn() throws Exception {
		NotificationManager.get().removeNotificationWithIdPart("BAD_VERSION_CONNECTION_");
		List<TestPhone> phones = new ArrayList<>();
		JSONObject noVersion = TestPhone.authLine("NoVersion", false);
		noVersion.remove("versionCode");
		JSONObject badPlatform = TestPhone.authLine("BadPlatform", false).put("platform", "symbian");
		JSONObject brokenBuild = TestPhone.authLine("Broken", false).put("versionCode", 240);
		for (JSONObject auth : new JSONObject[] { noVersion, badPlatform, brokenBuild }) {
			TestPhone phone = TestPhone.open("phone");
			phone.await("requestAuth");
			phone.send(auth);
			phones.add(phone);
		}
		TestPhone stranger = null;
		try {
			// no certificate the desktop trusts
			stranger = TestPhone.open("stranger");
		} catch (SSLException refusedInHandshake) {
			// refused while shaking hands
		}
		// the desktop stays silent and drops each one when the 5 s handshake time is up
		for (TestPhone phone : phones) {
			assertTrue(phone.awaitClosedByDesktop(10000));
			assertNull(phone.awaitOrNull(m -> m.optString("type").equals("authenticated"), 0));
			phone.close();
		}
		if (stranger != null) {
			assertTrue(stranger.awaitClosedByDesktop(10000));
			assertTrue(stranger.received().isEmpty(), "a phone with an untrusted certificate got through");
			stranger.close();
		}
		assertTrue(NotificationManager.get().getNotifications().stream().anyMatch(n -> n.getId().startsWith("BAD_VERSION_CONNECTION_")),
				"no notice about the broken app build");
	}

	@Test
	void secondMainDeviceAndSecondaryWithoutTokenAreRejected() throws Exception {
		try (TestPhone first = TestPhone.connect(TestPhone.authLine("First", false))) {
			TestPhone second = TestPhone.open("phone");
			second.await("requestAuth");
			second.send(TestPhone.authLine("Second", false));
			assertTrue(second.awaitClosedByDesktop(10000));
			assertEquals(101002, second.await("authenticationRejected").getInt("code"));
			assertNull(second.awaitOrNull(m -> m.optString("type").equals("authenticated"), 0));
			second.close();

			TestPhone secondary = TestPhone.open("phone");
			secondary.await("requestAuth");
			secondary.send(TestPhone.authLine("Secondary", false).put("connectionType", 2).put("msgId", "0".repeat(40)));
			assertTrue(secondary.awaitClosedByDesktop(10000));
			assertNull(secondary.awaitOrNull(m -> m.optString("type").equals("authenticated"), 0));
			secondary.close();

			assertEquals("First", MultiConnectionManager.get().getMainMobileConnection().getDeviceName());
			first.send(new JSONObject().put("type", "ping"));
			first.await("pong");
		}
	}

	@Test
	void securityCodeMustBeAllowedBeforeTheDeviceGetsIn() throws Exception {
		List<UnsecureCommunicationEvent> asked = new CopyOnWriteArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void on(UnsecureCommunicationEvent e) {
				asked.add(e);
			}
		};
		PubSub.get().register(listener);
		Pref.get().setSecuredClientConnection(true);
		Pref.get().setSecuredAllowed("");
		Pref.get().setSecuredAllowedV2("");
		try {
			JSONObject auth = TestPhone.authLine("Guarded", false).put("deviceSecurityCode", "4711");
			TestPhone refused = TestPhone.open("phone");
			refused.await("requestAuth");
			refused.send(auth);
			assertTrue(refused.awaitClosedByDesktop(10000));
			assertEquals(101003, refused.await("authenticationRejected").getInt("code"));
			assertNull(refused.awaitOrNull(m -> m.optString("type").equals("authenticated"), 0));
			refused.close();
			assertEquals(1, asked.size());
			assertEquals("4711", asked.get(0).getAppCode());
			assertEquals("Guarded", asked.get(0).getDeviceName());

			// what the "Allow" option of the notification does
			Communication.addAllowedAppId("Guarded", "4711");
			try (TestPhone allowed = TestPhone.connect(auth)) {
				assertEquals("Guarded", MultiConnectionManager.get().getMainMobileConnection().getDeviceName());
			}
		} finally {
			Pref.get().setSecuredClientConnection(false);
			Pref.get().setSecuredAllowedV2("");
			PubSub.get().unregister(listener);
		}
	}

	@Test
	void aDeviceAllowedWhileOldCodesAreStoredIsLetInWhenItsCodeIsPartOfAnOldOne() throws Exception {
		Pref.get().setSecuredAllowed("94711");
		Pref.get().setSecuredAllowedV2("");
		try {
			// what the "Allow" option of the notification does
			Communication.addAllowedAppId("Guarded", "4711");
			assertFalse(Api.checkIfConnectionNotAllowedByCode("Guarded", "4711"));
			assertFalse(Api.checkIfConnectionNotAllowedByCode("Mobile Device", "94711"));
		} finally {
			Pref.get().setSecuredAllowed("");
			Pref.get().setSecuredAllowedV2("");
		}
	}

	@Test
	void discoveryProbeIsAnsweredAndLeavesNoConnection() throws Exception {
		TestPhone probe = TestPhone.open("phone");
		probe.send(new JSONObject().put("type", "discovery"));
		JSONObject reply = probe.await("discovered");
		assertFalse(reply.getJSONObject("data").getBoolean("requiresSecurityCode"));
		assertTrue(probe.awaitClosedByDesktop(10000));
		assertNull(probe.awaitOrNull(m -> m.optString("type").equals("requestAuth"), 0));
		probe.close();
	}
}
