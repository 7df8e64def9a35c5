/*
 * The program's start as a user starts it: MainJavaFXApp.main, the splash's loading steps, then the
 * first-run onboarding or at once the main window, and a second start handing off to the running
 * one. Each start runs in a JVM of its own with a fresh user.home under the test's user.home, its
 * ports set to free ones and the vendor host pointed at a throwaway local HTTP server that answers
 * 404: a start inside the test JVM would leave the program's endless service threads (the OS
 * helper pipes, the XSplit server, the reconnect loops) running beside the other test classes, and
 * its second-instance check ends the whole JVM. This class is also the started JVM's main class: it
 * starts the program as its main does and, from a side thread, goes through the windows the program
 * opens as a user would, printing "DRIVER ..." lines of what it found.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.FxTestSupport;
import app.StandIn;
import app.core.api.Api;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.onboarding.OnboardingModel;
import app.onboarding.OnboardingPremadePageItem;
import app.onboarding.OnboardingWizard;
import app.section.assets.AssetsDownloadThread;
import app.section.settings.SettingsManager;
import app.section.settings.SettingsView;
import app.section.settings.sections.SettingsSection;
import app.section.values.ValueManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainJavaFXAppTest {

	private static final String IMPORTED_VALUE = "handedValue";

	private static Path home;
	private static Path data;
	private static HttpServer vendor;
	private static final List<String> vendorRequests = Collections.synchronizedList(new ArrayList<>());
	private static int wifiPort;
	private static int oldPort;
	private static Path valueFile;
	private static Process running;
	private static final Map<Process, Path> outputs = new HashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		Path testHome = Files.createDirectories(Paths.get(System.getProperty("user.home")));
		home = Files.createTempDirectory(testHome, "start");
		// The data folder lies where it lies under the test's own home, only under the fresh one.
		data = home.resolve(testHome.relativize(Paths.get(Api.getBaseDataDir())));
		// the started programs also take the ports and pipes the code fixes (plug-ins, Linux helper)
		StandIn.holdFixedPorts();
		wifiPort = StandIn.freePort();
		oldPort = StandIn.freePort();
		vendor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		vendor.createContext("/", exchange -> {
			vendorRequests.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		vendor.start();
		valueFile = home.resolve("handed.tpe");
		String value = "{\"STATE_ID\":\"" + IMPORTED_VALUE + "\",\"STATE_PRETTY_NAME\":\"Handed\",\"STATE_DEFAULT_VALUE\":\"7\"}";
		Files.writeString(valueFile, "{\"states\":[" + JSONObject.quote(value) + "],\"events\":[]}");
	}

	@AfterAll
	static void tearDown() throws Exception {
		for (Process p : outputs.keySet()) {
			p.destroy();
			if (!p.waitFor(20, TimeUnit.SECONDS)) {
				p.destroyForcibly().waitFor();
			}
		}
		if (vendor != null) {
			vendor.stop(0);
		}
		try (Stream<Path> files = Files.walk(home)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	@Order(1)
	void firstStartRunsTheOnboardingIntoTheMainWindowWhoseTabsAndSettingsAllOpen() throws Exception {
		Process first = start("first");
		List<String> said = awaitDriver(first, "done");
		assertTrue(first.waitFor(30, TimeUnit.SECONDS));

		assertTrue(said.contains("wizard"), said.toString());
		assertTrue(said.contains("main window"), said.toString());
		assertTrue(said.contains("data " + data), said.toString());
		// the OBS starter page became (main), with the icons of its pack unpacked
		assertTrue(Files.readString(data.resolve("pages").resolve("(main).tml")).contains("fp_obs_icon.png"));
		assertTrue(Files.exists(data.resolve("icons").resolve("fp_obs_icon.png")));
		assertTrue(Files.exists(data.resolve("config.properties")));

		List<String> log = Files.readAllLines(data.resolve("log.txt"));
		assertInOrder(log, "Checking config file...", "Initializing Page Manager...", "Checking settings file...",
				"Loading Pages...", "Starting Communication services...", "Loading complete!", "Main screen start",
				"Main Stage Initialized");
		// the update check asked the vendor host, failed, and only said so
		assertTrue(vendorRequests.contains("/updates/v2/request_available_updates.php"), vendorRequests.toString());
		assertTrue(log.stream().anyMatch(l -> l.contains("Updater] Could not")));

		assertEquals(List.of("tab PagesView", "tab ValuesScreen", "tab GlobalEventsScreen", "tab TemplatesScreen",
				"tab AssetsMarketView", "tab GuideAndHelpScreen", "tab LogView", "tab SettingsView"),
				said.stream().filter(s -> s.startsWith("tab ")).collect(Collectors.toList()));
		assertTrue(vendorRequests.contains("/assetsdb/api/pages.php"), vendorRequests.toString());
		List<String> sections = said.stream().filter(s -> s.startsWith("section ")).collect(Collectors.toList());
		assertEquals(11, sections.size(), said.toString());
		assertTrue(sections.stream().allMatch(s -> s.endsWith(" opened")), sections.toString());
		assertTrue(said.contains("uncaught 0"), said.toString());
		int mainWindow = indexOf(log, "Main Stage Initialized");
		assertFalse(log.subList(mainWindow, log.size()).stream().anyMatch(l -> l.contains("Exception")),
				String.join("\n", log.subList(mainWindow, log.size())));
	}

	@Test
	@Order(2)
	void laterStartGoesStraightToTheMainWindowAndOffersTheFileItWasGiven() throws Exception {
		int logged = Files.readAllLines(data.resolve("log.txt")).size();
		running = start("later", valueFile.toString());
		List<String> said = awaitDriver(running, "imported " + IMPORTED_VALUE);

		assertFalse(said.contains("wizard"), said.toString());
		List<String> log = Files.readAllLines(data.resolve("log.txt"));
		log = log.subList(logged, log.size());
		assertTrue(log.stream().anyMatch(l -> l.endsWith("Startup Parameters: File to import: " + valueFile)));
		// the branch for a start that is not the first one
		assertInOrder(log, "Loading complete!", "Checking firewall sanity...", "Main Stage Initialized");
	}

	@Test
	@Order(3)
	void secondStartHandsItsFileToTheRunningOneAndExitsHonouringItsSwitches() throws Exception {
		assumeTrue(running != null && running.isAlive(), "needs the running start of the test before");
		// the second-instance check looks for the running one's Wi-Fi listener
		FxTestSupport.waitFor("the running one's Wi-Fi listener", 30000, () -> {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), wifiPort)) {
				return true;
			} catch (IOException notYet) {
				return false;
			}
		});
		int logged = Files.readAllLines(data.resolve("log.txt")).size();
		Process second = start(null, "-m", "-logPlugin", "bogus", valueFile.toString());
		assertTrue(second.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());

		List<String> log = Files.readAllLines(data.resolve("log.txt"));
		log = log.subList(logged, log.size());
		assertInOrder(log, "Startup Parameters: Start up minimized", "Startup Parameters: Turning on plugin logging",
				"Startup Parameters: Unknown parameter: bogus", "Startup Parameters: File to import: " + valueFile,
				"Already running, closing...");
		// the running one took the file
		awaitLog(logged, "Restore INF1: found & processed -> " + valueFile);
		assertTrue(prefsSay("logPluginInformation", "true"));

		// -noLog: the second start still hands off, but writes no line of its own
		logged = Files.readAllLines(data.resolve("log.txt")).size();
		Process quiet = start(null, "-noLog");
		assertTrue(quiet.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, quiet.exitValue());
		awaitLog(logged, "Restore visibility of stages");
		log = Files.readAllLines(data.resolve("log.txt"));
		log = log.subList(logged, log.size());
		assertFalse(log.stream().anyMatch(l -> l.contains("Startup Parameters") || l.contains("Already running")),
				log.toString());
		assertTrue(running.isAlive());
	}

	/** Starts the program in a JVM of its own; drive names what the side thread does, null for none. */
	private static Process start(String drive, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Dtest.vendor=http://127.0.0.1:" + vendor.getAddress().getPort(), "-Dtest.wifiPort=" + wifiPort,
				"-Dtest.oldPort=" + oldPort));
		if (drive != null) {
			command.add("-Dtest.drive=" + drive);
		}
		command.add(MainJavaFXAppTest.class.getName());
		command.addAll(Arrays.asList(args));
		File out = home.resolve("start-" + System.nanoTime() + ".out").toFile();
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		outputs.put(p, out.toPath());
		return p;
	}

	private static List<String> awaitDriver(Process p, String line) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			List<String> said = driverLines(p);
			if (said.contains(line)) {
				return said;
			}
			if (!p.isAlive() || said.stream().anyMatch(s -> s.startsWith("failed"))) {
				break;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The start never got to '" + line + "'; it said " + driverLines(p));
	}

	private static List<String> driverLines(Process p) throws IOException {
		List<String> said = new ArrayList<>();
		for (String l : Files.readAllLines(outputs.get(p), StandardCharsets.ISO_8859_1)) {
			if (l.startsWith("DRIVER ")) {
				said.add(l.substring(7));
			}
		}
		return said;
	}

	private static void assertInOrder(List<String> log, String... texts) {
		int at = 0;
		for (String text : texts) {
			int found = -1;
			for (int i = at; i < log.size() && found < 0; i++) {
				if (log.get(i).contains(text)) {
					found = i;
				}
			}
			assertTrue(found >= 0, "'" + text + "' missing after line " + at + " in:\n" + String.join("\n", log));
			at = found + 1;
		}
	}

	/** Waits for a line the running start writes from line from on. */
	private static void awaitLog(int from, String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			List<String> log = Files.readAllLines(data.resolve("log.txt"));
			if (log.subList(from, log.size()).stream().anyMatch(l -> l.contains(text))) {
				return;
			}
			assertTrue(System.currentTimeMillis() < end, "'" + text + "' never logged");
			Thread.sleep(50);
		}
	}

	private static int indexOf(List<String> log, String text) {
		for (int i = 0; i < log.size(); i++) {
			if (log.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean prefsSay(String key, String value) throws IOException {
		try (Stream<Path> files = Files.walk(home.resolve(".java"))) {
			return files.filter(f -> f.getFileName().toString().equals("prefs.xml")).anyMatch(f -> {
				try {
					return Files.readString(f).contains("key=\"" + key + "\" value=\"" + value + "\"");
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	// ---- the started JVM ----

	public static void main(String[] args) {
		// The ports and the vendor host, set as the settings would; nothing here touches the data folder.
		Pref.get().setPortWifi(Integer.getInteger("test.wifiPort"));
		// Pref has no setter for the old port: this is the key getPortOld reads.
		Preferences.userNodeForPackage(Pref.class).putInt("portOne", Integer.getInteger("test.oldPort"));
		MainJavaFXApp.touchPortalUrl = System.getProperty("test.vendor");
		String drive = System.getProperty("test.drive");
		if (drive != null) {
			List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				uncaught.add(e);
				e.printStackTrace();
			});
			Thread driver = new Thread(() -> {
				try {
					drive(drive.equals("first"), uncaught);
				} catch (Throwable e) {
					e.printStackTrace();
					say("failed " + e);
				}
			}, "start driver");
			driver.setDaemon(true);
			driver.start();
		}
		MainJavaFXApp.main(args);
	}

	private static void drive(boolean first, List<Throwable> uncaught) throws Exception {
		// the window the start opens after the splash: the onboarding or the main window
		waitUntil(() -> fx(() -> showing(OnboardingWizard.class) != null || showing(MainStage.class) != null));
		if (fx(() -> showing(OnboardingWizard.class) != null)) {
			say("wizard");
			while (fx(() -> showing(OnboardingWizard.class) != null)) {
				fx(() -> {
					Parent wizard = showing(OnboardingWizard.class).getScene().getRoot();
					for (Node n : wizard.lookupAll(".combo-box")) {
						ComboBox<?> combo = (ComboBox<?>) n;
						for (int i = 0; i < combo.getItems().size(); i++) {
							Object item = combo.getItems().get(i);
							if (item instanceof OnboardingPremadePageItem
									&& ((OnboardingPremadePageItem) item).getId() == OnboardingModel.PREMADE_PAGE_TYPE_OBS) {
								combo.getSelectionModel().select(i);
							}
						}
					}
					Button next = button(wizard, Messages.getString("General_start"));
					(next != null ? next : button(wizard, Messages.getString("General_next"))).fire();
					return null;
				});
				Thread.sleep(100);
			}
		}
		waitUntil(() -> fx(() -> showing(MainStage.class) != null));
		say("main window");
		say("data " + Api.getBaseDataDir());

		if (first) {
			TabPane tabs = fx(() -> (TabPane) MainStage.ref.getScene().getRoot().lookup(".MainMenuTabPane"));
			for (int i = 0; i < fx(() -> tabs.getTabs().size()); i++) {
				int index = i;
				say("tab " + fx(() -> {
					tabs.getSelectionModel().select(index);
					return ((BorderPane) tabs.getTabs().get(index).getContent()).getCenter().getClass().getSimpleName();
				}));
				Thread.sleep(200);
			}
			for (SettingsSection section : SettingsManager.get().getSettingsList()) {
				boolean opened = fx(() -> {
					SettingsView settings = (SettingsView) ((BorderPane) tabs.getSelectionModel().getSelectedItem().getContent()).getCenter();
					// the menu is the column that also holds the import plug-in row
					Parent menu = label(settings, Messages.getString("MainFrame.MenuItem_import_plugin")).getParent().getParent().getParent();
					List<Node> rows = menu.getChildrenUnmodifiable();
					for (int i = 0; i < rows.size(); i++) {
						if (rows.get(i) instanceof HBox && label((Parent) rows.get(i), section.getTitle()) != null) {
							settings.clickOnSectionAtIndex(i);
							return SettingsManager.get().getCurrentSettingsSection() == section;
						}
					}
					return false;
				});
				say("section " + section.getClass().getSimpleName() + (opened ? " opened" : " not opened"));
			}
			// what the tabs started in the background (the asset gallery's download) ends, and what
			// it handed to the FX thread has run, before the count
			waitUntil(() -> fx(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AssetsDownloadThread)));
			say("uncaught " + uncaught.size());
			say("done");
			System.exit(0);
		} else {
			// the file given at the start is offered for import once the main window has settled
			waitUntil(() -> fx(() -> {
				for (Window w : new ArrayList<>(Window.getWindows())) {
					Button yes = w != MainStage.ref && w.isShowing() ? button(w.getScene().getRoot(), Messages.getString("Global.yes")) : null;
					if (yes != null) {
						yes.fire();
						return true;
					}
				}
				return false;
			}));
			waitUntil(() -> ValueManager.get().doesIdExist(IMPORTED_VALUE));
			say("imported " + IMPORTED_VALUE);
		}
	}

	private static Window showing(Class<? extends Window> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return w;
			}
		}
		return null;
	}

	private static Label label(Parent root, String text) {
		for (Node n : root.lookupAll(".label")) {
			if (n instanceof Label && text.equals(((Label) n).getText())) {
				return (Label) n;
			}
		}
		return null;
	}

	private static Button button(Parent root, String text) {
		for (Node n : root.lookupAll(".button")) {
			if (n instanceof Button && text.equals(((Button) n).getText()) && n.isVisible()) {
				return (Button) n;
			}
		}
		return null;
	}

	private static void say(String text) {
		System.out.println("DRIVER " + text);
		System.out.flush();
	}

	/** Runs work on the FX thread and waits for it; before the toolkit is up it waits for that. */
	private static <T> T fx(Callable<T> work) throws Exception {
		while (true) {
			CompletableFuture<T> result = new CompletableFuture<>();
			try {
				Platform.runLater(() -> {
					try {
						result.complete(work.call());
					} catch (Throwable t) {
						result.completeExceptionally(t);
					}
				});
			} catch (IllegalStateException toolkitNotUpYet) {
				Thread.sleep(100);
				continue;
			}
			return result.get(30, TimeUnit.SECONDS);
		}
	}

	private static void waitUntil(FxTestSupport.Check check) throws Exception {
		FxTestSupport.waitFor("the started program", 60000, check);
	}
}
