package app.os.linux;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.FxTestSupport;
import app.StandIn;
import app.TestPhone;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.utility.localmsg.RequestRegionImageFromLinuxServicesMsg;
import app.core.api.Flows;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.services.ServicesApi;
import app.section.pages.autonav.processlist.ListOfProcInfoAvailableMsg;
import app.section.pages.autonav.processlist.RequestProfInfoListMsg;
import app.utils.ImageUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.RawKeyUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The link to the Linux helper service: the test plays the service on the two named pipes the
 * program opens under /tmp/tp-services and starts the program's own LinuxEventsCommunicationThread
 * as MainJavaFXApp does on Linux.
 */
class LinuxServicesLinkTest {

	private static final Path DIR = Paths.get("/tmp/tp-services");
	private static final Path FROM_APP = DIR.resolve("input-main-to-services");
	private static final Path TO_APP = DIR.resolve("input-services-to-main");
	private static final String EDITOR_PAGE = File.separator + "LinuxEditor.tml";

	private static RandomAccessFile fromApp;
	private static RandomAccessFile toApp;
	private static final LinkedBlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
	private static LinuxEventsCommunicationThread link;
	private static Thread serviceReader;
	private static boolean madeDir;

	@BeforeAll
	static void setUp() throws Exception {
		assumeTrue(OSUtils.isLinuxOs(), "the Linux helper link runs on Linux only");
		StandIn.holdFixedPorts();
		FxTestSupport.startFx();
		madeDir = Files.notExists(DIR);
		Files.createDirectories(DIR);
		for (Path pipe : new Path[] { FROM_APP, TO_APP }) {
			Files.deleteIfExists(pipe);
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		}
		fromApp = new RandomAccessFile(FROM_APP.toFile(), "rw");
		toApp = new RandomAccessFile(TO_APP.toFile(), "rw");
		serviceReader = new Thread(() -> {
			try {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = fromApp.read()) >= 0) {
					if (b == '\n') {
						String text = line.toString(StandardCharsets.UTF_8).trim();
						line.reset();
						if (text.startsWith("{")) {
							JSONObject request = new JSONObject(text);
							if ("getVersion".equals(request.optString("type"))) {
								answer(new JSONObject().put("type", "version").put("data", "7.6.5.4.3"));
							}
							requests.add(request);
						}
					} else {
						line.write(b);
					}
				}
			} catch (Exception closed) {
				// pipes closed at the end
			}
		}, "test-linux-service");
		serviceReader.setDaemon(true);
		serviceReader.start();

		// the device starts on (main); the auto page switch opens a page for the program "gedit",
		// whose (0,0) presses the key A
		Flows.page("", "(main)");
		TemplatePage page = Flows.page("", "LinuxEditor");
		page.setActivationType(TemplatePage.ACTIVATION_TYPE_FILENAME);
		page.setActivationToken("gedit");
		KeyPressActionV2 keyA = new KeyPressActionV2();
		keyA.addKeyValue(RawKeyUtils.availableRawKeys.get(1));
		TouchObject button = new TouchObject();
		button.addAction(keyA);
		Flows.put(page, 0, 0, button);
		PageManager.get().load();

		link = new LinuxEventsCommunicationThread();
		link.start();
		nextRequest("getVersion");
		// lines other than the version answer are dropped in the link's first second
		Field started = LinuxEventsCommunicationThread.class.getDeclaredField("initialStartTime");
		started.setAccessible(true);
		FxTestSupport.waitFor("the link's first second", 5000, () -> started.getLong(link) != 0 && System.currentTimeMillis() > started.getLong(link) + 1000);
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (link != null) {
			// the link stops when its pipe is closed under it: close it, then wake the blocked read
			link.pipeReader.close();
			answer(new JSONObject().put("type", "bye"));
			link.join(5000);
			assertFalse(link.isAlive(), "the service link did not stop");
			fromApp.close();
			toApp.close();
			Files.deleteIfExists(FROM_APP);
			Files.deleteIfExists(TO_APP);
		}
		// a folder left here would let a later start of the program make plain files for its pipes
		if (madeDir) {
			Files.deleteIfExists(FROM_APP);
			Files.deleteIfExists(TO_APP);
			Files.deleteIfExists(DIR);
		}
	}

	private static synchronized void answer(JSONObject msg) throws Exception {
		toApp.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject nextRequest(String type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		JSONObject r;
		while ((r = requests.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (type.equals(r.optString("type"))) {
				return r;
			}
		}
		throw new AssertionError("the program sent no " + type);
	}

	@Test
	void versionAnswerAtConnectIsKeptAndTheProcessListIsRelayed() throws Exception {
		FxTestSupport.waitFor("the version the service gave", 10000, () -> "7.6.5.4.3".equals(ServicesApi.version.toString()));

		CompletableFuture<JSONArray> relayed = new CompletableFuture<>();
		Object listener = new Object() {
			@Subscribe
			public void on(ListOfProcInfoAvailableMsg msg) {
				relayed.complete(msg.getProcinfoList());
			}
		};
		PubSub.get().register(listener);
		try {
			PubSub.get().post(new RequestProfInfoListMsg());
			nextRequest("listCurrentProcesses");
			JSONArray processes = new JSONArray().put(new JSONObject().put("processpath", "/usr/bin/gedit").put("title", "notes.txt"));
			answer(new JSONObject().put("type", "listOfActiveProcesses").put("data", processes));
			assertEquals("/usr/bin/gedit", relayed.get(10, TimeUnit.SECONDS).getJSONObject(0).getString("processpath"));
		} finally {
			PubSub.get().unregister(listener);
		}
	}

	@Test
	void applicationChangeSwitchesTheMainDeviceToThatApplicationsPageAndItsKeyReachesTheService() throws Exception {
		try (TestPhone phone = TestPhone.connect(TestPhone.authLine("LinuxDesk", false))) {
			// an application without a page comes first and switches nothing
			JSONObject other = new JSONObject().put("proc", "/usr/bin/xterm").put("title", "shell");
			answer(new JSONObject().put("type", "applicationChanged").put("data", other));
			JSONObject editor = new JSONObject().put("proc", "/usr/bin/gedit").put("title", "notes.txt");
			answer(new JSONObject().put("type", "applicationChanged").put("data", editor));
			assertEquals(EDITOR_PAGE, phone.nextPagePath(10000), "an application without a page switched the page");

			// a key press action on that page goes to the service as key down and key up
			requests.clear();
			phone.press(0, 0);
			JSONObject down = nextRequest("keyDown").getJSONObject("data");
			JSONObject up = nextRequest("keyUp").getJSONObject("data");
			assertEquals("A", down.getString("keyName"));
			assertEquals(0x41, down.getInt("keyValue"));
			assertEquals("A", up.getString("keyName"));
		}
		TestPhone.awaitNoConnections();
	}

	@Test
	void regionScreenshotAnswerReachesTheWaitingCaller() throws Exception {
		// asked as the image actions ask: post the request, wait for the answer under its id
		String uuid = UUID.randomUUID().toString();
		PubSub.get().post(new RequestRegionImageFromLinuxServicesMsg(uuid, 10, 20, 3, 2));
		JSONObject request = nextRequest("getRegionScreenshot");
		assertEquals(uuid, request.getString("uuid"));
		JSONObject region = request.getJSONObject("data");
		assertEquals(10, region.getInt("x"));
		assertEquals(20, region.getInt("y"));
		assertEquals(3, region.getInt("w"));
		assertEquals(2, region.getInt("h"));

		BufferedImage shot = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		shot.setRGB(2, 1, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(shot, "png", png);
		answer(new JSONObject().put("type", "getRegionScreenshot").put("uuid", uuid)
				.put("data", new JSONObject().put("base64", Base64.getEncoder().encodeToString(png.toByteArray()))));
		String response = LinuxApi.getAndWaitFor(uuid, 5000);
		BufferedImage received = ImageUtils.fromBase64StringToBufferedImage(new JSONObject(response).optString("base64"));
		assertEquals(3, received.getWidth());
		assertEquals(0xFF0000, received.getRGB(2, 1) & 0xFFFFFF);
		assertEquals("", LinuxApi.getAndWaitFor(uuid, 300), "an answer is handed out once");
	}
}
