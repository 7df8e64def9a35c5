/*
 * Stores the current system clipboard text into a Value chosen by the user, either in the per-run
 * local states or globally through StateAwarenessManager. The chosen Value is kept as a JSON
 * string under KEY_VALUE. getActionLayout shows that Value's pretty name in a selector, and
 * clicking it opens showStateMenu, which writes a new JSON string back. doAction parses the
 * string, reads the clipboard on the JavaFX thread while the calling thread polls a flag, then
 * writes the text. getValue, setValue and hasReferenceToValueId read or replace the same stored
 * JSON.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Pane;

public class ClipboardToValueAction extends BaseAction {

	private static final long serialVersionUID = -6747413436726026631L;
	public static final String TYPE = "CLIPBOARD_TO_VALUE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	/**
	 * Data key under which the selected Value is held as JSON; it starts as an empty string until
	 * a Value is picked.
	 */
	private static final String KEY_VALUE = "kV";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	// Control references that have to be "observed" from the outside in order to
	// make changes to them
	private DropDownMultiLevel stateControl = null;
	/**
	 * Set to false before each clipboard read and set to true by the JavaFX task once
	 * clipboardContent holds its result, so doAction knows when to continue.
	 */
	private AtomicBoolean waitForFinish = new AtomicBoolean(false);
	/**
	 * Written by the JavaFX task and read by doAction after waitForFinish turns true; null means
	 * no supported clipboard format held data.
	 */
	private String clipboardContent = "";

	public ClipboardToValueAction() {

		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_value_from_to_clipboard")); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_from_to_clipboard")); //$NON-NLS-1$
		setInfo("kCI", 5002);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "clipboard_to_value"); //$NON-NLS-1$
		addData(KEY_VALUE, "");

	}

	@Override
	public String getDescription(int type) {
		return "Clipboard to Value";
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Check if state is properly set
		Value state = null;
		// If the stored entry is empty or cannot be parsed, one of the two logged errors below is
		// written and the action returns without reading the clipboard.
		try {
			state = Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
			Logger.get().logError("State System",
					"Cannot write clipboard content to an not existing Value (01)");
			return;
		}

		if (state == null) {
			Logger.get().logError("State System",
					"Cannot write clipboard content to an not existing Value (02)");
			return;
		}

		// Get the clipboard on the FX thread and wait for the result
		waitForFinish.set(false);
		// waitForFinish is reset just before the task is queued, so the loop below waits for this
		// read and not for an earlier one.
		Platform.runLater(() -> {
			final Clipboard clipboard = Clipboard.getSystemClipboard();

			// Get the content
			clipboardContent = clipboard.getString();

			// Try all possible ways to get contents from the clipboard
			if (clipboardContent == null) {
				// Formats are tried in the order plain text, RTF, HTML, URL, and the first
				// non-null one wins, so a clipboard holding both text and HTML yields the plain
				// text.
				clipboardContent = clipboard.getRtf();
			}
			if (clipboardContent == null) {
				clipboardContent = clipboard.getHtml();
			}
			if (clipboardContent == null) {
				clipboardContent = clipboard.getUrl();
			}

			waitForFinish.set(true);

		});
		// Polls the flag, calling Tools.sleep(10) between checks, until the JavaFX task has
		// finished.
		while (!waitForFinish.get()) {
			Tools.sleep(10);
		}
		
		if (clipboardContent != null) {
			// If local value store it locally, otherwise update it globally
			if (state.getId().contains("$local{")) {
				// On the fly state creation
				if (localStates == null) {
					localStates = new LocalStates();
				}
				// Ids containing "$local{" are stored in the local states under the full id; for
				// example, an id "$local{x}" is stored locally.
				localStates.set(state.getId(), clipboardContent);
			} else {
				// Any id without the "$local{" marker updates the global state of that id with the
				// same text.
				StateAwarenessManager.getInstance().updateState(state.getId(), clipboardContent);
			}
		} else {
			// Abort here ....
			Logger.get().logError("Actions", "Clipboard is empty, cannot store anything in the assigned Value.");
		}

	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		Value state = null;
		try {
			// A parse failure is ignored here so the selector still appears, showing an empty
			// name.
			state = Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {

		}

		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ClipboardToValueAction.prefix"));
		String name = "";
		if (state != null) {
			name = state.getPrettyName();
		}

		// The selector reference is kept so showStateMenu can place the picker under it and change
		// its text after a choice.
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, (e) -> {
			showStateMenu();
		});

		return container;

	}

	/**
	 * Returns false only when no Value is stored or the stored id differs from the given one,
	 * ignoring case; a matching id, or a stored string that fails to parse, counts as a reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value state = null;
		try {
			String stateString = (String) getData(KEY_VALUE);
			if (stateString == null || stateString.isBlank()) {
				return false;
			}
			state = Value.fromJsonString(stateString);
			if (!state.getId().equalsIgnoreCase(value.getId())) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	/**
	 * Shows the state selection menu
	 */
	private void showStateMenu() {

		// Get the theme color
		String colorLight = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
		String colorDark = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));

		// On selection, the state object's JSON replaces the stored data, the selector shows its
		// pretty name and the error label is re-evaluated.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
			// When a state selection was done
			updateData(KEY_VALUE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});

		// Calculate the position and show the selection pane
		Bounds bounds = stateControl.getBoundsInLocal();
		// stateControl is always set here, because this method is only reached from the selector
		// created in getActionLayout.
		Bounds screenBounds = stateControl.localToScreen(bounds);

		select.setX(screenBounds.getMinX());
		// The picker opens at the selector's left screen edge, 28 pixels below its top; a selector
		// at screen (500, 300) places it at (500, 328).
		select.setY(screenBounds.getMinY() + 28);
		select.initOwner(MainStage.ref);
		select.show();
	}

	public Value getValue() {
		try {
			// Returns null instead of throwing when the stored JSON cannot be parsed.
			return Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setValue(Value val) {
		// val must not be null, since its getJson is called directly.
		updateData(KEY_VALUE, val.getJson().toString());
	}

	public void fixIntegrityValue() {

		// Check if the assigned state exists in the memory
		Value v = getValue();
		if (v != null) {
			// When ValueManager holds a Value with the same id, its pretty name, type and default
			// value are copied onto the Value just parsed from the stored JSON, which is stored back;
			// when none exists, nothing changes.
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if (valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}
}
