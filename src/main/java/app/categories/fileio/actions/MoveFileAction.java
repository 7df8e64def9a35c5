/*
 * Moves one file into a destination folder, keeping its file name. doAction checks the settings,
 * resolves placeholders, validates the source and the destination, creates the folder if needed,
 * refuses to overwrite an existing file and then moves it. Every failure is logged with the paths
 * involved and ends the action without throwing. The inline layout is built once and cached, and
 * its file and folder pickers write straight into the stored settings.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;

public class MoveFileAction extends BaseAction {

	public static String TYPE = "FILEIO_FILE_MOVE_TO_FOLDER";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_DEST_FOLDER = "kD";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public MoveFileAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Move File To Folder");
		setInfo("kMN", Messages.getString("MenuItem.File.move_file")); //$NON-NLS-1$
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 0);

		addData(KEY_SOURCE, "");
		addData(KEY_DEST_FOLDER, "");
	}

	@Override
	public void doAction(LocalStates localStates) {

		String source = (String) getData(KEY_SOURCE);
		String destFolder = (String) getData(KEY_DEST_FOLDER);

		// This emptiness check runs on the raw templates, before placeholders are resolved, so the
		// logged values show the unresolved text.
		if (source == null || source.isEmpty() || destFolder == null || destFolder.isEmpty()) {
			Logger.get().logError("File Input/Output",
					"Cannot move file if source or destination folder is not set, skipping action");
			Logger.get().logError("File Input/Output", "Source: " + source);
			Logger.get().logError("File Input/Output", "Destination Folder: " + destFolder);
			return;
		}

		source = StateStore.formatWithStateReplacement(source, localStates);
		destFolder = StateStore.formatWithStateReplacement(destFolder, localStates);

		File srcFile = new File(source);
		if (!srcFile.exists() || !srcFile.isFile()) {
			Logger.get().logError("File Input/Output",
					"Cannot move file because source does not exist or is not a file, skipping action");
			Logger.get().logError("File Input/Output", "Source: " + srcFile.getAbsolutePath());
			Logger.get().logError("File Input/Output", "Destination Folder: " + destFolder);
			return;
		}

		File destDir = new File(destFolder);
		// A destination that doesn't exist yet is allowed here; only an existing non-folder is
		// rejected.
		if (destDir.exists() && !destDir.isDirectory()) {
			Logger.get().logError("File Input/Output",
					"Cannot move file because destination exists but is not a folder, skipping action");
			Logger.get().logError("File Input/Output", "Source: " + srcFile.getAbsolutePath());
			Logger.get().logError("File Input/Output", "Destination Folder: " + destDir.getAbsolutePath());
			return;
		}

		try {

			if (!destDir.exists()) {
				// forceMkdir also creates any missing parent folders.
				FileUtils.forceMkdir(destDir);
			}

			File targetFile = new File(destDir, srcFile.getName());

			// An existing target is never overwritten; the action logs the error and stops,
			// leaving the source where it was.
			if (targetFile.exists()) {
				Logger.get().logError("File Input/Output",
						"Cannot move file because target already exists, skipping action");
				Logger.get().logError("File Input/Output", "Source: " + srcFile.getAbsolutePath());
				Logger.get().logError("File Input/Output", "Target file: " + targetFile.getAbsolutePath());
				return;
			}

			// Commons IO moves by renaming when it can, and by copying and then deleting the
			// source otherwise.
			FileUtils.moveFile(srcFile, targetFile);

		} catch (Exception e) {
			// Any exception, including a failure to create the folder, is caught and logged, so
			// the action never throws.
			Logger.get().logError("File Input/Output", "Cannot move file due to an error: " + e.getMessage());
		}
	}

	@Override
	public String writeLogLine() {
		// Both paths are logged as stored, with placeholders unresolved.
		String source = (String) getData(KEY_SOURCE);
		String dest = (String) getData(KEY_DEST_FOLDER);
		return "Move file '" + source + "' to folder '" + dest + "'";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The first built container is reused, so later calls ignore their layout arguments.
		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("MoveFileAction.prefix_file"));

		ArrayList<String> extensions = new ArrayList<>();
		extensions.add("*.*");

		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SOURCE), extensions, newValue -> {
			updateData(KEY_SOURCE, (String) newValue);
		}, 1);

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("MoveFileAction.prefix_folder"));

		container.addFolderValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_DEST_FOLDER), newValue -> {
			updateData(KEY_DEST_FOLDER, (String) newValue);
		});

		return container;
	}

}
