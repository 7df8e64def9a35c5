/*
 * Fetches an image from a configured URL and sends it to devices as a button's permanent icon. The
 * URL text is stored under KEY_FILE and resolved with the run's local states. doAction hands the
 * work to a new thread. That thread saves the image as a PNG in the cache folder, scales it down
 * if either side is over 128, encodes it as base64, deletes the file and queues one update
 * package. buttonIndex, pageName and pagePath must be set through the setters before the action
 * runs, because the package is built from them.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.FileUtil;
import app.utils.ImageUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

public class SetIconWithUrlAction
extends 
BaseAction
{
	public static String TYPE = "SET_ICON_FROM_URL_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_FILE = "kF";

	private GridLocation buttonIndex = GridLocation.EMPTY;
	private String pageName = "";
	private String pagePath = "";


	public SetIconWithUrlAction()
	{
		setInfo("kActionType", 		TYPE);
		setInfo("kName", 				"Set Icon from Url");
		setInfo("kMN", 			Messages.getString("TouchObjectFrame.MenuItem_set_icon_from_url"));
		setInfo("kCI", 	13);
		setInfo("kColorIndex",		17);
		setInfo("kIsEvent", 			false);
		setInfo("kIsEdit", 	false);
		setInfo("kIsOnHoldReady", false);
		// Ties this action to a "url_to_icon" link reference, unlike RestoreOrignalVisualsAction,
		// which sets it empty.
		setInfo("link_ref", "url_to_icon");
		addData(KEY_FILE, "");
	}




	@Override
	public String writeLogLine() {
		// Resolves with no local states, so the logged URL can differ from the one doAction uses.
		String file = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), null);
		return "[Set Icon from URL] " + file;
	}

	@Override
	public void doAction(LocalStates localStates) 
	{
		// Uses this run's local states, so the URL can change from run to run.
		String urlpath = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), localStates);
		if(urlpath == null || urlpath.isEmpty()) {
			Logger.get().logError("Visuals", "Cannot set icon from url when no url has been set, skipping action");
			return;
		}
		// Loading and encoding happen off the caller's thread, so doAction returns at once and
		// failures are only logged.
		Thread t = new Thread(() -> {
			Image img = new Image(urlpath);
			if(img != null) {
				Random rnd = new Random();
				// The name joins the current epoch milliseconds, an underscore and a random number
				// from 0 to 999999, which keeps concurrent runs from writing the same cache file.
				String filename = new Date().getTime() + "_" + rnd.nextInt(1000000)+".png";
				String filepath = Api.getCacheFolder() + File.separator + filename;
				File file = new File(filepath);
				ImageUtils.imageToFile(img, file, "png");
				
				// A missing file after writing is treated as the URL not giving an image.
				if(!file.exists()) {
					Logger.get().logError("Visuals", "Failed setting icon from url, seems url does not translate to image: "+urlpath);
					return;
				}
				// Scale large images down to the maximum button icon size
				if(img.getWidth() > 128 || img.getHeight() > 128) {
					try {
						// The scaled image overwrites the same file. If that fails, the stack
						// trace is printed and the unscaled file is sent.
						Thumbnails.of(file).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				String base64Image = FileUtil.fileToBase64String(file);
				// The file is deleted once encoded, so nothing stays in the cache. Devices get the
				// bytes inline and the generated name under "imagename".
				file.delete();
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonIconPermanent");
				changeObject.put("btnX", this.buttonIndex.x);
				changeObject.put("btnY", this.buttonIndex.y);
				changeObject.put("btnIcon64", base64Image);
				changeObject.put("pageTitle", pageName);
				changeObject.put("imagename", filename);
				DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
				updateThread.setPagePath(pagePath);
				updateThread.addPackage(changeObject);
				updateThread.start();
				Logger.get().log("Visuals", "New image from url is send to devices ("+urlpath+")");
			}
			else {
				Logger.get().logError("Visuals", "Could not load the url to image: "+urlpath);
			}
		});
		t.start();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{
		// Built once and reused. The text field writes each edit straight into data.
		if(container != null) return container;
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetIconWithUrlAction.prefix"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_FILE), (newvalue) -> {updateData(KEY_FILE, (String) newvalue);});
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


	/**
	 * The name is stored as Tools' path-free page title and sent as "pageTitle" in the package.
	 */
	public void setPageName(String pageName, MobileConnection m) {
		this.pageName = Tools.backwardsCompatiblePageTitleWithoutPath(pageName, m);
	}


	public String getPagePath() {
		return pagePath;
	}


	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}


}
