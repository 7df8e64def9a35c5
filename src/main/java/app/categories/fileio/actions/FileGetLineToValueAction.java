/*
 * Reads one numbered line from a file and stores it into a value, local or global, chosen by the
 * $local{ marker in the value's id. Its settings live in the base action's data map rather than in
 * fields: the file path, the target Value as JSON, and the line number as text, all set to
 * defaults in the constructor. doAction resolves state placeholders in the path and line number,
 * parses the Value, and logs and stops at the first missing or invalid setting. getActionLayout
 * builds a cached InlineActionContainer whose editors and value selector write straight back into
 * the data map.
 */
package app.categories.fileio.actions;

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
import app.utils.FileUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class FileGetLineToValueAction extends BaseAction {

	public static String TYPE = "FILEIO_FILE_GET_LINE";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	/**
	 * Data keys; KEY_STATE holds a whole Value as JSON, not just its id, so each reader parses it
	 * again.
	 */
	private static final String KEY_FILE = "kF";
	private static final String KEY_STATE = "kS";
	private static final String KEY_LINE_COUNT = "kC";

	private DropDownMultiLevel stateControl = null;

	// event types in which this action may be used
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public FileGetLineToValueAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get Line from File to Value");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_get_file_line"));
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "get_line_from_file");
		setInfo("orderNr", 7);

		this.addData(KEY_FILE, "");
		this.addData(KEY_STATE, "");
		// The line number is kept as text and passed through placeholder replacement in doAction;
		// it defaults to 1.
		this.addData(KEY_LINE_COUNT, "1");
	}

	public String getFilePath() {
		return (String) this.getData(KEY_FILE);
	}

	public void setFilePath(String path) {
		this.updateData(KEY_FILE, path);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String file = (String) this.getData(KEY_FILE);
		// An empty stored path is rejected before any placeholders are replaced.
		if (file == null || file.isEmpty()) {
			Logger.get().logError("File Input/Output",
					"Cannot retrieve line from file if it is not set, skipping action");
			return;
		}

		file = StateStore.formatWithStateReplacement(file, localStates);

		File storeToFile = new File(file);
		if (!storeToFile.exists()) {
			Logger.get().logError("File Input/Output",
					"Cannot retrieve line from file if the file does not exist, skipping action");
			return;
		}

		Value state = null;

		try {
			// A parse exception and a null Value are logged separately; both end the action
			// without changing any state.
			state = Value.fromJsonString((String) this.getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System",
					"Cannot retrieve line from file and store it in a Value if the Value is invalid.");
			return;
		}

		if (state == null) {
			Logger.get().logError("State System",
					"Cannot retrieve line from file and store it in a Value if the Value does not exist");
			return;
		}

		// Placeholders are replaced first and spaces trimmed, so " 3 " becomes 3, while text such
		// as "x" ends the action with error (02).
		String linecount = StateStore.formatWithStateReplacement((String) this.getData(KEY_LINE_COUNT), localStates);
		if (linecount == null || linecount.isBlank()) {
			Logger.get().logError("State System",
					"Cannot retrieve line from file if the line number is not a number (01)");
			return;
		}

		int line = 1;
		try {
			line = Integer.parseInt(linecount.trim());
		} catch (Exception e) {
			Logger.get().logError("State System",
					"Cannot retrieve line from file if the line number is not a number (02)");
			return;
		}

		// A null from FileUtil.getLine is only logged; no state is changed.
		String lineString = FileUtil.getLine(file, line);
		if (lineString != null) {

			if (state.getId().contains("$local{")) {
				if (localStates == null) {
					localStates = new LocalStates();
				}
				localStates.set(state.getId(), lineString);
			} else {
				StateAwarenessManager.getInstance().updateState(state.getId(), lineString);
			}
		} else {
			Logger.get().logError("State System",
					"Cannot retrieve line from file. Failed getting the line number. Line number may not exist in file or something else went wrong.");
		}
	}

	@Override
	public String writeLogLine() {
		// The file path is shown as stored, without placeholder replacement, and a missing or
		// unparsable Value is shown as unknown.
		String file = (String) this.getData(KEY_FILE);
		String stateName = "unknown";
		Value state = null;
		try {
			state = Value.fromJsonString((String) this.getData(KEY_STATE));
			if (state != null) {
				stateName = state.getPrettyName();
			}
		} catch (Exception e) {
		}

		String linecount = StateStore.formatWithStateReplacement((String) this.getData(KEY_LINE_COUNT), null);

		return "Retrieve line <" + linecount + "> from file '" + file + "' and store in " + stateName;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The container is built once and reused on later calls.
		if (this.container != null) {
			return this.container;
		}

		// A Value that fails to parse leaves the selector showing an empty name.
		Value state = null;
		try {
			state = Value.fromJsonString((String) this.getData(KEY_STATE));
		} catch (Exception e) {
		}

		this.container = new InlineActionContainer(this);

		// line 1
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("FileGetLineToValueAction.label_get_line"));

		// Edits to the line number go straight into the data map as text, so the next doAction
		// parses them again.
		this.container.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_LINE_COUNT),
				(newvalue) -> this.updateData(KEY_LINE_COUNT, (String) newvalue));
		this.container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("FileGetLineToValueAction.label_from_File"));

		ArrayList<String> extensions = new ArrayList<>();
		extensions.add("*.*");
		// Only *.* is offered as a filter; a chosen path replaces KEY_FILE at once.
		this.container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_FILE), extensions, (newValue) -> {
			this.updateData(KEY_FILE, (String) newValue);
		}, 1);
		this.container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("FileGetLineToValueAction.label_and_store_it_in_value"));
		String name = "";
		if (state != null) {
			name = state.getPrettyName();
		}
		this.stateControl = this.container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, (view) -> {
			showStateMenu();
		});

		return this.container;

	}

	/**
	 * Empty or blank stored data means no reference, ids match ignoring case, and any exception
	 * while parsing counts as a reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value state = null;
		try {
			String stateString = (((String) this.getData(KEY_STATE)));
			if (stateString == null || stateString.isBlank()) {
				return false;
			}
			state = Value.fromJsonString(stateString);
			if (!state.getId().equalsIgnoreCase(value.getId())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	private void showStateMenu() {
		String colorLight = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) this.getInfo("kColorIndex")));
		String colorDark = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) this.getInfo("kColorIndex")));

		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

			// The whole Value is stored as JSON, so the stored copy keeps the name and type it had
			// when chosen.
			this.updateData(KEY_STATE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();

			this.stateControl.setText(prettyName);
			this.reEvaluateErrorLabel(this.errorLabel);
		});

		Tools.setLocationStageInScreen(select, 400, 400, this.stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Returns null when parsing the stored JSON throws.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) this.getData(KEY_STATE));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * val must not be null; its JSON replaces the stored Value.
	 */
	public void setValue(Value val) {
		this.updateData(KEY_STATE, val.getJson().toString());
	}

	public void fixIntegrityValue() {
		Value v = this.getValue();
		if (v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if (valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				this.setValue(v);
			}
		}

	}

}
