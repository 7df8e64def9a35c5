/*
 * Deletes a range of lines from a file as a configurable action. The constructor registers the
 * action's info entries and three string data slots: file path, start line and end line. The
 * inline layout edits those slots through updateData callbacks, and doAction reads them back when
 * run. At run time each slot is expanded with StateStore.formatWithStateReplacement against the
 * given LocalStates. The file must already exist and both line numbers must parse as integers
 * before FileUtil.removeLinesFromFile is called. Every failed check logs an error and returns
 * without touching the file.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.FileUtil;
import app.utils.StateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class RemoveLineFromFileAction extends BaseAction {


	private static final long serialVersionUID = 2967465891535660616L;
	public static String TYPE = "FILEIO_FILE_REMOVE_LINE";
	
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

    private static final String KEY_FILE = "kF";
    private static final String KEY_LINE_START = "kL1";
    private static final String KEY_LINE_END = "kL2";
    
    
    public RemoveLineFromFileAction() {
    	setInfo("kActionType", TYPE);
    	setInfo("kName", "Remove Line from File");
    	
    	setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_remove_file_from_line"));
    	setInfo("kCI", 16);
    	setInfo("kColorIndex", 6);
    	setInfo("kIsEvent", false); 
    	setInfo("kIsEdit", false);
    	setInfo("kIsOnHoldReady", false);
    	
    	setInfo("orderNr", 8);
    	setInfo("link_ref", "remove-lines-from-file");
    	
    	// Line numbers are stored as strings, so they can hold state placeholders that are
    	// resolved and parsed only in doAction. Both default to "1", so a fresh action names the
    	// range 1 to 1.
    	addData(KEY_FILE, "");
    	addData(KEY_LINE_START, "1");
    	addData(KEY_LINE_END, "1");
    }

	public String getFilePath() {
		return (String) getData(KEY_FILE);
	}
	public void setFilePath(String path) {
		this.updateData(KEY_FILE, path);
	}
    
	@Override
	public void doAction(LocalStates localStates) {

		String file = (String) this.getData(KEY_FILE);
		if (file == null || file.isEmpty()) {
			Logger.get().logError("File Input/Output", "Cannot remove a line from file if it is not set, skipping action");
            return;
		}

		// Replacement runs after the emptiness check, so a path that becomes empty only after
		// replacement is not caught above. It fails the exists check below instead.
		file = StateStore.formatWithStateReplacement(file, localStates);
        File storeToFile = new File(file);
        if (!storeToFile.exists()) {
        	Logger.get().logError("File Input/Output", "Cannot remove line from file if the file does not exist, skipping action");
            return;
        }
        
		// The start value is expanded before the blank test, so a placeholder that resolves to
		// whitespace is rejected with code (01) before any parsing.
		String lineNrStart = StateStore.formatWithStateReplacement((String) this.getData(KEY_LINE_START), localStates);
        if (lineNrStart == null || lineNrStart.isBlank()) {
        	Logger.get().logError("File Input/Output", "Cannot remove line from file if the line number is not a number (01)");
            return;
        }
        
        int line = 1;
        try {
        	// Trimming lets " 3 " parse to 3. Values such as "3.0", or numbers beyond int range,
        	// throw and are reported as (02).
        	line = Integer.parseInt(lineNrStart.trim());
        }catch(Exception e) {
        	Logger.get().logError("File Input/Output", "Cannot remove line from file if the line number is not a number (02)");
            return;
        }
        
		// The end line goes through the same two stages with codes (03) and (04), so each code
		// identifies which value failed and at which stage.
		String lineNrEnd = StateStore.formatWithStateReplacement((String) this.getData(KEY_LINE_END), localStates);
        if (lineNrEnd == null || lineNrEnd.isBlank()) {
        	Logger.get().logError("File Input/Output", "Cannot remove line from file if the line number is not a number (03)");
            return;
        }
        
        int lineEnd = 1;
        try {
        	lineEnd = Integer.parseInt(lineNrEnd.trim());
        }catch(Exception e) {
        	Logger.get().logError("File Input/Output", "Cannot remove line from file if the line number is not a number (04)");
            return;
        }
        
        // Start and end reach FileUtil exactly as parsed; this method checks neither their order
        // nor whether they fall inside the file.
        FileUtil.removeLinesFromFile(file, line, lineEnd);
        return;
        
	}
	
	@Override
	public String writeLogLine() {
		
		String file = (String) this.getData(KEY_FILE);
		// writeLogLine has no LocalStates to pass, so the line values are formatted with null,
		// while the file path is shown unexpanded.
		String linecount = StateStore.formatWithStateReplacement((String) this.getData(KEY_LINE_START), null);
		String linecount2 = StateStore.formatWithStateReplacement((String) this.getData(KEY_LINE_END), null);
		return "Remove lines from <" + linecount + "> to (including) <"+linecount2+">  from file '"+file+"'";

	}


	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
		
		// The layout is built once and kept in the inherited container field. Later calls return
		// the same controls, whose callbacks write straight back into the data slots.
		if (container != null) { return container; }
		container = new InlineActionContainer(this);
		

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RemoveLineFromFileAction.label_remove_line"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_LINE_START), (newvalue) -> {
			this.updateData(KEY_LINE_START, (String)newvalue);
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("RemoveLineFromFileAction.label_to_including"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_LINE_END), (newvalue) -> {
			this.updateData(KEY_LINE_END, (String)newvalue);
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("FileGetLineToValueAction.label_from_File"));
		
		// A single *.* pattern lets any file be chosen.
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.*");
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) this.getData(KEY_FILE), extensions, (newValue) ->{
				this.updateData(KEY_FILE, (String)newValue);
		}, 1);

		

		
		return container;
	}

}
