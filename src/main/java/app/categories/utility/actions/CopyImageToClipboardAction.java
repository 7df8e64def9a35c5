/*
 * Copies an image file to the system clipboard as image data, with the file named by a stored path
 * that may contain state placeholders. getActionLayout lets the user pick a JPG, PNG or GIF and
 * stores its path. doAction resolves placeholders, then loads the image and places it on the
 * clipboard on the JavaFX thread while the calling thread waits on waitForFinish. getImagePath and
 * setImagePath read and replace the raw, unresolved path.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;

public class CopyImageToClipboardAction extends BaseAction {

	private static final long serialVersionUID = -6747413436726026631L;
	public static final String TYPE = "COPY_IMAGE_CLIPBOARD";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	private static final String KEY_IMAGE_PATH = "KEY_IP";
	/**
	 * Reset to false before each copy and set to true by the JavaFX task after the clipboard has
	 * been written.
	 */
	private AtomicBoolean waitForFinish = new AtomicBoolean(false);

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	

	public CopyImageToClipboardAction() {

		setInfo("kActionType", TYPE);
		setInfo("kName", "Copy image to clipboard");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_image_to_clipboard"));
		setInfo("kCI", 5002);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "image_to_clipboard"); //$NON-NLS-1$
		addData(KEY_IMAGE_PATH, "");

	}

	@Override
	public String getDescription(int type) {
		// Placeholders are resolved without local states, and the result is the action name in
		// parentheses followed by the resolved path, as in "(Copy image to clipboard) " plus the
		// path.
		String folderPathTagged = StateStore.formatWithStateReplacement((String) getData(KEY_IMAGE_PATH), null);
		return "(" + getInfo("kName") + ") " + folderPathTagged;
	}

	@Override
	public void doAction(LocalStates localStates) {
		String imagePath = (String) getData(KEY_IMAGE_PATH);
		// Replace internal states
		imagePath = StateStore.formatWithStateReplacement(imagePath, localStates);
		File file = new File(imagePath);
		// Only an existing file is copied; otherwise an error is logged and the clipboard is left
		// unchanged.
		if(file.exists()) {
			waitForFinish.set(false);
			// The JavaFX Clipboard must be used on the JavaFX application thread, so loading and
			// copying run there.
			Platform.runLater(() -> {
				// The image is loaded from the file's URI string, because the Image constructor
				// takes a URL.
				Image img = new Image(file.toURI().toString());
				Clipboard clipboard = Clipboard.getSystemClipboard();
				ClipboardContent content = new ClipboardContent();
				content.putImage(img);
				clipboard.setContent(content);
				waitForFinish.set(true);

			});
			
			// Blocks the caller, calling Tools.sleep(10) between checks, until the copy has
			// finished, so later steps see the new clipboard.
			while (!waitForFinish.get()) {
				Tools.sleep(10);
			}
		}else {
			Logger.get().logError("Actions", "File does not exist. Cannot copy image to the clipboard.");
		}
	}
	

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		ArrayList<String> extensions = new ArrayList<String>();
		// Only these three extensions are offered in the file chooser.
		extensions.add("*.jpg");
		extensions.add("*.png");
		extensions.add("*.gif");
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CopyImageToClipboardAction.prefix_copy_image"));
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_IMAGE_PATH),extensions, (newValue)->{
			updateData(KEY_IMAGE_PATH, (String)newValue);
		}, 1);
			
		return container;
	}

	public String getImagePath() {
		return (String) getData(KEY_IMAGE_PATH);
	}
	
	public void setImagePath(String imagePath) {
		updateData(KEY_IMAGE_PATH, imagePath);
	}
}
