/*
 * Renames a file in place. The configured source path and new name are expanded with
 * StateStore.formatWithStateReplacement, and the source must be an existing regular file. The
 * target is resolved against the source's own parent directory, so the target value is a name
 * rather than a full path. The inline layout edits the two data slots through updateData callbacks
 * and is cached after its first build. Each failed check or move error is logged, and the action
 * returns without changing anything.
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

public class RenameFileAction extends BaseAction {

	public static String TYPE = "FILEIO_FILE_RENAME";
	
	// Contexts in which this action may be used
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
    private static final String KEY_TARGET = "kT";

    public RenameFileAction() {
    	setInfo("kActionType", TYPE);
    	setInfo("kName", "Rename File");
    	
    	setInfo("kMN", Messages.getString("MenuItem.File.rename_file")); // Menu Item Name
    	setInfo("kCI", 16);
    	setInfo("kColorIndex", 6);
    	setInfo("kIsEvent", false); 
    	setInfo("kIsEdit", false);
    	setInfo("kIsOnHoldReady", false);
    	
    	setInfo("orderNr", 0);
    	
    	addData(KEY_SOURCE, "");
    	addData(KEY_TARGET, "");
    }

    
    
	@Override
	public void doAction(LocalStates localStates) {
		
        // Emptiness is tested on the raw values before state replacement, so a value that is only
        // a placeholder passes this check.
        String source = (String) this.getData(KEY_SOURCE);
        String target = (String) this.getData(KEY_TARGET);
        
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
        	Logger.get().logError("File Input/Output", "Cannot rename file if source or target is not set, skipping action");
            return;
        }
        
        // formatWithStateReplacement
        source = StateStore.formatWithStateReplacement(source, localStates);
        target = StateStore.formatWithStateReplacement(target, localStates);

        
        File srcFile = new File(source);
        // A directory given as the source is refused here, because isFile is false for it.
        if(!srcFile.exists() || !srcFile.isFile()) {
        	Logger.get().logError("File Input/Output", "Cannot rename file because source does not exist or is not a file, skipping action [Source] " + source);
            return;
        }
        
        // getParentFile returns null for a bare name with no directory part, such as "notes.txt".
        // A relative source without a folder is therefore rejected.
        File parent = srcFile.getParentFile();
        if(parent == null) {
        	Logger.get().logError("File Input/Output", "Cannot rename file because source does not have a parent?!, skipping action");
            return;
        }
        
        // For example, source /data/in/a.txt with target b.txt resolves to /data/in/b.txt. A
        // target that already exists, whether file or folder, stops the action, so nothing is
        // overwritten.
        File targetFile = new File(parent, target);
        if(targetFile.exists()) {
        	Logger.get().logError("File Input/Output", "Cannot rename file because target already exists, skipping action");
            return;
        }
        
        try {
        	if (parent != null && !parent.exists()) { FileUtils.forceMkdir(parent); }
        	// Commons IO moveFile performs the move. Its failures arrive as exceptions and are
        	// logged with their message.
        	FileUtils.moveFile(srcFile, targetFile);
        }catch(Exception e) {
        	Logger.get().logError("File Input/Output", "Cannot rename file due to an error: "+e.getMessage());
            return;
        }
        
        return;
        
	}

	@Override
	public String writeLogLine() {
		String source = (String) this.getData(KEY_SOURCE);
		String target = (String) this.getData(KEY_TARGET);
		// The log line shows the raw source and target values, without state replacement.
		return "Rename file '"+source+"' to '"+target+"'";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
		
		// The layout is built once and reused from the inherited container field on later calls.
		if (container != null) { return container; }
		container = new InlineActionContainer(this);
		

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RenameFileAction.source_file_prefix"));
		
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.*");
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_SOURCE), extensions, (newValue) -> {
			this.updateData(KEY_SOURCE, (String)newValue);
		}, 1);

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("RenameFileAction.target_file_prefix"));
		// The target is entered as plain text, which matches doAction treating it as a name inside
		// the source's folder.
		container.addText(InlineActionContainer.SECTION_END, (String) this.getData(KEY_TARGET), (newValue) -> {
			this.updateData(KEY_TARGET, (String)newValue);
		});

		return container;
	}
	
}
