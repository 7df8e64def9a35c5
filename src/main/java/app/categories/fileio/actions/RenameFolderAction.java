/*
 * Renames a folder in place, mirroring the file rename action but requiring a directory as the
 * source. Source and target are expanded with StateStore.formatWithStateReplacement. The target is
 * resolved against the source folder's parent, and the action refuses to run if that target
 * already exists. Any missing parent of the target is created before Commons IO moves the
 * directory. The inline layout, cached after its first build, edits the source through a folder
 * control and the target through a text field.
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

public class RenameFolderAction extends BaseAction {

	public static String TYPE = "FILEIO_FOLDER_RENAME";
	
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

    public RenameFolderAction() {
    	setInfo("kActionType", TYPE);
    	setInfo("kName", "Rename Folder");
    	
    	setInfo("kMN", Messages.getString("MenuItem.Folder.rename_folder")); // Menu Item Name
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
		
        String source = (String) this.getData(KEY_SOURCE);
        String target = (String) this.getData(KEY_TARGET);

        // These checks run on the raw values; a placeholder that later expands to nothing is
        // caught only by the existence checks below.
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
        	Logger.get().logError("File Input/Output", "Cannot rename folder if source or target is not set, skipping action");
            return;
        }
        
        // formatWithStateReplacement
        source = StateStore.formatWithStateReplacement(source, localStates);
        target = StateStore.formatWithStateReplacement(target, localStates);

        
        File srcDir = new File(source);
        // A regular file given as the source is refused here, because isDirectory is false for it.
        if(!srcDir.exists() || !srcDir.isDirectory()) {
        	Logger.get().logError("File Input/Output", "Cannot rename folder because source does not exist or is not a folder, skipping action");
            return;
        }
        
        // The parent is null for a bare relative name, such as "old", and for a filesystem root,
        // so neither can be renamed.
        File parent = srcDir.getParentFile();
        if(parent == null) {
        	Logger.get().logError("File Input/Output", "Cannot rename folder because source does not have a parent?!, skipping action");
            return;
        }
        
        // For example, source /data/old with target new resolves to /data/new.
        File targetDir = new File(parent, target);
        if(targetDir.exists()) {
        	Logger.get().logError("File Input/Output", "Cannot rename folder because target already exists, skipping action");
            return;
        }
        
        try {
        	// A target with a separator, such as "archive/new", resolves to /data/archive/new. Its
        	// parent /data/archive may not exist yet, so forceMkdir creates it before the move.
        	File parentTarget = targetDir.getParentFile();
        	if (parentTarget != null && !parentTarget.exists()) { FileUtils.forceMkdir(parentTarget); }
        	// moveDirectory moves the whole tree. Its errors arrive as exceptions and are logged
        	// with their message.
        	FileUtils.moveDirectory(srcDir, targetDir);
        }catch(Exception e) {
        	Logger.get().logError("File Input/Output", "Cannot rename folder due to an error: "+e.getMessage());
            return;
        }
        
        return;
        
	}

	@Override
	public String writeLogLine() {
		String source = (String) this.getData(KEY_SOURCE);
		String target = (String) this.getData(KEY_TARGET);
		// The log line shows the raw values, without state replacement.
		return "Rename folder '"+source+"' to '"+target+"'";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
		
		// The layout is built once and reused from the inherited container field.
		if (container != null) { return container; }
		container = new InlineActionContainer(this);
		

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RenameFolderAction.source_folder_prefix"));

		container.addFolderValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_SOURCE), (newValue) -> {
				this.updateData(KEY_SOURCE, (String)newValue);
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("RenameFolderAction.target_name_prefix"));
		container.addText(InlineActionContainer.SECTION_END, (String) this.getData(KEY_TARGET), (newValue) -> {
			this.updateData(KEY_TARGET, (String)newValue);
		});
		
		return container;
	}
	
}
