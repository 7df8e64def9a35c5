/*
 * Puts one file onto the system clipboard as a file list using AWT, with the file named by a
 * stored path that may contain state placeholders. getActionLayout lets the user pick any file and
 * writes the chosen path under KEY_IMAGE_PATH. doAction reads that path, resolves placeholders
 * against the passed local states and copies the file if it exists.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TransferableFiles;
import app.frames.Messages;
import app.utils.StateStore;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

public class CopyFileToClipboardAction extends BaseAction{

	private static final long serialVersionUID = -1747413436726025631L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	public static final String TYPE = "COPY_FILE_CLIPBOARD";
	/**
	 * Data key holding the raw file path as entered, before any placeholder replacement; it starts
	 * empty.
	 */
	private static final String KEY_IMAGE_PATH = "KEY_IP";
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public CopyFileToClipboardAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Copy file to clipboard");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_file_to_clipboard"));
		setInfo("kCI", 5002);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "file_to_clipboard");
		addData(KEY_IMAGE_PATH, "");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		String filePath = (String) getData(KEY_IMAGE_PATH);
		// Replace internal states
		filePath = StateStore.formatWithStateReplacement(filePath, localStates);
		// A path that does not resolve to an existing file is only logged as an error, and the
		// clipboard is left unchanged.
		File file = new File(filePath);
		if(file.exists()) {
	        List<File> files = new ArrayList<>();
	        files.add(new File(filePath));
	        // The file is wrapped in a one-element list because TransferableFiles is built from a
	        // list of files.
	        TransferableFiles trans = new TransferableFiles(files);
	       
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// A null owner means no callback is made when another program later replaces the
			// clipboard contents.
			clipboard.setContents(trans, null);
			Logger.get().log("Action Flow","Copied file " + filePath + " to clipboard");
		}else {
			Logger.get().logError("Actions", "File does not exist. Cannot copy image to the clipboard.");

		}
	}
	

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		ArrayList<String> extensions = new ArrayList<String>();
		// The pattern "*.*" lets the file chooser accept any file type.
		extensions.add("*.*");
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CopyFileToClipboardAction.prefix_copy_file"));
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_IMAGE_PATH),extensions, (newValue)->{
			updateData(KEY_IMAGE_PATH, (String)newValue);
		}, 1);
			
		return container;
	}

}
