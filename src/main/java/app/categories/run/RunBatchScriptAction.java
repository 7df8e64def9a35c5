/*
 * Stores a batch file path, an argument string and a run mode (1, 2 or 3) as action data, shows
 * them in an inline editor, and on execution runs the file through cmd.exe with the script's
 * folder as the working directory. doAction resolves state placeholders in both the path and the
 * arguments. It lets CommandLine parse the arguments first and then prepends the cmd.exe prefix,
 * so the final array is the prefix followed by the parsed arguments. Mode 3 opens a separate
 * console that stays open; modes 1 and 2 run with /c and send output to the log, and mode 2 also
 * blocks until the script exits.
 */
package app.categories.run;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.CommandLine;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.AsyncStreamProcessing;
import app.utils.StateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class RunBatchScriptAction extends BaseAction {

	private static final long serialVersionUID = -6419368557025535879L;

	public static final String TYPE = "START_BATCH_SCRIPT_ACTION"; 

	/**
	 * Filled once by the static block below and not changed anywhere in this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<>();

		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}
	private static final String KEY_PATH = "kP";

	private static final String KEY_COMMANDLINE = "kC";
	
	/**
	 * Holds the run mode as the integer key of one of the options entries (1, 2 or 3), not a time
	 * value.
	 */
	private static final String KEY_RUN_TIME = "kRT";

	/**
	 * Shared run-mode table. The layout list stores the integer key, and doAction compares that
	 * key: 3 opens a console, 2 waits, and anything else runs without waiting.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<>();
	
	static {
		options.add(new IntStringPair(1,Messages.getString("StartApplicationAction.prefix_script")));
		options.add(new IntStringPair(2,Messages.getString("StartApplicationAction.prefix_script_and_wait")));
		options.add(new IntStringPair(3,Messages.getString("StartApplicationAction.prefix_script_and_open")));
	}

	public RunBatchScriptAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Run Batch Script");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_start_batch"));
		setInfo("kCI", 1);
		setInfo("kColorIndex", 5);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "run_batch_script_action");
		
		// Defaults are an empty path, no arguments and run mode 1.
		addData(KEY_PATH, "");
		
		addData(KEY_COMMANDLINE, "");
		
		addData(KEY_RUN_TIME, 1);
	}

	@Override
	public String getDescription(int type) {
		String applicationPath = (String) getData(KEY_PATH);
		String commandLine = (String) getData(KEY_COMMANDLINE);
		int runType = (int) getData(KEY_RUN_TIME);
		
		// The mode label is joined straight onto the raw stored path, before any state
		// replacement. For example, the mode-2 label, then "C:\s\a.bat", then " with args -x".
		return IntStringPair.getFromIntValue(runType, options).getValue() + applicationPath + " with args " + commandLine;
	}
	
	/**
	 * The stored text is checked as is, with no state replacement. It is returned as a File only
	 * when it is non-blank and exists on disk; otherwise the result is null.
	 */
	public File getApplicationFile() {
		String applicationPath = (String) getData(KEY_PATH);
		
		if (applicationPath == null || applicationPath.isBlank()) {
			return null;
		} else {
			File f = new File(applicationPath);
			
			if (f != null && f.exists()) {
				return f;
			} else {
				return null;
			}
		}
	}

	public void setApplicationPath(String newEntry) {
		updateData(KEY_PATH, newEntry);
	}

	@Override
	public void doAction(LocalStates localStates) {
		
		String applicationPath = (String) getData(KEY_PATH);
		String commandLine = (String) getData(KEY_COMMANDLINE);
		int runType = (int) getData(KEY_RUN_TIME);
		
		// Placeholders are resolved with the caller's local states and then trimmed, and this one
		// string feeds both the working folder and the file name below.
		String applicationPathFinal = StateStore.formatWithStateReplacement(applicationPath, localStates).trim();
		
		// For a bare file name getParentFile returns null, and exec then uses the current process
		// directory.
		File parent = new File(applicationPathFinal).getParentFile();

		CommandLine cmdLine = new CommandLine();
		
		// Arguments are parsed only when the field is non-blank, so an empty field adds nothing
		// after the prefix.
		if (!commandLine.isBlank()) {
			cmdLine.parse(StateStore.formatWithStateReplacement(commandLine, localStates));
		}

		Runtime runTime = Runtime.getRuntime();

		// Only the text after the last backslash is passed to cmd.exe, which works because the
		// working directory is the script's folder. Example: "C:\tools\build.bat" gives start 8
		// and fileOnly "build.bat". With no backslash, start is -1 and the whole string is kept.
		int start = applicationPathFinal.lastIndexOf("\\");
		String fileOnly = applicationPathFinal.substring(start + 1);

		if (runType == 3) {
			// The outer cmd.exe /c runs start, which opens a new console running cmd.exe /k with
			// the script, so that window stays open afterwards while the outer shell exits. The
			// returned process is neither kept nor waited on.
			cmdLine.addPrefixCommands("cmd.exe", "/c", "start", "cmd.exe", "/k", fileOnly);

			try {
				runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
			} catch (Exception e) {
				Logger.get().logError("Batch Script", "Could not execute & open batch file: " + e.getMessage());
			}
		} else {
			// /c makes cmd.exe exit once the script finishes, so waitFor in mode 2 can return.
			cmdLine.addPrefixCommands("cmd.exe", "/c", fileOnly);

			try {
				Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);

				// stream preprocessing
				new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "Batch Script").start();
				new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Batch Script").start();

				// Only mode 2 blocks the calling thread. An interrupt while waiting is logged and
				// the method returns without rethrowing.
				if (runType == 2) {
					try {
						p.waitFor();
					} catch (InterruptedException e) {
						Logger.get().logError("Batch Script", "Could not wait for batch process. Please ensure the batch file is properly set up.");
					}
				}
			} catch (Exception e) {
				Logger.get().logError("Batch Script", "Could not execute batch file: " + e.getMessage());
			}
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		// The layout holds a run-mode list, a .bat chooser, a label and an argument field. Each
		// editor writes straight back through updateData, so the next doAction picks up the
		// change.
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_RUN_TIME), options), options, newValue -> updateData(KEY_RUN_TIME, ((IntStringPair)newValue).getKey()));
		
		ArrayList<String> extension = new ArrayList<String>();
		extension.add("*.bat");
		
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_PATH), extension, newValue -> updateData(KEY_PATH, (String)newValue), 1);
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StartApplicationAction.with_arguments"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_COMMANDLINE), newvalue -> updateData(KEY_COMMANDLINE, (String)newvalue));

		return container;
	}
}
