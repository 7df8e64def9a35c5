/*
 * Shared by the tests of the main window and of the jobs that ask the vendor's website: opens the
 * main window once per test JVM, as the program does after the splash, with the website address
 * pointed at the website stand-in (stubs/update-server over a fresh folder, started once per test
 * JVM; tests shape what it knows by writing files into its folder, which it reads on every
 * request), and answers the modal questions the jobs ask by pressing the button a user would press.
 * As a class's extension (@ExtendWith) it opens the window before the class and closes the popups
 * a test leaves open after it.
 */
package app.section;

import app.FxTestSupport;
import app.StandIn;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.mainscreen.MainStage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public final class MainWindowFixture implements BeforeAllCallback, AfterEachCallback {

	private static File websiteFolder;
	private static String websiteUrl;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		mainStage();
	}

	@Override
	public void afterEach(ExtensionContext context) throws Exception {
		closePopups();
	}

	public static synchronized MainStage mainStage() throws Exception {
		FxTestSupport.startFx();
		if (MainStage.ref != null) {
			return MainStage.ref;
		}
		// The logger writes into the data folder, which the splash would have created.
		new File(Api.getBaseDataDir()).mkdirs();
		websiteUrl();
		return FxTestSupport.onFx(() -> new MainStage(false));
	}

	/**
	 * The address of the website stand-in, which the program's website address points at from the
	 * first call on, as start() does with the websiteUrl setting (tests don't run start()).
	 */
	public static synchronized String websiteUrl() throws Exception {
		if (websiteUrl == null) {
			// under the build dir, beside the tests' user.home
			websiteFolder = Files.createTempDirectory(Paths.get(System.getProperty("user.home")).getParent(), "website").toFile();
			StandIn server = StandIn.start("stubs/update-server/UpdateServer.java", "0", websiteFolder.getAbsolutePath());
			String line = server.awaitLine("the website stand-in to listen", 90000, l -> l.startsWith("listening on "));
			websiteUrl = line.substring("listening on ".length()).split(" ")[0];
		}
		MainJavaFXApp.touchPortalUrl = websiteUrl;
		return websiteUrl;
	}

	/** Writes (or with null, deletes) a file the website serves, e.g. "updates/v2/data/release/controls.json". */
	public static void putOnWebsite(String path, byte[] content) throws Exception {
		File file = new File(websiteFolder, path);
		if (content == null) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
		}
	}

	public static void putOnWebsite(String path, String content) throws Exception {
		putOnWebsite(path, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
	}

	/** Presses the button labelled text in the first other showing window that has one. */
	public static void press(String text) throws Exception {
		FxTestSupport.waitFor("a window with a button '" + text + "'", 20000, () -> FxTestSupport.onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				Button b = w == MainStage.ref || !w.isShowing() || w.getScene() == null ? null
						: find(w.getScene().getRoot(), Button.class, n -> text.equals(((Button) n).getText()));
				if (b != null) {
					b.fire();
					return true;
				}
			}
			return false;
		}));
	}

	/** Types into the text field of the first other showing window that has one. */
	public static void type(String text) throws Exception {
		FxTestSupport.waitFor("a window with a text field", 20000, () -> FxTestSupport.onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				TextField field = w == MainStage.ref || !w.isShowing() || w.getScene() == null ? null
						: find(w.getScene().getRoot(), TextField.class, n -> true);
				if (field != null) {
					field.setText(text);
					return true;
				}
			}
			return false;
		}));
	}

	/** Closes every window but the main one (info popups the jobs leave open). */
	public static void closePopups() throws Exception {
		FxTestSupport.onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w != MainStage.ref && w instanceof Stage) {
					((Stage) w).close();
				}
			}
		});
	}

	public static <T> T find(Node node, Class<T> type, Predicate<Node> match) {
		if (type.isInstance(node) && match.test(node)) {
			return type.cast(node);
		}
		ArrayList<Node> children = new ArrayList<>();
		if (node instanceof Parent) {
			children.addAll(((Parent) node).getChildrenUnmodifiable());
		}
		// content that is only a child once a skin is built (the window need not be shown)
		if (node instanceof TabPane) {
			((TabPane) node).getTabs().forEach(tab -> children.add(tab.getContent()));
		} else if (node instanceof ScrollPane) {
			children.add(((ScrollPane) node).getContent());
		} else if (node instanceof SplitPane) {
			children.addAll(((SplitPane) node).getItems());
		}
		for (Node child : children) {
			if (child != null) {
				T found = find(child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
