/*
 * Holds the settings for walking a folder, namely the folder path and whether nested folders
 * count, and turns them into a list of absolute paths through createFileCollection. doAction does
 * nothing itself, so the list exists only when something calls createFileCollection with the run's
 * LocalStates. The flat mode lists only the folder's own regular files. The nested mode walks the
 * tree depth-first in a sorted order and lists folders as well as files.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class IterateFilesFromFolderAction extends BaseAction {

	public static String TYPE = "FILEIO_ITERATE_FILES_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	private static final String KEY_FILE = "kF";
	private static final String KEY_INCLUDE_NESTED_FOLDER_CONTENTS = "kINFC";

	/**
	 * Holds the dropdown entries, whose keys 0 and 1 are the values stored under
	 * KEY_INCLUDE_NESTED_FOLDER_CONTENTS.
	 */
	private static ArrayList<IntStringPair> types;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

		types = new ArrayList<>();
		types.add(new IntStringPair(0, Messages.getString("IterateFilesFromFolderAction.type_this_folder_only")));
		types.add(new IntStringPair(1, Messages.getString("IterateFilesFromFolderAction.type_files_and_subfolder")));
	}

	public IterateFilesFromFolderAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Iterate Folder Contents");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_iterate_folder_contents")); //$NON-NLS-1$
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "iterate_file_contents");
		setInfo("orderNr", 9);

		addData(KEY_FILE, "");
		addData(KEY_INCLUDE_NESTED_FOLDER_CONTENTS, 0);// 0 - this folder only, 1 nested too
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);

		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
				IntStringPair.getFromIntValue((Integer) getData(KEY_INCLUDE_NESTED_FOLDER_CONTENTS), types), types, newvalue -> {
				updateData(KEY_INCLUDE_NESTED_FOLDER_CONTENTS,((IntStringPair)newvalue).getKey());
		});
		container.addFolderValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_FILE), newValue -> {
			updateData(KEY_FILE, (String) newValue);
		});
		return container;
	}

	/**
	 * The path is resolved with placeholders first; a missing path gives an empty list, and a path
	 * naming a single file gives a one-element list holding that file.
	 */
	public ArrayList<String> createFileCollection(LocalStates localStates) {

		ArrayList<String> result = new ArrayList<>();
		boolean isListSubFoldersAsWell = ((Integer) getData(KEY_INCLUDE_NESTED_FOLDER_CONTENTS)).intValue() == 1;
		String folder = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), localStates);
		File folderFile = new File(folder);
		if (folderFile.exists()) {
			if (folderFile.isDirectory()) {
				// Flat mode keeps only regular files, in whatever order listFiles returns them,
				// and skips subfolders entirely.
				if (isListSubFoldersAsWell == false) {
					File[] files = folderFile.listFiles();
					// listFiles gives null for a folder that can't be read; the result then stays empty.
					if (files == null)
						return result;
					for (File file : files) {
						if (file.isFile()) {
							result.add(file.getAbsolutePath());
						}
					}
				} else {
					listFilesRecursive(folderFile, result);
				}
			} else {
				result.add(folderFile.getAbsolutePath());
			}
		}

		return result;
	}

	/**
	 * Appends each folder's own path before its contents. For a root holding b.txt and folder A
	 * with x.txt, the result is root/A, root/A/x.txt, root/b.txt.
	 */
	private void listFilesRecursive(File folder, ArrayList<String> result) {
		File[] files = folder.listFiles();
		// listFiles gives null for a path that is not a directory or can't be read, and that
		// branch is skipped here.
		if (files == null)
			return;
		// folders first, then by name ignoring case
		Arrays.sort(files, (a, b) -> {
			if (a.isDirectory() && !b.isDirectory())
				return -1;
			if (!a.isDirectory() && b.isDirectory())
				return 1;
			return a.getName().compareToIgnoreCase(b.getName());
		});
		for (File file : files) {
			if (file.isFile()) {
				result.add(file.getAbsolutePath());
			} else if (file.isDirectory()) {
				result.add(file.getAbsolutePath());
				listFilesRecursive(file, result); // Recurse into subdirectory
			}
		}
	}

}
