/*
 * Runs an AppleScript source string, first through the script engine registered as
 * "AppleScriptEngine" and, when that path is skipped, missing or throws, by launching the
 * osascript command. The caller only learns whether one of the two paths accepted the script. The
 * engine path also tells MacOs when no engine could be found.
 */
package app.os.macos;

import app.utils.AsyncStreamProcessing;

import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class AppleFunctions {

	private AppleFunctions() {

	}

	public static boolean runAppleScript(String script) {

		// Try to run the apple script via the script engine
		if (MacOs.get().getAppleScriptFailsCounter()<5 && runAppleScriptViaEngine(script)) {
			return true;
		}

		// If the script engine is not available, try to use the process
		// based approach.
		if (runAppleScriptViaProcess(script)) {
			return true;
		}

		return false;
	}

	private static boolean runAppleScriptViaEngine(String script) {

		try {
			ScriptEngineManager mgr = new ScriptEngineManager();
			ScriptEngine engine = mgr.getEngineByName("AppleScriptEngine");

			if (engine == null) {
				MacOs.get().notifyAppleScriptMayNotBeAvailable();
				return false;
			}

			System.out.println("Apple Script: "+script);
			engine.eval(script);

			return true;
		} catch (Exception e) {
			System.out.println("Error running Apple Script: "+e.getMessage());
			return false;
		}

	}

	private static boolean runAppleScriptViaProcess(String script) {

		Runtime runtime = Runtime.getRuntime();
		String[] args = {"osascript", "-e", script};

		try {
			// Success here means only that the process started; its exit status is never checked,
			// and its output is drained on background threads.
			Process process = runtime.exec(args);

			// Start asynchronous processing
			new AsyncStreamProcessing(process.getErrorStream(), "ERROR", "Apple Script").start();
			new AsyncStreamProcessing(process.getInputStream(), "LOG  ", "Apple Script").start();

			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
