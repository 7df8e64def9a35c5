/*
 * Copies a whole folder to a new location that must not exist yet. The source and destination
 * paths live in the inherited data map and are expanded through StateStore in doAction. They are
 * edited through two folder pickers that write back with updateData. Every failure is logged and
 * ends the action without a copy being started.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;

public class CopyFolderAction extends BaseAction {
	// Basic info
	public static String TYPE = "FILEIO_FOLDER_COPY";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	private static final String KEY_SOURCE = "kS";
	private static final String KEY_DEST = "kD";
	/**
	 * Registers menu and ordering metadata with BaseAction and starts with both paths empty.
	 */
	public CopyFolderAction() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Copy Folder");
		this.setInfo("kMN", Messages.getString("MenuItem.Folder.copy_folder"));
		this.setInfo("kCI", 16);
		this.setInfo("kColorIndex", 6);
		this.setInfo("kIsEvent", false);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("orderNr", 7);
		this.addData(KEY_SOURCE, "");
		this.addData(KEY_DEST, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String source = (String)this.getData(KEY_SOURCE);
		String dest = (String)this.getData(KEY_DEST);
		// Checked on the raw values, before placeholders are expanded.
		if(source == null || source.isEmpty() || dest == null || dest.isEmpty()) {
			Logger.get().logError("File Input/Output", "Cannot copy folder if source or destination is not set, skipping action");
			return;
		}
		source = StateStore.formatWithStateReplacement(source, localStates);
		dest = StateStore.formatWithStateReplacement(dest, localStates);
		
		File srcDir = new File(source);
		if(!srcDir.exists() || !srcDir.isDirectory()) {
			Logger.get().logError("File Input/Output", "Cannot copy folder because source does not exist or is not a folder, skipping action");
			return;
		}

		File destFolder = new File(dest);
		// The copy only goes to a fresh path: with source /a/data and destination /b/data, /b/data
		// must be absent, and copyDirectory then creates it with the contents of /a/data.
		if (destFolder.exists()) {
			Logger.get().logError("File Input/Output", "Cannot copy folder because the destination folder already exists, skipping action");
			return;
		}

		try {
			FileUtils.copyDirectory(srcDir, destFolder);
		} catch (Exception e) {
			Logger.get().logError("File Input/Output", "Cannot copy folder due to an error: " + e.getMessage());
		}
	}
	
	@Override
	public String writeLogLine() {
		String source = (String)this.getData(KEY_SOURCE);
		String dest = (String)this.getData(KEY_DEST);
		// Logs the paths as stored, with placeholders not expanded.
		return "Copy folder '" + source + "' to '" + dest + "'";
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The pane is built once and reused on later calls.
		if(container != null) {return container;}
		container = new InlineActionContainer(this);
		// ------------------ Content ------------------------------------------
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CopyFolderAction.prefix_source_folder"));
		container.addFolderValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String)this.getData(KEY_SOURCE), newValue -> {
			this.updateData(KEY_SOURCE, (String)newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("CopyFolderAction.prefix_target_folder"));
		container.addFolderValueEnabled(InlineActionContainer.SECTION_END, (String)this.getData(KEY_DEST), newValue -> {
			this.updateData(KEY_DEST, (String)newValue);
		});
		
		return container;
	}
}
