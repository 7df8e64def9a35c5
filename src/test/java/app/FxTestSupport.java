/*
 * Shared by the tests: starts the JavaFX toolkit once per test JVM, runs code on its thread
 * (waiting for the result, or not, so that a modal question it asks can be answered), and polls
 * for a condition. Tests run with their own user.home under the build dir (see pom.xml), so the
 * data folder and preferences they touch are theirs.
 */
package app;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class FxTestSupport {

	private static boolean started = false;

	/** A condition to poll; an exception while checking fails the wait at once. */
	public interface Check {
		boolean holds() throws Exception;
	}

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

	/** Starts work on the FX thread without waiting for it. */
	public static <T> CompletableFuture<T> startOnFx(Callable<T> work) {
		startFx();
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

	public static <T> T onFx(Callable<T> work) throws Exception {
		return startOnFx(work).get(30, TimeUnit.SECONDS);
	}

	public static void onFx(Runnable work) throws Exception {
		onFx(() -> {
			work.run();
			return null;
		});
	}

	/** Polls the check every 20 ms until it holds; fails naming what it waited for after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, Check check) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
