/*
 * Creates an empty file at a path kept in the action's data map under KEY_FILE. The path may
 * contain state placeholders, which StateStore.formatWithStateReplacement resolves: doAction
 * passes the run's LocalStates, while writeLogLine passes null. The constructor registers metadata
 * through setInfo and seeds the path as an empty string. getFilePath, setFilePath and the inline
 * editor all read and write that same KEY_FILE entry. The layout is built once and cached in
 * container.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class CreateFileAction extends BaseAction {

	/**
	 * Same string the constructor registers under "kActionType".
	 */
	public static String TYPE = "CREATE_FILE_ACTION";
	public static String MENU_ITEM_NAME = "";
	/**
	 * Filled once by the static initializer and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);

		IS_ALLOWED_IN.add(10);

		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_FILE = "kF";

	/**
	 * Constructor.
	 */
	public CreateFileAction() {
		super();

		setInfo("kActionType", TYPE);
		setInfo("kName", "Create file");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_create_file"));
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "create_file");
		setInfo("orderNr", 1);

		// Seeding "" means doAction on a fresh action takes the empty-path branch, which logs and
		// skips instead of creating a file.
		addData(KEY_FILE, "");

	}

	public String getFilePath() {
		return (String) getData(KEY_FILE);
	}

	public void setFilePath(String path) {
		updateData(KEY_FILE, path);
	}

	@Override
	public String writeLogLine() {
		// Passes null instead of run-time LocalStates, so the log line is built without any run's
		// states.
		String file = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), null);

		return "[Create File] " + file;
	}

	@Override
	public void doAction(LocalStates localStates) {
		String file = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), localStates);
		// A null or empty resolved path falls to the else branch, which logs an error and returns.
		if (file != null && !file.isEmpty()) {
			File storeToFile = new File(file);

			// cannot create a file that already exists
			if (storeToFile.exists()) {
				Logger.get().logError("File Input/Output",
						"Cannot create a file that already exists, skipping action");
				return;
			}

			// createNewFile throws IOException when the parent directory is missing or not
			// writable; the error is logged, not rethrown, so the caller carries on.
			try {
				storeToFile.createNewFile();
			} catch (IOException e) {
				Logger.get().logError("Actions", "File (" + file + ") writing error. Cannot write to file. (Error code 2)");
			}
		} else {
			Logger.get().logError("File Input/Output", "Cannot create a file when no file name/path has been set, skipping action");
			return;
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// create the root container that will hold the text, buttons and input elements
		if (container != null) {
			// Repeat calls return the first container, so the layout is built only once per
			// action.
			return container;
		}

		container = new app.core.api.InlineActionContainer(this);

		// Prefix label, then a file field whose callback writes each new value straight into
		// KEY_FILE, the entry doAction and writeLogLine read.
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CreateFileAction.prefix")); // prefix
		// filePath input with buttons
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_FILE), null, (newFile) -> updateData(KEY_FILE, (String) newFile), 2);

		return container;
	}

}
