/*
 * Copies one file from a source path to a destination that may be an existing folder or a full
 * file path, with optional overwrite. The source, the destination and a 0 or 1 overwrite flag live
 * in the inherited data map under short keys. doAction expands their placeholders through
 * StateStore before using them, and the layout's controls write changes straight back with
 * updateData. Errors and skipped copies are only logged.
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
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;

public class CopyFileAction extends BaseAction {
	// Basic info
	public static String TYPE = "FILEIO_FILE_COPY";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	/**
	 * Choices for the overwrite list, with key 0 for no and key 1 for yes; the chosen key is what
	 * gets stored under KEY_OVERWRITE.
	 */
	public static ArrayList<IntStringPair> options;
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		
		// Prepare options
		options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("Global.no")));
		options.add(new IntStringPair(1, Messages.getString("Global.yes")));
	}
	
	private static final String KEY_SOURCE = "kS";
	private static final String KEY_DEST = "kD";
	private static final String KEY_OVERWRITE = "kO";
	/**
	 * Registers display and ordering metadata with BaseAction and seeds the defaults: empty paths
	 * and overwrite off.
	 */
	public CopyFileAction() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Copy File");
		this.setInfo("kMN", Messages.getString("MenuItem.File.copy_file"));
		this.setInfo("kCI", 16);
		this.setInfo("kColorIndex", 6);
		this.setInfo("kIsEvent", false);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("orderNr", 6);
		this.addData(KEY_SOURCE, "");
		this.addData(KEY_DEST, "");
		this.addData(KEY_OVERWRITE, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String source = (String)this.getData(KEY_SOURCE);
		String dest = (String)this.getData(KEY_DEST);
		// Overwrite is on only when the stored value is 1.
		boolean overwrite = ((Integer)this.getData(KEY_OVERWRITE)) == 1;
		// Emptiness is checked on the raw values, before placeholders are expanded.
		if(source == null || source.isEmpty() || dest == null || dest.isEmpty()) {
			Logger.get().logError("File Input/Output", "Cannot copy file if source or destination is not set, skipping action");
			return;
		}
		source = StateStore.formatWithStateReplacement(source, localStates);
		dest = StateStore.formatWithStateReplacement(dest, localStates);
		
		File srcFile = new File(source);
		if(!srcFile.exists() || !srcFile.isFile()) {
			Logger.get().logError("File Input/Output", "Cannot copy file because source does not exist or is not a file, skipping action");
			return;
		}
		
		try {
			File destFile = new File(dest);
			// An existing folder as destination keeps the source's file name, so copying
			// /a/report.txt to the existing folder /b writes /b/report.txt.
			if(destFile.exists() && destFile.isDirectory()) {
				// Check if file with that name already exists in folder
				File target = new File(destFile, srcFile.getName());
				if(target.exists() && !overwrite) {
					Logger.get().logWarning("File Input/Output", "Destination folder already has a file with that name, nothing is copied.");
					return;
				}
				FileUtils.copyFile(srcFile, target);
			} else {
				// Create the parent folder of the destination if needed
				File parent = destFile.getParentFile();
				// In this branch dest is a file path; missing parent folders are created first,
				// and if forceMkdir fails it throws into the catch below.
				if(parent != null && !parent.exists()) {
					FileUtils.forceMkdir(parent);
				}
				if(!destFile.exists() || overwrite) {
					FileUtils.copyFile(srcFile, destFile);
				} else {
					Logger.get().logWarning("File Input/Output", "Destination file already exists, nothing is copied.");
				}
			}
		} catch (Exception e) {
			// Any failure, from creating folders or from the copy itself, is logged with the
			// exception message and ends the action.
			Logger.get().logError("File Input/Output", "Cannot copy file due to an error: " + e.getMessage());
		}
	}
	
	@Override
	public String writeLogLine() {
		String source = (String)this.getData(KEY_SOURCE);
		String dest = (String)this.getData(KEY_DEST);
		// Checked this way, a missing or non-Integer flag reads as no overwrite; the line shows
		// the paths as stored, with placeholders not expanded.
		boolean overwrite = Integer.valueOf(1).equals(this.getData(KEY_OVERWRITE));
		return "Copy file '" + source + "' to '" + dest + "'" + (overwrite ? " with overwrite" : "");
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The pane is built once and cached in the inherited container, so later calls return the
		// same pane.
		if(container != null) {return container;}
		container = new InlineActionContainer(this);
		// ------------------ Content ------------------------------------------
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CopyFileAction.file_prefix"));
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.*");
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String)this.getData(KEY_SOURCE), extensions, newValue -> {
			this.updateData(KEY_SOURCE, (String)newValue);
		}, 1);
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("CopyFileAction.destination_prefix"));
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String)this.getData(KEY_DEST), extensions, newValue -> {
			this.updateData(KEY_DEST, (String)newValue);
		}, 0);

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("CopyFileAction.overwrite_prefix"));
		// The list starts on the option whose key matches the stored flag and stores the key of
		// the selected option back.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer)this.getData(KEY_OVERWRITE), options), options, newValue -> {
			this.updateData(KEY_OVERWRITE, ((IntStringPair)newValue).getKey());
		});
		
		
		return container;
	}
}
