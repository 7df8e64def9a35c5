/*
 * Shared by the tests: starts the JavaFX toolkit once per test JVM and runs code on its thread,
 * waiting for the result. Tests run with their own user.home under target/ (see pom.xml), so the
 * data folder and preferences they touch are theirs.
 */
package app;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class FxTestSupport {

	private static boolean started = false;

	private FxTestSupport() {
	}

	public static synchronized void startFx() {
		if (started) {
			return;
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyRunning) {
			// started by another test class in this JVM
		}
		Platform.setImplicitExit(false);
		started = true;
	}

	public static <T> T onFx(Callable<T> work) throws Exception {
		startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void onFx(Runnable work) throws Exception {
		onFx(() -> {
			work.run();
			return null;
		});
	}
}
