/*
 * Runs a user-written script through Photoshop.get(). The text comes from KEY_SCRIPT, has its
 * state placeholders expanded against the LocalStates, and has its line breaks normalised before
 * sending. The layout keeps the prefix label and the text area in fields so that the text area's
 * height callback can resize both together.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.utils.JavaFXUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopCustomScriptAction extends BaseAction {

	public static String TYPE = "RUN_PHOTOSHOP_SCRIPT_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_SCRIPT = "kS";

	/**
	 * Both fields stay null until getActionLayout runs, and adjustHeights checks for that.
	 */
	private Label prefix;
	private TextAreaWithTag textarea;

	public PhotoshopCustomScriptAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Run Apple Script");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_run_photoshop_script"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "run_custom_photoshop_script");

		addData(KEY_SCRIPT, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String script = StateStore.formatWithStateReplacement((String) getData(KEY_SCRIPT), localStates);

		// The check runs after replacement, so a script that expands to nothing is logged and
		// skipped rather than sent.
		if (Tools.isNullOrEmpty(script)) {
			Logger.get().logError("Actions", "Cannot run an empty Photoshop script.");
			return;
		}

		// On a platform whose separator is "\r\n", each such pair becomes a single "\n".
		script = script.replace(System.lineSeparator(), "\n");

		Photoshop.get().doAction(9999, script);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer actionContainer = new InlineActionContainer(this);

		prefix = actionContainer.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("PhotoshopCustomScriptAction.run_script_prefix"));

		HBox view = actionContainer.addTextArea(InlineActionContainer.SECTION_END, (String) getData(KEY_SCRIPT), newvalue -> {
			updateData(KEY_SCRIPT, newvalue);
		}, height -> {
			adjustHeights(height);
		}, true);

		// textarea is kept only when the returned box is a TextAreaWithTag. Otherwise it stays
		// null and only the prefix is resized.
		if (view instanceof TextAreaWithTag) {
			textarea = ((TextAreaWithTag) view);
		}

		return actionContainer;
	}

	private void adjustHeights(int newHeight) {
		if (prefix != null) {
			// The label gets 13 more than the text area: a height of 40 gives the label 53 and the
			// area 40.
			JavaFXUtils.setNodeExactHeight(prefix, newHeight + 13);
		}
		if (textarea != null) {
			JavaFXUtils.setNodeExactHeight(textarea, newHeight);
		}
	}
}
