/*
 * Inserts a text line into an existing file, or replaces one line in it, at a 1-based line number.
 * The file path, the line number and the text may all contain placeholders, which are resolved
 * against the run's LocalStates before use. The whole file is read into a list, changed in memory
 * and written back in one go as UTF-8. The inline layout offers an insert/replace choice, a file
 * picker, a line-number field and a text area, each writing its value straight into the action's
 * data.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

public class InsertOrReplaceLineInFileAction extends BaseAction {

	public static String TYPE = "FILEIO_INSERT_REPLACE_LINE_IN_FILE_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	/**
	 * Holds 1 for insert or 2 for replace, matching the keys in options.
	 */
	private static final String KEY_OPTION = "kO";
	private static final String KEY_FILE = "kF";
	private static final String KEY_LINENUMBER = "kLN";
	private static final String KEY_CONTENT = "kC";
	private static final String KEY_VALUE = "kV";

	private static ArrayList<IntStringPair> options;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

		options = new ArrayList<>();
		options.add(new IntStringPair(1, Messages.getString("Generic.insert")));
		options.add(new IntStringPair(2, Messages.getString("Generic.replace")));
	}

	public InsertOrReplaceLineInFileAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Replace/Insert Line in File");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_replace_insert_line_in_file")); //$NON-NLS-1$
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "insert_replace_line_in_file");
		setInfo("orderNr", 9);

		addData(KEY_OPTION, 1);
		addData(KEY_FILE, "");
		addData(KEY_LINENUMBER, "");
		addData(KEY_CONTENT, "");
		addData(KEY_VALUE, "");
	}

	public String getFilePath() {
		return (String) getData(KEY_FILE);
	}

	public void setFilePath(String path) {
		updateData(KEY_FILE, path);
	}

	@Override
	public void doAction(LocalStates localStates) {
		int option = (Integer) getData(KEY_OPTION);
		String file = (String) getData(KEY_FILE);

		if (file == null || file.isEmpty()) {
			Logger.get().logError("File Input/Output",
					"Cannot replace/insert content to a file when no file has been set, skipping action");
			return;
		}

		file = StateStore.formatWithStateReplacement(file, localStates);

		File storeToFile = new File(file);
		if (!storeToFile.exists()) {
			Logger.get().logError("File Input/Output",
					"Cannot replace/insert content to a file that does not exist, skipping action");
			return;
		}

		// The line number is kept as text, so it is resolved first and then parsed; non-numeric
		// input leaves -1 and is rejected here, while 0 passes this check and is rejected after
		// the shift to a 0-based index.
		String lineNumberStr = StateStore.formatWithStateReplacement((String) getData(KEY_LINENUMBER), localStates);
		int lineNumber = -1;
		try {
			lineNumber = Integer.parseInt(lineNumberStr);
		} catch (Exception e) {

		}
		if (lineNumber < 0) {
			Logger.get().logError("File Input/Output",
					"Cannot replace/insert content to a file when the line number is not valid, skipping action");
			return;
		}

		String content = StateStore.formatWithStateReplacement((String) getData(KEY_CONTENT), localStates);

		List<String> lines = null;
		try {
			// readAllLines decodes the file as UTF-8 and keeps every line in memory.
			lines = Files.readAllLines(Paths.get(file));
			// line numbers are 1-based for the user
			lineNumber--;
			// With a 3-line file, input 4 gives index 3, which equals the size and is allowed, so
			// insert appends a new last line; input 5 gives index 4 and is rejected.
			if (lineNumber < 0 || lineNumber > lines.size()) {
				Logger.get().logError("File Input/Output",
						"Cannot replace/insert content to a file because the line number is not present in file, skipping action");
				return;
			}
			switch (option) {
			case 1:
				lines.add(lineNumber, content);
				break;
			case 2:
				// Replace needs an existing line, so the append position allowed above (index
				// equal to the size) is rejected here.
				if (lineNumber >= lines.size()) {
					Logger.get().logError("File Input/Output",
							"Cannot replace/insert content to a file because the line number is not present in file, skipping action");
					return;
				}
				lines.set(lineNumber, content);
				break;
			default:
				Logger.get().logError("File Input/Output",
						"Cannot replace/insert content, no replace or insert chosen, skipping action");
				break;
			}

			// Lines are joined with the platform separator and written without a trailing
			// separator, overwriting the whole file.
			String text = String.join(System.lineSeparator(), lines);
			Files.writeString(Paths.get(file), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.get().logError("File Input/Output",
					"Cannot replace/insert content to a file. Failed to get file contents, skipping action");
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// A new container is built on each call and is not cached.
		InlineActionContainer container = new InlineActionContainer(this);

		// The dropdown preselects the option whose key equals the stored KEY_OPTION value.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_OPTION), options), options, newvalue -> {
			updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("InsertOrReplaceLineInFileAction.label_in_file")); //$NON-NLS-1$

		ArrayList<String> extensions = new ArrayList<>();
		extensions.add("*.*");
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_FILE), extensions, newValue -> {
			updateData(KEY_FILE, (String) newValue);
		}, 1);

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("InsertOrReplaceLineInFileAction.label_line_number") ); //$NON-NLS-1$
		// A plain text field, so the line number may hold placeholders that are resolved only when
		// the action runs.
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_LINENUMBER), newvalue -> {
			updateData(KEY_LINENUMBER, (String) newvalue);
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("InsertOrReplaceLineInFileAction.label_the_text")); //$NON-NLS-1$
		container.addTextArea(InlineActionContainer.SECTION_END, (String) getData(KEY_CONTENT), newvalue -> {
			updateData(KEY_CONTENT, (String) newvalue);
		}, newHeight -> {

		}, true);

		return container;
	}

}
