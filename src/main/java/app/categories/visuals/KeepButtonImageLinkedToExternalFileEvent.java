/*
 * Listens for file-change messages. When the changed file's absolute path matches the configured
 * path, it reads the file, encodes it as base64 and pushes it to devices as the icon of the button
 * at the given coordinates. The path is stored in data under KEY_FILE and resolved through
 * StateStore each time it is read. sendImage takes page and coordinates from its caller;
 * buttonIndex and pageName are only held for their getters and setters.
 */
package app.categories.visuals;

import app.categories.fileio.msg.FileChangedMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.utils.FileUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class KeepButtonImageLinkedToExternalFileEvent
extends 
BaseAction
{

	private static final long serialVersionUID = 133068848602545834L;
	public static String TYPE = "KEEP_ICON_AS_FILE_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);

	}

	private static final String KEY_FILE = "kF";

	/**
	 * Set by setButtonIndex. evaluate and sendImage use the x and y they are given rather than
	 * this field.
	 */
	private GridLocation buttonIndex = GridLocation.EMPTY;
	private String pageName = "";


	public KeepButtonImageLinkedToExternalFileEvent()
	{
		setInfo("kActionType", 		TYPE);
		setInfo("kName", 				"Keep Icon same as File");
		setInfo("kMN", 			Messages.getString("TouchObjectFrame.MenuItem_keep_icon_same_as_file"));
		setInfo("kCI", 	13);
		setInfo("kColorIndex",		0);
		setInfo("kIsEvent", 			true);
		setInfo("kIsEdit", 	false);
		setInfo("kIsOnHoldReady", false);
		addData(KEY_FILE, "");
	}


	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) 
	{
		// Any other kind of trigger is ignored. The instanceof test already rules out null, so the
		// inner null check always passes.
		if(trigger instanceof FileChangedMsg) {
			FileChangedMsg triggerMsg = (FileChangedMsg) trigger;
			if(triggerMsg != null) {
				// The match ignores case and compares against the state-resolved path. For
				// example, "C:\Img\a.png" matches a change reported as "c:\img\A.PNG".
				if(getFilePath().equalsIgnoreCase(triggerMsg.getFile().getAbsolutePath())) {
					this.sendImage(page, x, y, mobileConnection);
				}
			}
		}
		// Returns 2 whether or not the file matched.
		return EVAL_NOT_TRIGGERED;
	}
	
	public void sendImage(TemplatePage page, int x, int y, MobileConnection mobileConnection) {
		// A null or blank resolved path returns early, so no package is sent.
		if(this.getFilePath() == null || this.getFilePath().isBlank()) return;
		String base64Image = FileUtil.fileToBase64String(new File(this.getFilePath()));
		JSONObject changeObject = new JSONObject();
		// The icon is sent inline as base64, together with the button position and page title, so
		// devices can locate the button.
		changeObject.put("type", "updateButtonIcon64");
		changeObject.put("btnX", x);
		changeObject.put("btnY", y);
		changeObject.put("btnIcon64", base64Image);
		changeObject.put("pageTitle", page.getTitle());
		
		// The update runs on its own thread, so evaluate returns without waiting for delivery.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.addPackage(changeObject);
		updateThread.setPagePath(page.getPath());
		updateThread.start();
	}

	@Override
	public String writeLogLine() {
		// Resolves states with no LocalStates, the same way getFilePath does.
		String file = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), null);
		return "[Keep Icon same as File] " + file;
	}
	
	@Override
	public void doAction(LocalStates localStates) 
	{
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{
		// The container is built once and then reused. Its file field writes edits straight into
		// data, so the stored path stays current.
		if(container != null) return container;
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("KeepButtonImageLinkedToExternalFileAction.prefix"));
		container.addFile(InlineActionContainer.SECTION_END, (String) getData(KEY_FILE), (newvalue) -> {updateData(KEY_FILE, (String) newvalue);});
		return container;
	}

	public GridLocation getButtonIndex() {
		return buttonIndex;
	}


	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}



	public String getPageName() {
		return pageName;
	}


	public void setPageName(String pageName, MobileConnection m) {
		// The incoming name is stored only after Tools converts it to a page title without a path.
		this.pageName = Tools.backwardsCompatiblePageTitleWithoutPath(pageName, m);
	}
	
	public String getFilePath() 
	{
		return StateStore.formatWithStateReplacement((String) getData(KEY_FILE), null);
	}
	
	public void setFilePath(String path) 
	{
		updateData(KEY_FILE, path);
	}

}
