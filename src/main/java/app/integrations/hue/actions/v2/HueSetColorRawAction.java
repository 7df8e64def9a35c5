/*
 * Sends one colour, given as free text, to a Philips Hue light, room or zone. getActionLayout
 * builds an editor row that stores a bridge IP, a source type, a source id and the colour text in
 * the action's data. reloadSources refills the source dropdown from the chosen bridge whenever the
 * bridge or type changes. When the action runs, doAction resolves the bridge and expands state
 * placeholders in the colour text. parseColor turns that text into a JavaFX Color, which doAction
 * converts to xy chromaticity and a brightness percentage and PUTs as one JSON body to the
 * bridge's v2 light or grouped_light resource.
 */
package app.integrations.hue.actions.v2;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.json.JSONObject;

public class HueSetColorRawAction extends BaseAction {

	// #region Attributes

	private static final long serialVersionUID = 1496522265572273250L;
	public static final String TYPE = "HUE_SET_COLOR_RAW_ACTION";
	/**
	 * Filled once by the static block when the class loads, and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	private static final String KEY_BRIDGE = "kB";
	private static final String KEY_SOURCE_TYPE = "kST";
	private static final String KEY_SOURCE = "kSOn";
	private static final String KEY_SOURCE_ID = "kSOi";
	private static final String KEY_COLOR_TEXT = "kC";
	private static final String KEY_TRANSITION_DURATION = "kT";
	private ArrayList<HueSource> currentSources = new ArrayList<>();
	/**
	 * Assigned by getActionLayout; reloadSources dereferences it, so it must be set before any
	 * reload runs.
	 */
	private ComboBox<HueSource> sourcesCombobox = null;

	private DropDownMultiLevel stateControl = null;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);

		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	// #endregion Attributes

	// #region Constructors

	public HueSetColorRawAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_set_light_color") + " (RAW)");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_set_light_color") + " (RAW)");
		setInfo("kCI", 15);
		setInfo("kColorIndex", 12);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		addData(KEY_BRIDGE, "");
		addData(KEY_SOURCE, "");
		// Source type 1 selects single lights; doAction and reloadSources also handle 2 (rooms
		// from getRooms) and 3 (zones from getZones).
		addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
		addData(KEY_SOURCE_ID, "");
		setInfo("link_ref", "hue-set-color-raw");
		
		addData(KEY_SOURCE_ID, "");
	}

	// #endregion Constructors

	// #region Public Methods

	@Override
	public void doAction(LocalStates localStates) {
		// A null argument is replaced so that the state replacement below always receives a
		// LocalStates object.
		if (localStates == null)
			localStates = new LocalStates();

		String currentBridge = (String) getData(KEY_BRIDGE);
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		if (bridge == null) {
			Logger.get().logWarning("Philips Hue",
					"Can't find bridge. Default bridge will be used but if the source is not present on this bridge, the action will fail. ");
			// An unknown or blank stored IP falls back to the first connected bridge; the action
			// stops without sending anything only when no bridge exists at all.
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if (bridge == null) {
			Logger.get().logError("Philips Hue",
					"Cannot get source information to store in Value. Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		String currentSource = (String) getData(KEY_SOURCE_ID);
		// Without a stored source id there is no resource path to address, so nothing is sent.
		if (currentSource == null || currentSource.isBlank()) {
			Logger.get().logError("Philips Hue",
					"Cannot get source information of the select hue light. No source was selected.");
			return;
		}
		int sourceType = (int) getData(KEY_SOURCE_TYPE);
		// Placeholders are resolved on every run, so the colour can follow live state values.
		String colorText = StateStore.formatWithStateReplacement((String) getData(KEY_COLOR_TEXT), localStates);
		String durationString = (String) getData(KEY_TRANSITION_DURATION);
		String durationText = durationString == null ? "10"
				: StateStore.formatWithStateReplacement((String) getData(KEY_TRANSITION_DURATION), localStates);
		Color color = parseColor(colorText);

		// sRGB gamma expansion, then conversion to CIE XYZ and xy chromaticity for the Hue API
		double red = color.getRed() > 0.04045 ? Math.pow((color.getRed() + 0.055) / 1.055, 2.4) : color.getRed() / 12.92;
		// Each channel in 0..1 is linearised; for example 0.5 becomes ((0.5+0.055)/1.055)^2.4 ≈
		// 0.214, and values at or below 0.04045 are only divided by 12.92.
		double green = color.getGreen() > 0.04045 ? Math.pow((color.getGreen() + 0.055) / 1.055, 2.4) : color.getGreen() / 12.92;
		double blue = color.getBlue() > 0.04045 ? Math.pow((color.getBlue() + 0.055) / 1.055, 2.4) : color.getBlue() / 12.92;

		// For white (every channel 1) the matrix rows sum to X≈0.9809, Y≈1.0000 and Z≈1.0584.
		double x = red * 0.664511 + green * 0.154324 + blue * 0.162028;
		double y = red * 0.283881 + green * 0.668433 + blue * 0.047685;
		double z = red * 0.000088 + green * 0.072310 + blue * 0.986039;

		double sum = x + y + z;
		// Normalising white gives x≈0.3227 and y≈0.3290; black makes the sum zero, so both are set
		// to 0 rather than divided by zero.
		double cx = sum == 0 ? 0 : x / sum;
		double cy = sum == 0 ? 0 : y / sum;

		// Brightness is the largest linearised channel as a percentage: white gives 100, mid grey
		// 0.5 gives about 21.4 and black gives 0.
		double brightness = Math.max(red, Math.max(green, blue)) * 100;

		// The body always switches the target on, and it sets dimming and xy colour together in a
		// single request.
		JSONObject data = new JSONObject();
		data.put("on", (new JSONObject()).put("on", true));
		data.put("dimming", (new JSONObject()).put("brightness", brightness));
		data.put("color", (new JSONObject()).put("xy", (new JSONObject()).put("x", cx).put("y", cy)));
		try {
			data.put("dynamics", (new JSONObject()).put("duration", Integer.parseInt(durationText.trim())));
		} catch (NumberFormatException e) {
			Logger.get().logWarning("Philips Hue", "Transition time is not a whole number and is ignored.");
		}

		// Type 1 resolves the light by its stored id and addresses it by its v2 id; types 2 and 3
		// look up the room or zone by id and type and address its grouped_light resource. Any
		// other type sends nothing.
		if (sourceType == HueSource.SOURCE_TYPE_LIGHT) {
			HueSource src = PhilipsHueApi.getSourceFromId(currentSource);
			if (src == null) {
				Logger.get().logError("Philips Hue", "Cannot find the selected hue source.");
				return;
			}
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/light/" + src.getIdv2(), data.toString());
		} else if (sourceType == HueSource.SOURCE_TYPE_ROOM) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(currentSource, HueSource.SOURCE_TYPE_ROOM);
			if (src == null) {
				Logger.get().logError("Philips Hue", "Cannot find the selected hue source.");
				return;
			}
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/" + src.getGroupedLightId(),
					data.toString());
		} else if (sourceType == HueSource.SOURCE_TYPE_ZONE) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(currentSource, HueSource.SOURCE_TYPE_ZONE);
			if (src == null) {
				Logger.get().logError("Philips Hue", "Cannot find the selected hue source.");
				return;
			}
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/" + src.getGroupedLightId(),
					data.toString());
		}

	}

    private Color parseColor(String input) {
        // Trimming and lower-casing first means " #FF8800 " and "Red" parse the same as "#ff8800"
        // and "red".
        input = input.trim().toLowerCase();
        if (input.startsWith("#")) {
            Logger.get().log("Actions", "Parsing user color text as heximal value.");
            return Color.web(input);
        } else if (input.chars().filter(c -> c == ',').count() == 2) {
            Logger.get().log("Actions", "Parsing user color text as comma separated color .");
            String[] p = input.split(",");
            double r = Double.parseDouble(p[0].trim());
            double g = Double.parseDouble(p[1].trim());
            double b = Double.parseDouble(p[2].trim());
            // If any component exceeds 1, all three are read as 0..255, so "255,128,0" becomes
            // (1.0, 0.502, 0.0); "1,0,0" stays in the 0..1 range and gives full red.
            if (r > 1 || g > 1 || b > 1) {
                r /= 255.0;
                g /= 255.0;
                b /= 255.0;
            }
            return new Color(r, g, b, 1.0);
        } else {
        	// Only this branch recovers from a parse failure, and it falls back to white.
        	try {
        		Logger.get().log("Actions", "Parsing user color text as named colors.");
        		return Color.web(input);
        	}catch (Exception e) {
                Logger.get().logError("Actions", "Parsing user color text failed. White is used for the color.");
				return Color.WHITE;
			}
        }
    }

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		ArrayList<String> bridges = new ArrayList<String>();
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges)
			bridges.add(bridge.getIp());

		String currentBridge = (String) getData(KEY_BRIDGE);
		// A blank stored bridge only preselects the first IP in the dropdown; nothing is written
		// to the data until the user picks a bridge.
		if ((currentBridge == null || currentBridge.isBlank()) && bridges.size() > 0)
			currentBridge = bridges.get(0);

		// Sources are read per bridge and per type, so changing either the bridge or the type
		// rebuilds the source list.
		container.addList(InlineActionContainer.SECTION_START, String.class, currentBridge, bridges, newValue -> {

			updateData(KEY_BRIDGE, (String) newValue);
			reloadSources();
		});

		int sourceType = (int) getData(KEY_SOURCE_TYPE);

		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				IntStringPair.getFromIntValue(sourceType, PhilipsHueApi.sourceTypes), PhilipsHueApi.sourceTypes,
				newValue -> {
					updateData(KEY_SOURCE_TYPE, ((IntStringPair) newValue).getKey());
					reloadSources();
				});
		String currentSourceId = (String) getData(KEY_SOURCE_ID);
		// The saved source is preselected by its id before the list has been populated.
		HueSource currentSource = PhilipsHueApi.getSourceFromId(currentSourceId);
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource,
				currentSources, newValue -> {
					HueSource selectedSource = (HueSource) newValue;
					// A null selection is ignored, so the stored name and id stay as they were.
					if (selectedSource != null) {
						updateData(KEY_SOURCE, selectedSource.name);
						updateData(KEY_SOURCE_ID, selectedSource.id);
					}
				});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.color"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_COLOR_TEXT),
				newValue -> updateData(KEY_COLOR_TEXT, (String) newValue));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Hue.action_label.transition_time"), true);
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TRANSITION_DURATION),
				newValue -> updateData(KEY_TRANSITION_DURATION, (String) newValue));

		// Queued on the JavaFX thread, so the list is filled after the container has been
		// returned; sourcesCombobox is already assigned by this point.
		Platform.runLater(() -> reloadSources());

		return container;
	}

	// #endregion Public Methods

	// #region Private Methods

	private void reloadSources() {
		String currentBridge = (String) getData(KEY_BRIDGE);
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		if (savedBridge == null)
			savedBridge = PhilipsHueApi.getFirstBridge();
		// With no bridge at all, the existing list is left as it is rather than cleared.
		if (savedBridge == null)
			return;

		// The list is cleared before refilling so that switching the type or bridge never mixes in
		// old entries; a type other than 1 to 3 leaves it empty.
		sourcesCombobox.getItems().clear();

		int sourceType = (int) getData(KEY_SOURCE_TYPE);

		switch (sourceType) {
		case HueSource.SOURCE_TYPE_LIGHT: {
			for (HueSource light : savedBridge.getLights())
				sourcesCombobox.getItems().add(light);
			break;
		}
		case HueSource.SOURCE_TYPE_ROOM: {
			for (HueSource room : savedBridge.getRooms())
				sourcesCombobox.getItems().add(room);
			break;
		}
		case HueSource.SOURCE_TYPE_ZONE: {
			for (HueSource zone : savedBridge.getZones())
				sourcesCombobox.getItems().add(zone);
			break;
		}
		default:
			break;
		}
	}

	// #endregion Private Methods
}
