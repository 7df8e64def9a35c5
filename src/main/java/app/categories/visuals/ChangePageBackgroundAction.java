/*
 * Sends a device an updatePageBackground package that names a chosen image file for a page. The
 * file path is stored under KEY_FILE and edited through the layout's file field. doAction resolves
 * state placeholders in the path, checks that the file exists, hashes it and hands a JSON package
 * to a newly started DeviceUpdateWithPackageThread. Callers set pageName and pagePath separately,
 * and doAction copies them into the package and the thread, so set them before it runs.
 */
package app.categories.visuals;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.ImageUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ChangePageBackgroundAction extends BaseAction {
	
	public static String TYPE = "SET_PAGE_BACKGROUND_FROM_FILE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	private static final String KEY_FILE = "kF";
	
	private String pageName = "";
	private String pagePath = "";
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);
	}
	
	public ChangePageBackgroundAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Page Background");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_change_page_background"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 17);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		setInfo("link_ref", "visuals-page-background-image");
		
		// The path starts empty, so doAction logs an error and skips until a path is chosen.
		addData(KEY_FILE, "");
	}
	
	@Override
	public String writeLogLine() {
		// Passes null for the local states, unlike doAction, which passes the caller's states.
		String file = StateStore.formatWithStateReplacement((String)getData(KEY_FILE), null);
		return "[Change Page Background to] "+file;
	}
	
	
	public File getFile() {
		String file = StateStore.formatWithStateReplacement((String)getData(KEY_FILE), null);
		File f = new File(file);
		// Returns null when the resolved path does not exist, so callers must check the result.
		if(f.exists()) {
			return f;
		}
		return null;
	}
	
	
	public void setFilePath(String filepath) {
		updateData(KEY_FILE, filepath);
	}
	
	
	public void doAction(LocalStates localStates, MobileConnection mc) {
		
		String urlpath = StateStore.formatWithStateReplacement((String)getData(KEY_FILE), localStates);
		if(urlpath == null || urlpath.isEmpty()) {
			Logger.get().logError("Visuals", "Cannot set page background if no file has been set, skipping action");
			return;
		}
		File f = new File(urlpath);
		if(!f.exists()) {
			Logger.get().logError("Visuals", "Cannot set page background if file does not exist, skipping action");
			return;
		}
		
		// The hash becomes the image name the device is told to use. A blank hash stops the action
		// before any thread is created.
		String hash = ImageUtils.getHash(urlpath);
		if(hash.isBlank()) {
			Logger.get().logError("Visuals", "Something went wrong, skipping action");
			return;
		}
		
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.setPagePath(pagePath);
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "updatePageBackground"); 
		changeObject.put("btnX", -1);
		changeObject.put("btnY", -1);
		// Only a lower-case .jpg suffix picks the .jpg name. For example, photo.JPG or photo.jpeg
		// both produce hash+".png".
		if(urlpath.endsWith(".jpg")) {
			changeObject.put("backgroundImageName", hash+".jpg");
		}else {
			changeObject.put("backgroundImageName", hash+".png");
		}
		changeObject.put("pageTitle", this.pageName);
		
		// The package is queued before start, so the thread already holds it when it begins.
		updateThread.addPackage(changeObject);
		updateThread.start();
		
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		
		// Delegates with a null connection, and the two-argument doAction never reads mc.
		this.doAction(localStates, null);
		
	}
	
	@Override
	public Pane getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		// The container is built once and reused, so later calls ignore their arguments and return
		// the first layout.
		if(container != null) {
			return container;
		}
		
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangePageBackgroundAction.prefix"));
		
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.png");
		extensions.add("*.jpg");
		// The picker offers only *.png and *.jpg, and each edit writes straight into KEY_FILE.
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String)getData(KEY_FILE), extensions, (newValue) -> {
			this.updateData(KEY_FILE, (String)newValue);
		}, 1);

		
		return container;
	}
	
	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName, MobileConnection m) {
		// Stores the title as converted by Tools.backwardsCompatiblePageTitleWithoutPath with m,
		// not the raw argument.
		this.pageName = Tools.backwardsCompatiblePageTitleWithoutPath(pageName, m);
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	
}
