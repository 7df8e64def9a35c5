/*
 * Shared by the section tests: opens the main window once per test JVM, as the program does after
 * the splash, with the vendor host pointed at a throwaway local HTTP server (it answers 404 and
 * records the paths asked for), and answers the modal questions the jobs ask by pressing the
 * button a user would press.
 */
package app.section;

import app.FxTestSupport;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.mainscreen.MainStage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class MainWindowFixture {

	public static final List<String> vendorRequests = Collections.synchronizedList(new ArrayList<>());
	private static HttpServer vendorStandIn;

	private MainWindowFixture() {
	}

	public static synchronized MainStage mainStage() throws Exception {
		FxTestSupport.startFx();
		if (MainStage.ref != null) {
			return MainStage.ref;
		}
		// The logger writes into the data folder, which the splash would have created.
		new File(Api.getBaseDataDir()).mkdirs();
		if (vendorStandIn == null) {
			vendorStandIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			vendorStandIn.createContext("/", exchange -> {
				vendorRequests.add(exchange.getRequestURI().toString());
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			});
			vendorStandIn.start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> vendorStandIn.stop(0)));
			MainJavaFXApp.touchPortalUrl = "http://127.0.0.1:" + vendorStandIn.getAddress().getPort();
		}
		return FxTestSupport.onFx(() -> new MainStage(false));
	}

	/** Starts work on the FX thread without waiting, so a modal question it asks can be answered. */
	public static <T> CompletableFuture<T> startOnFx(Callable<T> work) {
		FxTestSupport.startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for: " + what);
			}
			Thread.sleep(25);
		}
	}

	/** Presses the button labelled text in the first other showing window that has one. */
	public static void press(String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Boolean pressed = FxTestSupport.onFx(() -> {
				for (Window w : new ArrayList<>(Window.getWindows())) {
					if (w == MainStage.ref || !w.isShowing() || w.getScene() == null) {
						continue;
					}
					Button b = find(w.getScene().getRoot(), Button.class, n -> text.equals(((Button) n).getText()));
					if (b != null) {
						b.fire();
						return true;
					}
				}
				return false;
			});
			if (pressed) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("No window with a button '" + text + "' appeared");
	}

	/** Types into the text field of the first other showing window that has one. */
	public static void type(String text) throws Exception {
		waitUntil("a window with a text field", () -> {
			try {
				return FxTestSupport.onFx(() -> {
					for (Window w : new ArrayList<>(Window.getWindows())) {
						if (w != MainStage.ref && w.isShowing() && w.getScene() != null) {
							TextField field = find(w.getScene().getRoot(), TextField.class, n -> true);
							if (field != null) {
								field.setText(text);
								return true;
							}
						}
					}
					return false;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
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

	public static <T> T find(Node node, Class<T> type, java.util.function.Predicate<Node> match) {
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
