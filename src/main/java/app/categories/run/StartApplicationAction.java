/*
 * Launches an external program, script or shortcut as a sequence step, and provides both its saved
 * form and its one-row editor. The kind of target is held in a numeric run type. doAction replaces
 * state placeholders in the stored path and arguments, builds a command for that run type and
 * starts it with the path's parent folder as working directory. It drains the output on background
 * threads and, for some script modes, blocks until the process exits. toJson and fromJsonString
 * save and restore the same fields under short keys, inferring a run type from the path when none
 * was saved. getActionLayout builds controls whose listeners write straight back into the fields
 * that doAction and toJson read.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.CommandLine;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.utils.AsyncStreamProcessing;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Callback;

import org.json.JSONObject;

/**
 * Configuration lives in plain fields. The UI controls are recreated on every getActionLayout
 * call, and each new set replaces the previous one in the control fields below.
 */
public class StartApplicationAction extends BaseAction {
	/**
	 * Public and mutable; it is filled once by the static initializer below.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	/**
	 * Run-type codes are saved as plain ints under kRT, so their values must stay stable: Windows
	 * uses 1 to 3, Mac 11 to 12 and Linux 21 to 23.
	 */
	public static final int TYPE_WINDOWS_EXECUTABLE = 1;
	public static final int TYPE_WINDOWS_SCRIPT = 2;
	public static final int TYPE_WINDOWS_LINK = 3;
	public static final int TYPE_MAC_EXECUTABLE = 11;
	public static final int TYPE_MAC_SCRIPT = 12;
	
	public static final int TYPE_LINUX_APPLICATION = 21;
	public static final int TYPE_LINUX_SHORTCUT = 22;
	public static final int TYPE_LINUX_SCRIPT = 23;

	// event types of the sequences this action may be used in
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final long serialVersionUID = 8949667639940823002L;
	public static final String TYPE = "START_APPLICATION_ACTION";
	public static final String PRETTY_TYPE = "Start Application";
	public static final String PRETTY_TYPE_SCRIPT = "Start script";
		
	public static final int THEME_COLOR_INDEX = 5;

	/**
	 * JSON keys for saved data. If one is renamed, fromJsonString no longer finds the old key in
	 * existing data and keeps the field's current value.
	 */
	private static final String KEY_PATH = "KEY_PATH";
	private static final String KEY_COMMANDLINE = "KEY_COMMANDLINE";
	private static final String KEY_WAIT_FOR_EXECUTION = "kWFE";
	private static final String KEY_RUN_TYPE = "kRT";
	private static final String KEY_OPEN_BATCH = "kOB";
	private static final String KEY_BASH_TYPE = "kBT";

	/**
	 * Only one field of each old/new pair is filled per layout, depending on Pref
	 * shouldShowCodesAsTags. The other keeps null or a control from an earlier layout.
	 */
	private TextFieldWithButtonAndTag appPathControllerOld;
	private TextFieldWithVisualTagsAndButtonSingleRow appPathController2;
	private TextFieldWithTag idFieldOld;
	private TextFieldWithVisualTagsSingleRow idField;
	private TextFieldWithTag bashTypeField = new TextFieldWithTag();

	/**
	 * For script run types getActionLayout replaces this with a fresh ComboBox, and only those
	 * instances are placed in a row.
	 */
	private ComboBox<String> valueCombobox = new ComboBox<>();

	private String applicationPath = "";
	private String commandLine = "";
	/**
	 * A boxed Boolean. The setter accepts null, but doAction and the layout unbox it directly, so
	 * callers must pass a non-null value.
	 */
	private Boolean waitForExecution = false;
	/**
	 * Read by the Windows and Linux script branches, the layout and getTypeString. It is set only
	 * from JSON or the mode selector, since there is no public setter.
	 */
	private boolean openBatchScreen = false;
	/**
	 * fromJsonString overwrites this default with a saved or inferred code.
	 */
	private int runType = TYPE_WINDOWS_EXECUTABLE;
	/**
	 * Interpreter for Mac scripts. It may contain state placeholders, which doAction resolves on
	 * each run.
	 */
	private String bashType = "/bin/bash";

	/**
	 * Sets the docs link from the default run type. fromJsonString calls resetDocLink again once
	 * the real run type is known.
	 */
	public StartApplicationAction() {
		setInfo("orderNr", 2);
		resetDocLink();
	}

	/**
	 * Any IOException thrown in this method is caught at the end and only printed, so a failed
	 * launch returns normally to the caller. A call blocks only when waitForExecution is set and a
	 * script branch is chosen.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		String applicationPathFinal;
		try {
			// Placeholders are replaced before trimming, so a state value with surrounding spaces
			// still yields a usable path.
			applicationPathFinal = StateStore.formatWithStateReplacement(applicationPath, localStates).trim();
			
			// The parent folder becomes the working directory of the launched process. A bare file
			// name has no parent and gives null, and Runtime.exec then uses this process's current
			// directory.
			File parent = new File(applicationPathFinal).getParentFile();

			CommandLine cmdLine = new CommandLine();
			// When the argument text is blank, parsing is skipped, so cmdLine holds only the
			// prefix commands added below.
			if (!commandLine.isBlank()) {
				cmdLine.parse(StateStore.formatWithStateReplacement(commandLine, localStates));
			}

			Runtime runTime = Runtime.getRuntime();
			if (runType == TYPE_WINDOWS_SCRIPT) {
				// Keeps the text after the last backslash. With no backslash, lastIndexOf gives -1
				// and the whole path is kept. Example: C:\tools\run.bat gives run.bat, which runs
				// with C:\tools as working directory.
				int start = applicationPathFinal.lastIndexOf("\\"); //$NON-NLS-1$
				String fileOnly = applicationPathFinal.substring(start + 1);
				if (openBatchScreen) {
					// Here cmd.exe /c start cmd.exe /k opens a separate console that stays open
					// after the script ends. The process handle is not kept, so no output is
					// captured and waitForExecution does not apply.
					cmdLine.addPrefixCommands("cmd.exe", "/c", "start", "cmd.exe", "/k", fileOnly);
					runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
				} else {
					// The /c switch ends the shell when the script finishes, so waitFor below
					// returns at script end.
					cmdLine.addPrefixCommands("cmd.exe", "/c", fileOnly);
					Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
					// Both pipes are read on their own threads, so a script that writes a lot of
					// output does not stall on a full pipe buffer.
					new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "Batch Script").start(); //$NON-NLS-1$ //$NON-NLS-2$
					new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Batch Script").start(); //$NON-NLS-1$ //$NON-NLS-2$

					// Blocks the calling thread until the script exits. An interrupt is only
					// logged, and the method then returns.
					if (waitForExecution) {
						try {
							p.waitFor();
						} catch (InterruptedException e) {
							Logger.get().logError("Batch Script", "Could not wait for batch process. Please ensure the batch file is properly set up."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}

			} else if (runType == TYPE_WINDOWS_LINK) {
				// The whole shortcut path goes to cmd.exe /c so the shell resolves the .lnk
				// target. This type never waits.
				cmdLine.addPrefixCommands("cmd.exe", "/c", applicationPathFinal);
				Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
				new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "Run Shortcut").start(); //$NON-NLS-1$ //$NON-NLS-2$
				new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Run Shortcut").start(); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (runType == TYPE_MAC_SCRIPT) {
				// The resolved bashType and the script path are added as prefix commands in front
				// of the parsed arguments.
				cmdLine.addPrefixCommands(StateStore.formatWithStateReplacement(bashType, localStates), applicationPathFinal.trim());
				Process macp = Runtime.getRuntime().exec(cmdLine.getFullCommandsArray(), null, parent);
				// Only stderr is logged at this point. stdout is either captured into a local
				// state or logged, depending on waitForExecution.
				new AsyncStreamProcessing(macp.getErrorStream(), "ERROR", "Batch Script").start(); //$NON-NLS-1$ //$NON-NLS-2$
				if (waitForExecution) {
					// The capture callback stores its value under the Mac script result message
					// state. Later steps using the same LocalStates can then read it.
					new LocalStateResultCaptureFromStream(macp.getInputStream(), value -> {
						localStates.set(LocalStatesManager.LOCAL_STATE_MAC_SCRIPT_RESULT_MESSAGE.code, value);
					}).start();
					try {
						// The exit code is stored as text, so 0 becomes "0", under the Mac script
						// result state. It is recorded only when waiting is enabled and not
						// interrupted.
						int exitValue = macp.waitFor();
						localStates.add(LocalStatesManager.LOCAL_STATE_MAC_SCRIPT_RESULT.code, exitValue + "");
					} catch (InterruptedException e) {
						Logger.get().logError("Run Bash Script", "Could not wait for mac script process. Please ensure the script file is properly set up."); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					new AsyncStreamProcessing(macp.getInputStream(), "LOG  ", "Batch Script").start(); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (runType == TYPE_LINUX_APPLICATION) {
				// Both Linux helpers receive the path with its placeholders replaced.
				if (applicationPathFinal.endsWith(".desktop")) {
					runLinuxShortcut(applicationPathFinal, cmdLine, parent, runTime);
				} else {
					runLinuxApplication(applicationPathFinal, cmdLine, parent, runTime);
	
				}
			} else if (runType == TYPE_LINUX_SHORTCUT) {
				runLinuxShortcut(applicationPathFinal, cmdLine, parent, runTime);
			} else if (runType == TYPE_LINUX_SCRIPT) {
				// Linux scripts split the argument text, placeholders replaced, on single spaces
				// instead of using cmdLine. An empty text yields no arguments.
				String argumentText = StateStore.formatWithStateReplacement(commandLine, localStates).trim();
				String[] commands = argumentText.isEmpty() ? new String[0] : argumentText.split(" ");
				if (openBatchScreen) {
					// Layout is gnome-terminal, --, script path, then the arguments. Example:
					// arguments "x y" give an array of 2 + 3 = 5, with x and y copied to indexes 3
					// and 4.
					String[] cmds = new String[commands.length + 3];
					cmds[0] = "gnome-terminal";
					cmds[1] = "--";
					cmds[2] = applicationPathFinal;
					for (int i = 3; i < cmds.length; i++) {
						cmds[i] = commands[i - 3];
					}
					runTime.exec(cmds, null, parent);
					// Returns right away without keeping the process, so waitForExecution has no
					// effect in this mode.
					return;
				} else {
					// Layout is /bin/bash, script path, then the arguments from index 2. Example:
					// "x y" gives length 4. This interpreter is fixed, and bashType is not used.
					String[] cmds = new String[commands.length + 2];
					cmds[0] = "/bin/bash";
					cmds[1] = applicationPathFinal;
					for (int i = 2; i < cmds.length; i++) {
						cmds[i] = commands[i - 2];
					}
					Process macp = Runtime.getRuntime().exec(cmds, null, parent);
					new AsyncStreamProcessing(macp.getInputStream(), "LOG  ", "Batch Script").start(); //$NON-NLS-1$ //$NON-NLS-2$
					new AsyncStreamProcessing(macp.getErrorStream(), "ERROR", "Batch Script").start(); //$NON-NLS-1$ //$NON-NLS-2$
					if (waitForExecution) {
						try {
							macp.waitFor();
						} catch (InterruptedException e) {
							Logger.get().logError("Run Linux Script", "Could not wait for bash process. Please ensure the bash file is properly set up."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			} else {
				// This branch covers the executable codes and any unknown code. It is chosen by
				// the running OS, not by runType. Example: a saved Windows executable code on
				// macOS is launched through /usr/bin/open.
				if (OSUtils.isMacOs()) {
					cmdLine.addPrefixCommands("/usr/bin/open", applicationPathFinal);
					Runtime.getRuntime().exec(cmdLine.getFullCommandsArray(), null, parent);
				} else if (OSUtils.isLinuxOs()) {
					runLinuxApplication(applicationPathFinal, cmdLine, parent, runTime);
				} else {
					// A .lnk path needs the shell to resolve it, while any other path is run
					// directly as the first command element.
					if (applicationPathFinal.endsWith(".lnk")) {
						cmdLine.addPrefixCommands("cmd.exe", "/c", applicationPathFinal);
					} else {
						cmdLine.addPrefixCommands(applicationPathFinal);
					}
					Logger.get().log("Run Shortcut", "Run: " + cmdLine.getFullExecutionString());
					Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
					new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "Run Shortcut").start(); //$NON-NLS-1$ //$NON-NLS-2$
					new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Run Shortcut").start(); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (IOException e) {
			// The error is only printed to stderr. No state is set, and the caller cannot tell
			// that the launch failed.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the lines of the file at shortcutPath. It launches the text after the first '=' of
	 * the first line starting with Exec, with its field codes such as %U dropped and split on
	 * whitespace, passing the same cmd so the parsed arguments still follow. If no line matches,
	 * nothing runs and nothing is logged. A read failure is logged rather than thrown.
	 */
	private void runLinuxShortcut(String shortcutPath, CommandLine cmd, File parent, Runtime runTime) {
		try {
			ArrayList<String> lines = (ArrayList<String>) Files.readAllLines(Paths.get(shortcutPath));
			for (String line : lines) {
				if (line.startsWith("Exec")) {
					String extractedExecutable = line.substring(line.indexOf("=") + 1).replaceAll("%[fFuUdDnNickvm]", "").trim();
					cmd.addPrefixCommands(extractedExecutable.split("\\s+"));
					try {
						runTime.exec(cmd.getFullCommandsArray(), null, parent);
					} catch (IOException e) {
						Logger.get().log("Run Shortcut", "Could not run Linux Application. Did you use an existing application? Error: " + e.getMessage());
					}
					return;
				}
			}
		} catch (IOException e) {
			Logger.get().log("Run Shortcut", "Could not run shortcut. Shortcut file has unexpected format.");
		}
	}

	/**
	 * Adds the trimmed path as the command ahead of any parsed arguments and starts it. The
	 * process handle is not kept, so there is no waiting and no output capture. Start failures are
	 * logged, not thrown.
	 */
	private void runLinuxApplication(String applicationPath, CommandLine cmd, File parent, Runtime runTime) {
		cmd.addPrefixCommands(applicationPath.trim());
		try {
			Runtime.getRuntime().exec(cmd.getFullCommandsArray(), null, parent);
		} catch (IOException e) {
			Logger.get().log("Run Shortcut", "Could not run Linux Application. Did you use an existing application? Error: " + e.getMessage());
		}
	}

	public int getRunType() {
		return runType;
	}

	/**
	 * Does not refresh the docs link; only the constructor and fromJsonString call resetDocLink.
	 */
	public void setRunType(int runType) {
		this.runType = runType;

	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public void setCommandLine(String commandline) {
		this.commandLine = commandline;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public Boolean getWaitForExecution() {
		return waitForExecution;
	}

	public void setWaitForExecution(Boolean waitForExecution) {
		this.waitForExecution = waitForExecution;
	}

	public String getBashType() {
		return bashType;
	}

	public void setBashType(String bashType) {
		this.bashType = bashType;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Writes every saved field, including runType, so data produced here never needs the run-type
	 * inference in fromJsonString. kIEn carries the enabled flag.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_PATH, applicationPath);
		jsonObject.put(KEY_COMMANDLINE, commandLine);
		jsonObject.put(KEY_WAIT_FOR_EXECUTION, waitForExecution);
		jsonObject.put(KEY_RUN_TYPE, runType);
		jsonObject.put(KEY_OPEN_BATCH, openBatchScreen);
		jsonObject.put(KEY_BASH_TYPE, bashType);
		return jsonObject;
	}

	/**
	 * A missing key leaves that field's current value, so loading into a fresh instance keeps the
	 * defaults. The path is read before the run type so that the inference below sees the loaded
	 * path.
	 */
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(KEY_BASH_TYPE)) {
			bashType = jsonObject.getString(KEY_BASH_TYPE);
		}
		if (jsonObject.has(KEY_PATH)) {
			applicationPath = jsonObject.getString(KEY_PATH);
		}
		if (jsonObject.has(KEY_COMMANDLINE)) {
			commandLine = jsonObject.getString(KEY_COMMANDLINE);
		}
		if (jsonObject.has(KEY_WAIT_FOR_EXECUTION)) {
			waitForExecution = jsonObject.getBoolean(KEY_WAIT_FOR_EXECUTION);
		}
		if (jsonObject.has(KEY_OPEN_BATCH)) {
			openBatchScreen = jsonObject.getBoolean(KEY_OPEN_BATCH);
		}
		if (jsonObject.has(KEY_RUN_TYPE)) {
			runType = jsonObject.getInt(KEY_RUN_TYPE);
		} else {
			// no stored run type: derive it from the path
			if (applicationPath.contains(".bat")) {
				runType = TYPE_WINDOWS_SCRIPT;
			} else if (applicationPath.contains(".lnk")) {
				runType = TYPE_WINDOWS_LINK;
			} else if (applicationPath.contains(".sh")) {
				if (OSUtils.isLinuxOs()) {
					runType = TYPE_LINUX_SCRIPT;
				} else {
					runType = TYPE_MAC_SCRIPT;
				}
			} else if (applicationPath.contains(".desktop")) {
				runType = TYPE_LINUX_SHORTCUT;
			} else {
				// Any other path maps to the executable code of the current OS.
				if (OSUtils.isMacOs()) {
					runType = TYPE_MAC_EXECUTABLE;
				} else if (OSUtils.isLinuxOs()) {
					runType = TYPE_LINUX_APPLICATION;
				} else {
					runType = TYPE_WINDOWS_EXECUTABLE;
				}
			}
		}
		if (jsonObject.has("kIEn")) {
			// The default of true is used only when the key exists but its value cannot be read as
			// a boolean.
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
		// Must run after runType is set, because the chosen link depends on it.
		resetDocLink();
	}

	/**
	 * Windows and Linux scripts point to the script docs. Every other code, including Mac scripts,
	 * points to the application docs.
	 */
	private void resetDocLink() {
		if (runType == TYPE_WINDOWS_SCRIPT || runType == TYPE_LINUX_SCRIPT) {
			setInfo("link_ref", "execute_script");
		} else {
			setInfo("link_ref", "run_application");
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	/**
	 * Decides by the path's extension, not by runType, and waitForExecution takes priority over
	 * openBatchScreen. Example: run.sh with both flags set reads "Start script and wait".
	 */
	@Override
	public String getTypeString() {
		if (applicationPath.contains(".bat") || applicationPath.contains(".sh")) {
			if (waitForExecution) {
				return "Start script and wait";
			} else if (openBatchScreen) {
				return "Start script and open";
			} else {
				return PRETTY_TYPE_SCRIPT;
			}
		} else {
			return PRETTY_TYPE;
		}
	}

	@Override
	public String getUserDataString() {
		// Passes null as the local states. Path and arguments are joined by one space even when
		// the arguments are empty.
		return StateStore.formatWithStateReplacement(applicationPath, null).trim() + " "
				+ StateStore.formatWithStateReplacement(commandLine, null).trim();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = null;
		StackPane waitContainer = null;

		// Windows and Linux scripts get a three-choice mode selector: run, run and wait, and run
		// in an open window.
		if (runType == TYPE_WINDOWS_SCRIPT || runType == TYPE_LINUX_SCRIPT) {
			waitContainer = new StackPane();
			waitContainer.setStyle("-fx-background-color: " + color
					+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
			valueCombobox = new ComboBox<String>();
			valueCombobox.setStyle("-fx-background-color: " + colorSecond
					+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
			// Custom cells give each dropdown entry a preferred width of 100 and a label in the
			// dark theme color. Empty cells clear their graphic, so a reused cell shows nothing.
			valueCombobox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override
				public ListCell<String> call(ListView<String> param) {
					final ListCell<String> cell = new ListCell<String>() {
						{
							super.setPrefWidth(100);
						}

						@Override
						protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);

							if (item == null || empty) {
								setGraphic(null);
							} else {
								Label cellLabel = new Label(item);
								cellLabel.setStyle("-fx-background-color: " + colorSecond
										+ "; -fx-pref-height: 20px; -fx-text-fill: #ffffff;");
								setGraphic(cellLabel);
							}
						}

					};
					return cell;
				}
			});
			// Maps the chosen text back to flags, ignoring case against the localized strings. The
			// open choice sets openBatchScreen and leaves waitForExecution unchanged. The plain
			// choice clears waiting, and any other text sets waiting.
			valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if (valueCombobox.getValue()
							.equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script_and_open"))) {
						openBatchScreen = true;
					} else {
						openBatchScreen = false;
						if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script"))) { //$NON-NLS-1$
							setWaitForExecution(false);
						} else {
							setWaitForExecution(true);
						}
					}
					reEvaluateErrorLabel(errorLabel);
				}
			});
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script")); //$NON-NLS-1$
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_wait")); //$NON-NLS-1$
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_open")); //$NON-NLS-1$
			// The starting selection mirrors the flags, with open checked first, in the same order
			// getTypeString does not use: it ranks wait above open.
			if (openBatchScreen) {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_open")); //$NON-NLS-1$
			} else if (getWaitForExecution()) {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_wait")); //$NON-NLS-1$
			} else {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script")); //$NON-NLS-1$
			}
			waitContainer.getChildren().add(valueCombobox);
			line.getChildren().add(waitContainer);
		} else if (runType == TYPE_MAC_SCRIPT) {
			waitContainer = new StackPane();
			waitContainer.setStyle("-fx-background-color: " + color
					+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
			valueCombobox = new ComboBox<String>();
			valueCombobox.setStyle("-fx-background-color: " + colorSecond
					+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
			valueCombobox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override
				public ListCell<String> call(ListView<String> param) {
					final ListCell<String> cell = new ListCell<String>() {
						{
							super.setPrefWidth(100);
						}

						@Override
						protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (item == null || empty) {
								setGraphic(null);
							} else {
								Label cellLabel = new Label(item);
								cellLabel.setStyle("-fx-background-color: " + colorSecond
										+ "; -fx-pref-height: 20px; -fx-text-fill: #ffffff;");
								setGraphic(cellLabel);
							}
						}

					};
					return cell;
				}
			});
			valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if (valueCombobox.getValue()
							.equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script_and_open"))) {
						openBatchScreen = true;
					} else {
						openBatchScreen = false;
						if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script"))) { //$NON-NLS-1$
							setWaitForExecution(false);
						} else {
							setWaitForExecution(true);
						}
					}
					reEvaluateErrorLabel(errorLabel);
				}
			});
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script")); //$NON-NLS-1$
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_wait")); //$NON-NLS-1$
			if (getWaitForExecution()) {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_wait")); //$NON-NLS-1$
			} else {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script")); //$NON-NLS-1$
			}

			waitContainer.getChildren().add(valueCombobox);
			line.getChildren().add(waitContainer);

			Label bashTypePrefix = new Label(Messages.getString("TimerAction.label_using_timer_system"));
			bashTypePrefix.setStyle("-fx-background-color: " + color
					+ ";-fx-background-radius: 0 0 0 0;-fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
			line.getChildren().add(bashTypePrefix);
			HBox.setMargin(bashTypePrefix, new Insets(topMargin, 0, bottomMargin, 0));

			StackPane bashTypeContainer = new StackPane();
			bashTypeContainer.setStyle("-fx-background-color: " + color
					+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
			bashTypeField = new TextFieldWithTag();
			bashTypeField.setColor(colorSecond, color);
			// The listener is attached before setText, so loading the saved interpreter also
			// passes through it and is written back to bashType.
			bashTypeField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setBashType(newValue);
					bashTypeField.fit();
				}
			});
			bashTypeField.setText(getBashType());

			// Deferred with runLater, so fitting happens after this method has added the field to
			// the row.
			Platform.runLater(() -> bashTypeField.fit());
			bashTypeContainer.getChildren().add(bashTypeField);
			line.getChildren().add(bashTypeContainer);

			HBox.setMargin(bashTypeContainer, new Insets(topMargin, 0, bottomMargin, 0));
		} else {
			// Other run types show a fixed label naming the target kind, taken from getPathPrefix.
			ifPrefix = new Label(getPathPrefix());
			ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom
					+ ";-fx-pref-height: 36px;-fx-padding: 0 10 0 20;-fx-text-fill: #ffffff;");
			line.getChildren().add(ifPrefix);
		}

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		// The preference chooses between the tag-rendering field and the plain text field. Both
		// write into applicationPath.
		if (Pref.get().shouldShowCodesAsTags()) {
			appPathController2 =  new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
				@Override
				public void onValueChanged(String value) {
					setApplicationPath(value);
				}

				@Override
				public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
					// The chooser starts in the last folder used. If none is saved, Windows falls
					// back to the all-users Start Menu Programs folder. A start folder is applied
					// only if it exists.
					String lastPath = Pref.get().getLastPathStartApp();
					if (lastPath.isEmpty()) {
						if (OSUtils.isWindowsOs()) {
							lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\"; //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							lastPath = OSUtils.isMacOs() ? "/Applications" : "/usr/share/applications"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					String startingPath = lastPath;

					FileChooser fileChooser = new FileChooser();
					// Filters depend on the OS and runType. Mac and Linux scripts are limited to
					// .sh, and Linux applications accept any file. On Windows each run type has
					// its own filter, and unknown codes accept every supported kind.
					if (OSUtils.isMacOs()) {
						if (runType == TYPE_MAC_SCRIPT) {
							fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title")); //$NON-NLS-1$
							fileChooser.getExtensionFilters()
									.addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						} else {
							fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title")); //$NON-NLS-1$
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(
									Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"), "*.exe", "*.lnk", "*.app")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						}
					} else if (OSUtils.isLinuxOs()) {
						if (runType == TYPE_LINUX_SCRIPT) {
							fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title")); //$NON-NLS-1$
							fileChooser.getExtensionFilters()
									.addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						} else {
							fileChooser.setTitle(Messages.getString("Linux.StartApplication.open_file_description"));
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("Linux.StartApplication.open_file_description"), "*"));
						}
					} else {
						fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"));
						if (runType == TYPE_WINDOWS_EXECUTABLE) {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.MenuItem_start_application"), "*.exe", "*.lnk"));	
						} else if (runType == TYPE_WINDOWS_LINK) {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.file_selector_lnk"), "*.lnk"));
						} else if (runType == TYPE_WINDOWS_SCRIPT) {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.MenuItem_start_batch"), "*.bat", "*.cmd"));
						} else {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"), "*.exe", "*.bat", "*.lnk", "*.cmd"));	
						}
					}

					File startingPathFile = new File(startingPath);
					if (startingPathFile.exists()) {
						fileChooser.setInitialDirectory(startingPathFile);
					}


					// With no owner window the dialog blocks until it is closed and returns null
					// on cancel. In that case the path and the remembered folder stay unchanged.
					File chosenFile = fileChooser.showOpenDialog(null);
					if (chosenFile != null) {
						appPathController2.setValue(chosenFile.getAbsolutePath());
						setApplicationPath(chosenFile.getAbsolutePath());
						// Remembers the chosen file's folder for the next dialog, in both field
						// variants.
						Pref.get().setLastPathStartApp(chosenFile.getParent());
					}
					reEvaluateErrorLabel(errorLabel);					
				}
				
			}, "...");
			appPathController2.setColor(colorSecond, color);
			appPathController2.setValue(getApplicationPath());
			valueContainer.getChildren().add(appPathController2);
		} else {
			// Same chooser as above, but it writes into the plain text field. Its setText also
			// fires the text listener below, which stores the path again.
			appPathControllerOld = new TextFieldWithButtonAndTag(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					String lastPath = Pref.get().getLastPathStartApp();
					if (lastPath.isEmpty()) {
						if (OSUtils.isWindowsOs()) {
							lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\"; //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							lastPath = OSUtils.isMacOs() ? "/Applications" : "/usr/share/applications"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					String startingPath = lastPath;

					FileChooser fileChooser = new FileChooser();
					if (OSUtils.isMacOs()) {
						if (runType == TYPE_MAC_SCRIPT) {
							fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title")); //$NON-NLS-1$
							fileChooser.getExtensionFilters()
									.addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						} else {
							fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title")); //$NON-NLS-1$
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(
									Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"), "*.exe", "*.lnk", "*.app")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						}
					} else if (OSUtils.isLinuxOs()) {
						if (runType == TYPE_LINUX_SCRIPT) {
							fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title")); //$NON-NLS-1$
							fileChooser.getExtensionFilters()
									.addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						} else {
							fileChooser.setTitle(Messages.getString("Linux.StartApplication.open_file_description"));
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("Linux.StartApplication.open_file_description"), "*"));
						}
					} else {
						fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"));
						if (runType == TYPE_WINDOWS_EXECUTABLE) {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.MenuItem_start_application"), "*.exe", "*.lnk"));	
						} else if (runType == TYPE_WINDOWS_LINK) {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.file_selector_lnk"), "*.lnk"));
						} else if (runType == TYPE_WINDOWS_SCRIPT) {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.MenuItem_start_batch"), "*.bat", "*.cmd"));
						} else {
							fileChooser.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"), "*.exe", "*.bat", "*.lnk", "*.cmd"));	
						}
					}

					File startingPathFile = new File(startingPath);
					if (startingPathFile.exists()) {
						fileChooser.setInitialDirectory(startingPathFile);
					}

					File chosenFile = fileChooser.showOpenDialog(null);
					if (chosenFile != null) {
						appPathControllerOld.setText(chosenFile.getAbsolutePath());
						setApplicationPath(chosenFile.getAbsolutePath());
						Pref.get().setLastPathStartApp(chosenFile.getParent());
					}
					reEvaluateErrorLabel(errorLabel);
				}
			}, "...");

			appPathControllerOld.setText(getApplicationPath());
			// The listener is attached after setText, so the initial value does not fire it. Later
			// edits update applicationPath, refit the field and recheck the error label.
			appPathControllerOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setApplicationPath(newValue);
					appPathControllerOld.fit();
					reEvaluateErrorLabel(errorLabel);
				}
			});
			appPathControllerOld.setColor(colorSecond, color);
			Platform.runLater(() -> appPathControllerOld.fit());
			valueContainer.getChildren().add(appPathControllerOld);
			
		}
		line.getChildren().add(valueContainer);

		Label cmdPrefix = new Label(Messages.getString("StartApplicationAction.with_arguments")); //$NON-NLS-1$
		cmdPrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 0 0 0;-fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(cmdPrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		// The arguments field follows the same preference. Both variants write into commandLine,
		// which doAction parses on each run.
		if (Pref.get().shouldShowCodesAsTags()) {
			idField = new TextFieldWithVisualTagsSingleRow(value -> setCommandLine(value));
			idField.setColor(colorSecond, color);
			idField.setValue(getCommandLine());
			idContainer.getChildren().add(idField);

		} else {
			idFieldOld = new TextFieldWithTag();
			idFieldOld.setColor(colorSecond, color);
			idFieldOld.setText(getCommandLine());
			idFieldOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setCommandLine(newValue);
					idFieldOld.fit();
				}
			});
			Platform.runLater(() -> idFieldOld.fit());
			idContainer.getChildren().add(idFieldOld);
		}

		line.getChildren().add(idContainer);

		// Margins are set here only for parts that exist in this call; the Mac-script parts set
		// their own margins above.
		if (ifPrefix != null) {
			HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		}
		if (waitContainer != null) {
			HBox.setMargin(waitContainer, new Insets(topMargin, 0, bottomMargin, 0));
		}
		HBox.setMargin(cmdPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Linux application and shortcut codes fall to the default application text. Windows scripts
	 * share their text with the plain choice of the mode selector.
	 */
	private String getPathPrefix() {
		switch (getRunType()) {
		case TYPE_WINDOWS_EXECUTABLE:
			return Messages.getString("StartApplicationAction.prefix_application"); //$NON-NLS-1$
		case TYPE_WINDOWS_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_script"); //$NON-NLS-1$
		case TYPE_WINDOWS_LINK:
			return Messages.getString("StartApplicationAction.prefix_link"); //$NON-NLS-1$
		case TYPE_MAC_EXECUTABLE:
			return Messages.getString("StartApplicationAction.prefix_mac_application"); //$NON-NLS-1$
		case TYPE_MAC_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_bash_script"); //$NON-NLS-1$
		case TYPE_LINUX_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_bash_script"); //$NON-NLS-1$
		default:
			return Messages.getString("StartApplicationAction.prefix_application"); //$NON-NLS-1$
		}

	}
	@Override
	public Node getToolBoxCore() {
		// The toolbox holds, in this order, a visibility toggle, the docs link selected by
		// resetDocLink and a run control.
		return new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().addRun().build();
	}
}
