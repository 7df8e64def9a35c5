/*
 * Counts the lines of a chosen file and stores the count in a chosen Value. doAction resolves
 * placeholders in the file path, then parses the target Value from its stored JSON, and only then
 * reads the file, so a missing file or a missing target stops the run before any counting. The
 * inline layout is built once and cached, and it creates stateControl, which showStateMenu needs
 * to show the picked Value's name and to place the selector. The same stored JSON is also read by
 * writeLogLine, getValue, hasReferenceToValueId and fixIntegrityValue.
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

public class FileLineCountAction extends BaseAction {

	public static String TYPE = "FILEIO_FILE_LINE_COUNT";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	private static final String KEY_FILE = "kF";
	private static final String KEY_STATE = "kS";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public FileLineCountAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get File Line Count");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_file_line_count_to_value")); //$NON-NLS-1$
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "get_file_line_count");
		setInfo("orderNr", 6);

		// Both settings start empty, and doAction logs an error and returns while the file path is
		// still empty.
		addData(KEY_FILE, "");
		addData(KEY_STATE, "");
	}

	public String getFilePath() {
		return (String) getData(KEY_FILE);
	}

	public void setFilePath(String path) {
		updateData(KEY_FILE, path);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String file = (String) getData(KEY_FILE);

		if (file == null || file.isEmpty()) {
			Logger.get().logError("File Input/Output",
					"Cannot retrieve line count from file if it is not set, skipping action");
			return;
		}

		// Placeholders are replaced before the existence check, so the check applies to the
		// resolved path and not to the template text.
		file = StateStore.formatWithStateReplacement(file, localStates);

		File storeToFile = new File(file);
		if (!storeToFile.exists()) {
			Logger.get().logError("File Input/Output",
					"Cannot retrieve line count from file if the file does not exist, skipping action");
			return;
		}

		Value state = null;
		try {
			// KEY_STATE holds the target Value as JSON; a parse exception or a null result ends
			// the action before the file is read, so no count is computed without a place to store
			// it.
			state = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System",
					"Cannot retrieve line count from file and store it in a Value as the value can not be retrieved");
			return;
		}
		if (state == null) {
			Logger.get().logError("State System",
					"Cannot retrieve line count from file and store it in a Value as the value does not exist");
			return;
		}

		// A result of -1 marks a failed count and leads to the error branch below, so nothing is
		// stored in that case.
		int line = FileUtil.getLineCountV2(file);

		if (line == -1) {
			Logger.get().logError("State System", "Cannot retrieve line count from file due to an unknown error");
		}

		else {
			// Ids containing "$local{" are written into the per-run LocalStates, and all other ids
			// go to StateAwarenessManager; the count is stored as decimal text, e.g. 42 lines
			// becomes "42".
			if (state.getId().contains("$local{")) {
				if (localStates == null)
					localStates = new LocalStates();
				localStates.set(state.getId(), "" + line);
			}

			else
				StateAwarenessManager.getInstance().updateState(state.getId(), "" + line);
		}
	}

	@Override
	public String writeLogLine() {
		// The path is logged as stored, with any placeholders still unresolved, and the name stays
		// "unknown" when the Value can't be parsed.
		String file = (String) getData(KEY_FILE);
		String stateName = "unknown";
		Value state = null;
		try {
			state = Value.fromJsonString((String) getData(KEY_STATE));
			if (state != null)
				stateName = state.getPrettyName();
		} catch (Exception e) {
		}

		return "Retrieve line count from file '" + file + "' and store in " + stateName;
	}

	/**
	 * Set by getActionLayout and used by showStateMenu both to show the chosen name and to
	 * position the selector window.
	 */
	private DropDownMultiLevel stateControl = null;

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The first built container is returned on every later call, so the size and radius
		// arguments only affect the first build.
		if (container != null)
			return container;

		Value state = null;
		try {
			state = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {

		}

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("FileLineCountAction.label_get_line_count_from_file")); //$NON-NLS-1$
		ArrayList<String> extensions = new ArrayList<>();
		extensions.add("*.*");
		// Any extension is accepted, and each edit goes straight into KEY_FILE, so doAction always
		// reads the latest path.
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_FILE), extensions, newValue -> {
			updateData(KEY_FILE, (String) newValue);
		}, 1);

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("FileGetLineToValueAction.label_and_store_it_in_value")); //$NON-NLS-1$
		String name = "";
		if (state != null)
			name = state.getPrettyName();
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, view -> {
			showStateMenu();
		});
		return container;
	}

	/**
	 * Matches on the stored Value's id, ignoring case; if nothing is stored yet, the result is
	 * false.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value state = null;
		try {

			String stateString = (String) getData(KEY_STATE);
			if (stateString == null || stateString.isBlank())
				return false;
			state = Value.fromJsonString(stateString);
			if (!state.getId().equalsIgnoreCase(value.getId())) {
				return false;
			}
			return true;
		} catch (Exception e) {

		}

		return true;
	}

	private void showStateMenu() {
		String colorLight = ColorUtil.getHexStringFromColor(
				ThemeUtil.currentTheme.getPrimaryColor(((Integer) getInfo("kColorIndex")).intValue()));
		String colorDark = ColorUtil.getHexStringFromColor(
				ThemeUtil.currentTheme.getDarkColor(((Integer) getInfo("kColorIndex")).intValue()));
		// On selection, the chosen Value's JSON replaces KEY_STATE, and the selector text and the
		// error label are refreshed to match.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			updateData(KEY_STATE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Returns null instead of throwing when the stored JSON can't be parsed.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			return null;
		}
	}

	public void setValue(Value val) {
		updateData(KEY_STATE, val.getJson().toString());
	}

	/**
	 * Copies the pretty name, type and default value from the in-memory Value with the same id;
	 * nothing happens if nothing is stored or no such Value is in memory.
	 */
	public void fixIntegrityValue() {
		Value v = getValue();
		if (v == null) {
			return;
		}
		Value valInMem = ValueManager.get().getValueById(v.getId());
		if (valInMem != null) {
			v.setPrettyName(valInMem.getPrettyName());
			v.setType(valInMem.getType());
			v.setDefaultValue(valInMem.getDefaultValue());
			setValue(v);
		}
	}

}
