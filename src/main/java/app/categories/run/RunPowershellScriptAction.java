/*
 * Runs a PowerShell script file with optional arguments. In mode 1 the script runs in the
 * background and its output goes to the log; in mode 2 the call blocks until the script ends and
 * stores its output and exit code in the caller's local states. Path, arguments and run type live
 * in the action's data, written by the layout callbacks or setFilePath and read by getFile,
 * getDescription and doAction. doAction resolves placeholders, escapes spaces in the path, builds
 * powershell.exe, then the path, then the parsed arguments, and starts it in the script's folder.
 * Every failure is caught and logged rather than thrown.
 */
package app.categories.run;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.CommandLine;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.frames.Messages;
import app.utils.AsyncStreamProcessing;
import app.utils.StateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class RunPowershellScriptAction extends BaseAction {

	private static final long serialVersionUID = 8948667639940823012L;

	public static final String TYPE = "RUN_POWERSHELL_SCRIPT_ACTION"; 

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

	/**
	 * Stored data is looked up by these exact strings.
	 */
	private static final String KEY_PATH = "KEY_PATH";
	private static final String KEY_COMMANDLINE = "KEY_COMMANDLINE";
	private static final String KEY_RUN_TYPE = "kRT";

	/**
	 * Mode 1 runs without waiting and mode 2 waits and captures output. The layout list stores the
	 * integer key.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<>();

	static {
		options.add(new IntStringPair(1,Messages.getString("RunPowershellScriptAction.prefix_script")));
		options.add(new IntStringPair(2,Messages.getString("RunPowershellScriptAction.prefix_script_and_wait")));
	}

	public RunPowershellScriptAction() {

		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_run_powershell_script"));
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_run_powershell_script"));
		setInfo("kCI", 1);
		setInfo("kColorIndex", 5);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "run_powershell_script");

		addData(KEY_PATH, "");
		addData(KEY_COMMANDLINE, "");

		addData(KEY_RUN_TYPE, 1);
	}

	/**
	 * Placeholders are resolved with no LocalStates, unlike doAction. The result becomes a File
	 * only when it is non-blank and exists on disk; otherwise the method returns null.
	 */
	public File getFile() {
		String folderPathTagged = (String) getData(KEY_PATH);
		folderPathTagged = StateStore.formatWithStateReplacement(folderPathTagged, null);

		if (folderPathTagged == null || folderPathTagged.isBlank()) {
			return null;
		} else {
			File f = new File(folderPathTagged);

			if (f != null && f.exists()) {
				return f;
			} else {
				return null;
			}
		}
	}

	public void setFilePath(String newEntry) {
		updateData(KEY_PATH, newEntry);
	}

	@Override
	public String getDescription(int type) {
		String folderPathTagged = (String) getData(KEY_PATH);
		folderPathTagged = StateStore.formatWithStateReplacement(folderPathTagged, null);

		String commandline = (String) getData(KEY_COMMANDLINE);
	
		// Produces "(name) path arguments", using the resolved path and the raw argument text.
		return "(" + getInfo("kName") + ") " + folderPathTagged + " " + commandline;
	}

	@Override
	public void doAction(LocalStates localStates) {
		try {


			String scriptPath = (String) getData(KEY_PATH);

			String commandLine = (String) getData(KEY_COMMANDLINE);

			int runType = (int) getData(KEY_RUN_TYPE);

			String applicationPathFinal = StateStore.formatWithStateReplacement(scriptPath, localStates).trim();

			// The working folder is taken before escaping, so it is built from the real path and
			// not the backtick form.
			File parent = new File(applicationPathFinal).getParentFile();

			// escape spaces for PowerShell unless already escaped
			if (applicationPathFinal.contains(" ") && !applicationPathFinal.contains("`")) {
				applicationPathFinal = applicationPathFinal.replace(" ", "` ");
			}

			CommandLine cmdLine = new CommandLine();

			if (!commandLine.isBlank()) {
				cmdLine.parse(StateStore.formatWithStateReplacement(commandLine, localStates));
			}

			Runtime runTime = Runtime.getRuntime();

			// The script path comes right after powershell.exe and before the parsed arguments, so
			// those arguments are passed to the script.
			cmdLine.addPrefixCommands("powershell.exe", applicationPathFinal);

			Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);

			// stream preprocessing
			new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "PowerShell").start();

			if (runType == 2) {
				try {

					// In mode 2, stdout goes to a capture reader whose callback sets the value
					// under the script-result-message code. The reader starts before waitFor so
					// output is consumed while the script runs.
					LocalStateResultCaptureFromStream resultWait = new LocalStateResultCaptureFromStream(p.getInputStream(), value -> { 
						localStates.set(LocalStatesManager.LOCAL_STATE_POWERSHELL_SCRIPT_RESULT_MESSAGE.code, value);
					});
					
					resultWait.start();


					// waitFor blocks until the script exits and returns its exit code. The code is
					// logged and then added to local states as text, for example 0 becomes "0".
					int resultCode = p.waitFor();
					// The capture reader gets up to 5 seconds to read the rest of the output, so the
					// message below is complete. The wait is bounded because a program the script
					// started can keep the output open after the script exits.
					resultWait.join(5000);
					
					Logger.get().log("PowerShell", "Result Code: " + resultCode);
					Logger.get().log("PowerShell", "Output Text: " + localStates.get(LocalStatesManager.LOCAL_STATE_POWERSHELL_SCRIPT_RESULT_MESSAGE.code));

					if (localStates != null) {
						localStates.add(LocalStatesManager.LOCAL_STATE_POWERSHELL_SCRIPT_RESULT.code, ""+resultCode);
					}

				} catch (Exception e) {
					// Any failure while waiting or capturing ends up in this single generic log
					// message.
					Logger.get().logError("PowerShell", "Could not wait for Powershell process. Please ensure Powershell and the Powershell file is properly set up.");
				}
			} else {
				// Any run type other than 2 logs stdout and returns at once without waiting.
				new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "PowerShell").start();
			}
		} catch (Exception e) {
			// Catches failures from resolving, parsing or starting the process, logs the message
			// and prints the stack trace.
			Logger.get().logError("PowerShell", "Something went wrong: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// The layout holds a run-type list, a .ps1 chooser, a label and an argument field, and
		// each one writes back through updateData.
		InlineActionContainer container = new InlineActionContainer(this);

		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_RUN_TYPE), options), options, newValue -> updateData(KEY_RUN_TYPE, ((IntStringPair)newValue).getKey()));

		ArrayList<String> extension = new ArrayList<String>();
		extension.add("*.ps1");

		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_PATH), extension, newValue -> updateData(KEY_PATH, (String)newValue), 1);

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("RunPowershellScriptAction.prefix_commandline_options"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_COMMANDLINE), newValue -> updateData(KEY_COMMANDLINE, (String)newValue));

		return container;
	}
}
