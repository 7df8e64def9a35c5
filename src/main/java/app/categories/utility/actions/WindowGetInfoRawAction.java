/*
 * Reads one attribute of a desktop window, found by partial title, and stores it as text in a
 * user-chosen Value. Three entries in the data map carry the settings: the attribute index, the
 * target Value as JSON, and the title text. doAction first checks the Pro session and parses the
 * Value. It then posts a GetWindowInfoMsg tagged with a fresh UUID and polls WindowsApi for the
 * JSON reply under that UUID. From the reply it extracts the chosen field and writes it to local
 * or global state. The layout builds the editors that fill those data entries.
 */
package app.categories.utility.actions;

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
import app.os.windows.WindowsApi;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class WindowGetInfoRawAction extends BaseAction {
	private static final long serialVersionUID = -2324572936283495312L;

	public static final String TYPE = "WINDOW_GET_INFO_RAW_ACTION";
	/**
	 * Data-map keys: kO holds the attribute index into options, kV the chosen Value serialized as
	 * JSON, and kW the window title text, which may contain state placeholders that are resolved
	 * when the action runs.
	 */
	private static final String KEY_OPTION = "kO";
	private static final String KEY_TYPE = "kT";
	private static final String KEY_VALUE = "kV";
	
	private static final String KEY_TITLE = "kW";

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
	 * Attribute choices keyed 0 to 8. The stored key picks both the dropdown entry and the switch
	 * branch in doAction, so these keys and those case labels must stay in step; doAction rejects
	 * any index outside 0..8.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<>();
	static {
		options.add(new IntStringPair(0, Messages.getString("WindowGetInfoAction.infotype.location_x")));
		options.add(new IntStringPair(1, Messages.getString("WindowGetInfoAction.infotype.location_y")));
		options.add(new IntStringPair(2, Messages.getString("WindowGetInfoAction.infotype.location_x_y")));
		
		options.add(new IntStringPair(3, Messages.getString("WindowGetInfoAction.infotype.width")));
		options.add(new IntStringPair(4, Messages.getString("WindowGetInfoAction.infotype.height")));
		options.add(new IntStringPair(5, Messages.getString("WindowGetInfoAction.infotype.resolution")));
		options.add(new IntStringPair(6, Messages.getString("WindowGetInfoAction.infotype.ismaximized")));
		options.add(new IntStringPair(7, Messages.getString("WindowGetInfoAction.infotype.isminimized")));
		options.add(new IntStringPair(8, Messages.getString("WindowGetInfoAction.infotype.is_not_max_minimized")));
	}
	private DropDownMultiLevel stateControl = null;

	/**
	 * Registers the action's metadata, then seeds the defaults: no Value, an empty title and
	 * option 0, the x location.
	 */
	public WindowGetInfoRawAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get Window Info (RAW)");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_get_window_info") + " (RAW)");
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "raw_get_window_info");
		
		// local data
		addData(KEY_VALUE, "");
		addData(KEY_TITLE, "");
		addData(KEY_OPTION, 0);
	}

	@Override
	public String writeLogLine() {
		int option = (int) getData(KEY_OPTION);
		// Maps the stored index back to its display text through the same options list the
		// dropdown uses.
		String optionString = IntStringPair.getFromIntValue(option, options).getValue();
		String window = (String) getData(KEY_TITLE);

		return "Get Window Info (RAW) (" + optionString + ") for partial title '" + window + "' and store in value";
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Without a Pro session the action logs, shows the upgrade notice naming this action's
		// menu text and stops before any window query.
		if (MultiConnectionManager.get().hasProThisSession() == false) {
			Logger.get().logError("Actions",
					"Could not run the Get Mouse Location action, Pro Upgrade is required "
							+ "for actions using Values. If Pro upgrade active, press refresh "
							+ "on your mobile device.");
			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] {(String) getInfo("kMN")});
			return;
		}
		Value stateValue = null;
		try {
			// A parse exception and a null result both abort the run; the (01) and (02) suffixes
			// in the log tell the two cases apart.
			stateValue = Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
			Logger.get().logError("Utilities", "Cannot set Window Info (RAW) to an none existing Value (01)");
			return;
		}
		
		if (stateValue == null) {
			Logger.get().logError("Utilities", "Cannot set Window Info (RAW) to an none existing Value (02)");
			return;
		}
		
		int option = (int) getData(KEY_OPTION);
		if (option < 0 || option > 8) {
			Logger.get().logError("Utilities", "Cannot set Window Info (RAW) because the selected attribute does not exist.");
			return;
		}
		
		// Placeholders in the title are replaced using the run's local states; the result is
		// trimmed before it is posted.
		String window = StateStore.formatWithStateReplacement((String) getData(KEY_TITLE), localStates);

		
		// The random UUID ties this request to the reply that WindowsApi later holds for it, so
		// concurrent runs do not read each other's results.
		String uuid = UUID.randomUUID().toString();

		PubSub.get().post(new GetWindowInfoMsg(uuid, window.trim(), true));
		
		// wait up to 5 seconds for the window info result
		String response = "";
		// Polls every 200 ms until 5000 ms have passed, about 25 checks, and blocks the calling
		// thread meanwhile. On timeout the response stays empty, and the blank test below treats
		// that as failure.
		long timeout = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() <  timeout) {
			if (WindowsApi.hasResultFor(uuid)) {
				response = WindowsApi.getResultFor(uuid);
				break;
			}
			Tools.sleep(200);
		}
		
		if (response.isBlank()) {
			// failed
			Logger.get().logError("Utilities", "Failed to get Window information (RAW) - Unknown cause");
		} else {
			try {
				JSONObject responseJson = new JSONObject(response);
				String newState = "";
				// Example: the reply {"x":10,"y":20} with option 2 gives "10,20". A missing key
				// yields -1, so the same reply with option 5 gives "-1,-1".
				switch (option) {
					case 0: /* location_x */ newState = "" + responseJson.optInt("x", -1); break;
					case 1: /* location_y */ newState = "" + responseJson.optInt("y", -1); break;
					case 2: /* location_x_y */  newState = responseJson.optInt("x", -1) + "," + responseJson.optInt("y", -1); break;
					
					case 3: /* width */ newState = "" + responseJson.optInt("width", -1); break;
					case 4: /* height */ newState = "" + responseJson.optInt("height", -1); break;
					case 5: /* resolution */ newState = responseJson.optInt("width", -1) + "," + responseJson.optInt("height", -1); break;
					
					// State options compare the reply's "state" text ignoring case, so "Maximized"
					// counts, and they store "1" or "0". A missing state gives "0".
					case 6: /* ismaximized */ newState = responseJson.optString("state", "").equalsIgnoreCase("maximized") ? "1" : "0" ; break;
					case 7: /* isminimized */ newState = responseJson.optString("state", "").equalsIgnoreCase("minimized") ? "1" : "0" ; break;
					case 8: /* is_not_max_minimized */ newState = responseJson.optString("state", "").equalsIgnoreCase("normal") ? "1" : "0" ; break;
				}
				
				// Value ids containing "$local{" are written to the run's LocalStates; all other
				// ids go to the global StateAwarenessManager.
				if (stateValue.getId().contains("$local{")) {
					if (localStates == null) {
						localStates = new LocalStates();
					}
					localStates.set(stateValue.getId(), newState);
				} else {
					StateAwarenessManager.getInstance().updateState(stateValue.getId(), newState);
				}
			} catch (Exception e) {
				// error
				Logger.get().logError("Utilities", "Failed to parse Window information (RAW) - " + e.getMessage());
			}
		}
		
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The radius and margin arguments are not used; the layout is always a top row for
		// attribute and Value and a bottom row for the title.
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		
		mainContainer.getChildren().add(actionContainer);
		
		addLineTop(actionContainer);
		addLineBottom(actionContainer);

		return mainContainer;
	}

	private void addLineTop(VBox actionContainer) {
		
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) { }


		line = new InlineActionContainer(this);

		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("WindowGetInfoAction.prefix_option"));
		// Choosing an entry writes its integer key to KEY_OPTION at once, with no separate save
		// step.
		line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), 
				options, (newvalue) -> {
			updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
		});

		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("WindowGetInfoAction.prefex_value"));
		String name = "";
		if (stateValue != null) {
			name = stateValue.getPrettyName();
		}
		// The selector is kept in a field so that showStateMenu can later replace its text with
		// the newly picked Value's name.
		stateControl = line.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name,  (value) -> showStateMenu());

		actionContainer.getChildren().add(line);
		
	}
	
	private void addLineBottom(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("WindowGetInfoRawAction.prefix_window_title"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TITLE), (newvalue) -> updateData(KEY_TITLE, (String) newvalue));
		actionContainer.getChildren().add(line);
	}
	
	private void showStateMenu() {
		// Both colours come from the current theme using this action's kColorIndex, so the
		// selector matches the action's colour.
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));
		
		// On selection the chosen Value's state object is stored as JSON under KEY_VALUE, the
		// selector shows its pretty name, and the error label is re-evaluated.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true,  (value) -> {
			updateData(KEY_VALUE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	/**
	 * Compares ids ignoring case. A blank or missing KEY_VALUE means no reference; a parse failure
	 * counts as a reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value stateValue = null;
		try {
			String stateString = (String) getData(KEY_VALUE);
			if (stateString == null || stateString.isBlank()) {
				return false;
			}
			stateValue = Value.fromJsonString(stateString);
			if (stateValue.getId().equalsIgnoreCase(value.getId())) {
				return true;
			}
		} catch (Exception e) {
			// on error, assume a reference exists
			return true;
		}

		return false;
	}
	
	/**
	 * Parses a fresh Value from KEY_VALUE on each call; any parse exception returns null.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData(KEY_VALUE));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Overwrites KEY_VALUE with the Value's JSON; val must be non-null because getJson is called
	 * on it.
	 */
	public void setValue(Value val) {
		updateData(KEY_VALUE, val.getJson().toString());
	}
	

	/**
	 * When the stored Value parses and ValueManager knows its id, copies that Value's pretty name,
	 * type and default value onto the Value object returned by getValue and stores it back with
	 * setValue. Otherwise nothing changes.
	 */
	public void fixIntegrityValue() {
		Value v = getValue();
		if (v != null) {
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
