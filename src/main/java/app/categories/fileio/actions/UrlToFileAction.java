/*
 * Downloads the content at a URL and stores it as UTF-8 text in an existing file, replacing that
 * file's previous content. doAction expands the file path and URL with
 * StateStore.formatWithStateReplacement and requires the file to exist. It then fetches the body
 * with HttpUtils.doGetRequestUtf8, turns escaped line-break sequences into real ones, and writes
 * the result with Commons IO. The inline layout edits the URL and file slots through updateData
 * callbacks. Any failed check or write error is logged, and the action stops.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;

public class UrlToFileAction extends BaseAction {

	public static String TYPE = "FILEIO_URL_TO_FILE_ACTION";
	public static String MENU_ITEM_NAME = "";
	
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
    private static final String KEY_URL = "kU";

    
    public UrlToFileAction() {
    	setInfo("kActionType", TYPE);
    	setInfo("kName", "Url to file");
    	
    	setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_file")); // Menu Item Name
    	setInfo("kCI", 16);
    	setInfo("kColorIndex", 6);
    	setInfo("kIsEvent", false); 
    	setInfo("kIsEdit", false);
    	setInfo("kIsOnHoldReady", false);
    	
    	setInfo("link_ref", "url_to_file");
    	
    	setInfo("orderNr", 9);
    	
    	addData(KEY_FILE, "");
    	addData(KEY_URL, "");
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
			Logger.get().logError("File Input/Output", "Cannot write url content to a file when no file has been set, skipping action");
            return;
		}
        
		file = StateStore.formatWithStateReplacement(file, localStates);
        File storeToFile = new File(file);
        // The target file must already exist; this action never creates it, it only writes into
        // it.
        if (!storeToFile.exists()) {
        	Logger.get().logError("File Input/Output", "Cannot write url content to a file that does not exist, skipping action");
            return;
        }
        
		String url = (String) this.getData(KEY_URL);
		if (url == null || url.isEmpty()) {
			Logger.get().logError("File Input/Output", "Cannot write url content to a file when no url has been set, skipping action");
            return;
		}
		
		// The URL is checked for emptiness before replacement and expanded only afterwards, the
		// same order used for the file path.
		url = StateStore.formatWithStateReplacement(url, localStates);
		String result = HttpUtils.doGetRequestUtf8(url);
		
		// The first pattern matches the literal four characters backslash, r, backslash, n and
		// replaces them with a real CRLF. The second turns a remaining literal backslash-n into a
		// newline. The CRLF pass must run first; otherwise the newline pass would leave a stray
		// literal backslash-r. For example, the text a\r\nb becomes a, CRLF, b.
		result = result.replaceAll("\\\\r\\\\n", "\r\n");
		result = result.replaceAll("\\\\n", "\n");
		
		try {
			// Without an append flag, writeStringToFile replaces the file's whole content with the
			// downloaded text.
			FileUtils.writeStringToFile(storeToFile, result, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.get().logError("Actions", "File ("+file+") writing error. Cannot write to file. (Error code 2)");
			return;
			
		}
		
		return;
        
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
		
		// A new container is built on every call and held in a local variable, not cached in the
		// inherited container field as the other file actions do.
		InlineActionContainer container = new InlineActionContainer(this);
		

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("UrlToFileAction.download_content"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_URL), (newvalue) -> {
			this.updateData(KEY_URL, (String)newvalue);
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("UrlToFileAction.prefex_to_file"));

		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.*");
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) this.getData(KEY_FILE), extensions, (newValue) ->{
				this.updateData(KEY_FILE, (String)newValue);
		}, 0);

		
		return container;
	}

}
