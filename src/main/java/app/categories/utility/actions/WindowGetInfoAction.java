/*
 * Reads one attribute of a chosen open window (position, size, or on Windows its
 * maximized/minimized/normal state) and stores it as text in a user-selected Value. Settings live
 * in the inherited data map: KEY_OPTION picks the attribute, KEY_TYPE picks matching by process or
 * title, KEY_WINDOW holds the window entry chosen in the editor, and KEY_VALUE holds the target
 * Value as JSON. doAction posts a request on PubSub tagged with a fresh UUID, then polls the
 * platform API for a reply under that UUID for up to five seconds. It then parses the JSON and
 * writes the result to local states or through StateAwarenessManager. The layout methods build the
 * editor rows that fill these keys.
 */
package app.categories.utility.actions;

import app.categories.utility.localmsg.GetMacWindowInfoMsg;
import app.categories.utility.localmsg.GetWindowInfoMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.os.macos.MacOs;
import app.os.windows.WindowsApi;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class WindowGetInfoAction extends BaseAction {
	
	private static final long serialVersionUID = -2324572936283495312L;
	public static final String TYPE = "WINDOW_GET_INFO_ACTION";

	/**
	 * Keys into the inherited data map. The constructor seeds each one, and the casts in
	 * writeLogLine and doAction rely on those seeded types (String for value and window, Integer
	 * for option and type).
	 */
	private static final String KEY_OPTION = "kO";
	private static final String KEY_TYPE = "kT";
	private static final String KEY_VALUE = "kV";
	private static final String KEY_WINDOW = "kW";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Assigned only in addLineTop. showStateMenu writes its text, so the layout has to be built
	 * before the selector menu can be opened.
	 */
	private DropDownMultiLevel stateControl = null;

	/**
	 * Built once in the static block and shared by all instances. The option keys 0 to 8 match the
	 * range check and switch cases in doAction. Type key 0 matches by process and key 1 by window
	 * title.
	 */
	private static ArrayList<IntStringPair> options;
	private static ArrayList<IntStringPair> types;

	static {
		options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("WindowGetInfoAction.infotype.location_x")));
		options.add(new IntStringPair(1, Messages.getString("WindowGetInfoAction.infotype.location_y")));
		options.add(new IntStringPair(2, Messages.getString("WindowGetInfoAction.infotype.location_x_y")));
		options.add(new IntStringPair(3, Messages.getString("WindowGetInfoAction.infotype.width")));
		options.add(new IntStringPair(4, Messages.getString("WindowGetInfoAction.infotype.height")));
		options.add(new IntStringPair(5, Messages.getString("WindowGetInfoAction.infotype.resolution")));
		options.add(new IntStringPair(6, Messages.getString("WindowGetInfoAction.infotype.ismaximized")));
		options.add(new IntStringPair(7, Messages.getString("WindowGetInfoAction.infotype.isminimized")));
		options.add(new IntStringPair(8, Messages.getString("WindowGetInfoAction.infotype.is_not_max_minimized")));

		types = new ArrayList<>();
		types.add(new IntStringPair(0, Messages.getString("WindowGetInfoAction.type_process"))); // Type process
		types.add(new IntStringPair(1, Messages.getString("WindowGetInfoAction.type_title"))); // Type title
	}

	public WindowGetInfoAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get Window Info");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_get_window_info"));
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "get_window_info");

		// Defaults: no target value, no window, option 0 (X location) and type 1 (match by title).
		addData(KEY_VALUE, "");
		addData(KEY_WINDOW, "");
		addData(KEY_OPTION, 0);
		addData(KEY_TYPE, 1);
	}

	@Override
	public String writeLogLine() {
		int option = (int) getData(KEY_OPTION);
		// Looks up the display text for the stored option and type keys in the static lists, so
		// the log line shows labels rather than numbers.
		String optionString = IntStringPair.getFromIntValue(option, options).getValue();
		int type = (int) getData(KEY_TYPE);
		String typeString = IntStringPair.getFromIntValue(type, types).getValue();
		String window = (String) getData(KEY_WINDOW);
		return "Get Window Info (" + optionString + ") for '" + window + "' using the " + typeString
				+ " and store in value";
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The Pro check runs before anything else, so without it no window request is ever posted
		// and no value is touched.
		if (!MultiConnectionManager.get().hasProThisSession()) {
			// Cancel, action is not allowed
			Logger.get().logError("Actions",
					"Could not run the Get Window Info action, Pro Upgrade is required for actions using Values. If Pro upgrade active, press refresh on your mobile device.");

			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] { (String) getInfo("kMN") });
			return;
		}
		
		Value state = null;
		try {
			// A parse failure and a null result both stop the action before any window request.
			// The "(01)" and "(02)" suffixes in the log tell the two cases apart.
			state = Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
			Logger.get().logError("Utilities", "Cannot set Window Info to an none existing Value (01)");
			return;
		}
		
		if (state == null) {
			Logger.get().logError("Utilities", "Cannot set Window Info to an none existing Value (02)");
			return;
		}

		int option = (int) getData(KEY_OPTION);
		// The bounds match the keys 0 to 8 in options. A stored key outside them would leave every
		// switch case unmatched.
		if (option < 0 || option > 8) {
			Logger.get().logError("Utilities", "Cannot set Window Info because the selected attribute does not exist.");
			return;
		}

		int type = (int) getData(KEY_TYPE);
		if (type < 0 || type > 1) {
			Logger.get().logError("Utilities", "Cannot set Window Info because the selected type is not valid.");
			return;
		}

		// Get
		String window = (String) getData(KEY_WINDOW);
		
		// Splits an entry such as "[notepad.exe] Untitled - Notepad". The "]" is at index 12, so
		// the title is the trimmed rest, "Untitled - Notepad", and the process is substring(1, 13)
		// with its brackets stripped, "notepad.exe". Without a "]", both keep their initial text.
		String windowTitle = "-==-";
		String processFileanme = "-==-";
		if (window.contains("]")) {
			int pos = window.indexOf("]");
			windowTitle = window.substring(pos + 1).trim();
			processFileanme = window.substring(1, pos + 1).replace("[", "").replace("]", "").trim();
		}

		// A fresh UUID per run ties this request to its reply, so concurrent runs don't read each
		// other's results.
		String uuid = UUID.randomUUID().toString();

		if (OSUtils.isWindowsOs()) {
			
			// Type 1 sends the window title and type 0 sends the process name. On Windows only one
			// of the two split parts is ever used.
			if (type == 1) {
				PubSub.get().post(new GetWindowInfoMsg(uuid, windowTitle.trim(), false));
			} else {
				PubSub.get().post(new GetWindowInfoMsg(uuid, processFileanme.trim(), false));
			}

			String response = "";
			// Checks about every 200 ms for up to 5 s, roughly 25 checks. If no reply arrives,
			// response stays empty and the blank check below ends the action.
			long timeout = System.currentTimeMillis() + 5000L;
			while (System.currentTimeMillis() < timeout) {
				if (WindowsApi.hasResultFor(uuid)) {
					response = WindowsApi.getResultFor(uuid);
					break;
				} else {
					Tools.sleep(200);
				}
			}

			if (response.isBlank()) {
				Logger.get().logError("Utilities", "Failed to get Window information - Unknown cause");
				return;
			}

			try {

				// Missing numeric fields fall back to -1 through optInt. For example, a reply with
				// x = 120 and no y gives "120,-1" for option 2.
				JSONObject responseJson = new JSONObject(response);

				// [0=x, 1=y, 2=x & y, 3=width, 4=height, 5=resolution, 6=maximized, 7=minimized, 8=normal]

				String newState = "";

				switch (option) {
				case 0: // X
					newState = "" + responseJson.optInt("x", -1);
					break;

				case 1: // Y
					newState = "" + responseJson.optInt("y", -1);
					break;

				case 2: // X & Y
					newState = responseJson.optInt("x", -1) + "," + responseJson.optInt("y", -1);
					break;

				case 3: // Width
					newState = "" + responseJson.optInt("width", -1);
					break;

				case 4: // Height
					newState = "" + responseJson.optInt("height", -1);
					break;

				case 5: // Width and Height
					newState = responseJson.optInt("width", -1) + "," + responseJson.optInt("height", -1);
					break;

				case 6: // Maximized
					// Options 6 to 8 compare the reply's "state" string case-insensitively and
					// store "1" on a match and "0" otherwise, including when the field is missing.
					newState = responseJson.optString("state", "").equalsIgnoreCase("maximized") ? "1" : "0";
					break;

				case 7: // Minimized
					newState = responseJson.optString("state", "").equalsIgnoreCase("minimized") ? "1" : "0";
					break;

				case 8: // Normal
					newState = responseJson.optString("state", "").equalsIgnoreCase("normal") ? "1" : "0";
					break;
				}
				
				// Ids containing "$local{" are written to the run's local states. All other ids go
				// to the shared state manager.
				if (state.getId().contains("$local{")) {
					if (localStates == null) {
						localStates = new LocalStates();
					}
					localStates.set(state.getId(), newState);
				} else {
					StateAwarenessManager.getInstance().updateState(state.getId(), newState);
				}

			} catch (Exception e) {
				Logger.get().logError("Utilities", "Failed to parse Window information - " + e.getMessage());
				return;
			}

		} else if (OSUtils.isMacOs()) {

			// On macOS the whole selected entry is sent unsplit, and KEY_TYPE is ignored. Polling
			// uses a shorter 50 ms step within the same 5 s limit.
			PubSub.get().post(new GetMacWindowInfoMsg(uuid, window.trim()));

			String response = "";
			long timeout = System.currentTimeMillis() + 5000L;
			while (System.currentTimeMillis() < timeout) {
				if (MacOs.get().hasResultFor(uuid)) {
					response = MacOs.get().getResultFor(uuid);
					break;
				} else {
					Tools.sleep(50);
				}
			}

			if (response.isBlank()) {
				Logger.get().logError("Utilities", "Failed to get Window information - Unknown cause");
				return;
			}

			try {

				JSONObject responseJson = new JSONObject(response);

				// [0=x, 1=y, 2=x & y, 3=width, 4=height, 5=resolution; window state is not reported on macOS]

				String newState = "";

				// Values come from the nested "window" object. If it is missing, or the option is
				// 6 to 8 (no state is reported here), newState stays empty and the empty string is
				// stored in the value.
				JSONObject windowJson = responseJson.optJSONObject("window");
				if (windowJson != null) {
					switch (option) {
					case 0: // X
						newState = "" + windowJson.optInt("x", -1);
						break;

					case 1: // Y
						newState = "" + windowJson.optInt("y", -1);
						break;

					case 2: // X & Y
						newState = windowJson.optInt("x", -1) + "," + windowJson.optInt("y", -1);
						break;

					case 3: // Width
						newState = "" + windowJson.optInt("width", -1);
						break;

					case 4: // Height
						newState = "" + windowJson.optInt("height", -1);
						break;

					case 5: // Width and Height
						newState = windowJson.optInt("width", -1) + "," + windowJson.optInt("height", -1);
						break;

					default:
						break;
					}
				}
				
				if (state.getId().contains("$local{")) {
					if (localStates == null) {
						localStates = new LocalStates();
					}
					localStates.set(state.getId(), newState);
				} else {
					StateAwarenessManager.getInstance().updateState(state.getId(), newState);
				}

			} catch (Exception e) {
				Logger.get().logError("Utilities", "Failed to parse Window information - " + e.getMessage());
				return;
			}

		} else {
			// Any system other than Windows or macOS logs an error and stores nothing.
			Logger.get().logError("Utilities", "Failed to parse Window information because this action is not supported for your Operating System.");
			return;
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// The size and radius arguments are not used. The result is two rows stacked vertically:
		// settings on top, window selection below.
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);

		// Layers
		addLineTop(actionContainer);
		addLineBottom(actionContainer);

		return mainContainer;

	}

	private void addLineTop(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		Value state = null;
		try {
			// If the stored JSON can't be parsed, state stays null and the value selector shows an
			// empty name.
			state = Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
		}
		
		line = new InlineActionContainer(this);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("WindowGetInfoAction.prefix_option"));
		// The list is preselected from the stored option key, and each selection writes the new
		// key to the data map right away.
		line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options),
				options, newvalue -> {
					updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
				});

		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("WindowGetInfoAction.prefex_value"));
		String name = "";
		if (state != null) {
			name = state.getPrettyName();
		}
		stateControl = line.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, view -> {
			showStateMenu();
		});

		// The type row is shown only on Windows, matching doAction, which reads KEY_TYPE only on
		// that system.
		if (OSUtils.isWindowsOs()) {
			line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("WindowGetInfoAction.prefix_type"));
			line.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_TYPE), types), types,
					newvalue -> {
						updateData(KEY_TYPE, ((IntStringPair) newvalue).getKey());
					});
		}

		actionContainer.getChildren().add(line);
	}

	private void addLineBottom(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);

		ArrayList<String> list = null;
		if (OSUtils.isWindowsOs()) {
			// The window list is refreshed before it is read, so the choices reflect what is open
			// when the layout is built. On other systems list stays null.
			WindowsApi.updateProcessListAndWait();
			list = WindowsApi.getOpenWindowsList();
		} else if (OSUtils.isMacOs()) {
			MacOs.get().updateActiveBundleIdsAndWait();
			list = MacOs.get().getActiveBundleIdsList();
		}
		
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("WindowGetInfoAction.prefix_window_selection"), true);
		// The list is preselected with the stored KEY_WINDOW string, which is the exact text
		// doAction later splits or sends.
		line.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_WINDOW), list, newValue -> {
			updateData(KEY_WINDOW, (String) newValue);
		});

		actionContainer.getChildren().add(line);
	}

	private void showStateMenu() {
		// Both colors come from the "kColorIndex" slot (2) that the constructor set, so the
		// selector matches the action's theme color.
		String colorLight = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil
				.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		// The chosen Value is stored as JSON under KEY_VALUE, and its pretty name replaces the
		// selector text, so doAction and the label stay in step.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			updateData(KEY_VALUE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			
			reEvaluateErrorLabel(errorLabel);
		});

		// Places the 400 by 400 stage next to the selector control and makes it owned by the main
		// stage before showing it.
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Ids are compared case-insensitively. A blank stored value gives false, while a parse failure
	 * or any other exception gives true, so an unreadable entry is treated as a possible
	 * reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value state = null;
		try {
			String stateString = (String) getData(KEY_VALUE);
			if(stateString == null ||stateString.isBlank()) {
				return false;
			}
			state = Value.fromJsonString(stateString);
			if(! state.getId().equalsIgnoreCase(value.getId())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Returns null when the stored JSON can't be parsed, so callers such as fixIntegrityValue must
	 * check for null.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Replaces the target with the given Value's JSON. The value selector text is not refreshed
	 * here.
	 */
	public void setValue(Value val) {
		updateData(KEY_VALUE, val.getJson().toString());
	}
	
	/**
	 * Looks up the stored Value's id in ValueManager and, when it is found, copies its pretty
	 * name, type and default value onto the Value returned by getValue and stores it via setValue.
	 */
	public void fixIntegrityValue() {
		Value v = getValue();
		if (v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if(valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}

}
