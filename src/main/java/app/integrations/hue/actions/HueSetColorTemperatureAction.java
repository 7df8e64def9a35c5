/*
 * Switches a Philips Hue light, room or zone on at a white colour temperature given in kelvin.
 * The bridge IP, source type, source and temperature (KEY_COLOR_TEMP_VALUE, 2000 to 6500 K) live
 * in the data map and are edited through the inline layout. doAction converts the temperature to
 * mirek (1,000,000 / kelvin, kept within the 153 to 500 the bridge accepts) and sends
 * {"on":{"on":true},"color_temperature":{"mirek":m}} as a PUT to the source's v2 light or grouped
 * light resource.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class HueSetColorTemperatureAction extends BaseAction {

	private static final long serialVersionUID = 6716322148009911257L;

	public static final String TYPE = "HUE_LIGHT_SET_COLOR_TEMP_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * The same data keys as the other Hue source actions: bridge IP, source type (1 light, 2 room,
	 * 3 zone), the source's display name and its id as PhilipsHueApi lists it.
	 */
	private static final String KEY_BRIDGE = "kB";
	private static final String KEY_SOURCE_NAME = "KEY_LIGHT_NAME_VALUE";
	private static final String KEY_SOURCE_ID = "KEY_LIGHT_ID_VALUE";
	private static final String KEY_SOURCE_TYPE = "KEY_LIGHT_SOURCE_TYPE_VALUE";
	private static final String KEY_COLOR_TEMP = "KEY_COLOR_TEMP_VALUE";

	private static final int MIREK_MIN = 153;
	private static final int MIREK_MAX = 500;

	/**
	 * Assigned by getActionLayout; reloadSources refills it.
	 */
	private ComboBox<HueSource> sourcesCombobox = null;

	public HueSetColorTemperatureAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp"));
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp"));
		setInfo("kCI", 15);
		setInfo("kColorIndex", 12);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("link_ref", "hue-set-color-temperature");
		addData(KEY_BRIDGE, "");
		addData(KEY_SOURCE_NAME, "");
		addData(KEY_SOURCE_ID, "");
		addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
		addData(KEY_COLOR_TEMP, 2700);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) getData(KEY_BRIDGE));
		// An unknown or blank stored IP falls back to the first connected bridge.
		if (bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if (bridge == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philips Hue bridge in the settings or recreate the action and try again");
			return;
		}

		int sourceType = ((Integer) getData(KEY_SOURCE_TYPE)).intValue();
		String sourceId = (String) getData(KEY_SOURCE_ID);
		HueSource src = (sourceType == HueSource.SOURCE_TYPE_LIGHT) ? PhilipsHueApi.getSourceFromId(sourceId) : PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
		if (src == null) {
			Logger.get().logError("Philips Hue", "The selected light, room or zone '" + getData(KEY_SOURCE_NAME) + "' cannot be found on the bridge. Select it again in the action.");
			return;
		}

		int kelvin = ((Integer) getData(KEY_COLOR_TEMP)).intValue();
		if (kelvin <= 0) {
			Logger.get().logError("Philips Hue", "Invalid colour temperature: " + kelvin + " K");
			return;
		}
		int mirek = (int) Math.round(1000000.0 / kelvin);
		mirek = Math.max(MIREK_MIN, Math.min(MIREK_MAX, mirek));

		JSONObject payload = new JSONObject();
		payload.put("on", new JSONObject().put("on", true));
		payload.put("color_temperature", new JSONObject().put("mirek", mirek));
		sendToSource(bridge, src, sourceType, payload);
	}

	/**
	 * Sends the body to the source: a light through its v2 light resource, a room or zone through
	 * its grouped light resource.
	 */
	private void sendToSource(PhilipsHueBridge bridge, HueSource src, int sourceType, JSONObject payload) {
		String resourceId = (sourceType == HueSource.SOURCE_TYPE_LIGHT) ? src.getIdv2() : src.getGroupedLightId();
		if (resourceId == null || resourceId.isBlank()) {
			Logger.get().logError("Philips Hue", "'" + src.getName() + "' has no v2 id; the bridge does not support the v2 API.");
			return;
		}
		String path = (sourceType == HueSource.SOURCE_TYPE_LIGHT ? "/clip/v2/resource/light/" : "/clip/v2/resource/grouped_light/") + resourceId;
		PhilipsHueApiV2.doHttpCall("PUT", bridge, path, payload.toString()).logIfError();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp"));

		ArrayList<String> bridges = new ArrayList<String>();
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridges.add(bridge.getIp());
		}
		String currentBridge = (String) getData(KEY_BRIDGE);
		// A blank stored bridge only preselects the first IP; nothing is stored until one is picked.
		if ((currentBridge == null || currentBridge.isBlank()) && bridges.size() > 0) {
			currentBridge = bridges.get(0);
		}
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, newValue -> {
			updateData(KEY_BRIDGE, (String) newValue);
			reloadSources();
		});

		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(((Integer) getData(KEY_SOURCE_TYPE)).intValue(), PhilipsHueApi.sourceTypes), PhilipsHueApi.sourceTypes, newValue -> {
			updateData(KEY_SOURCE_TYPE, ((IntStringPair) newValue).getKey());
			reloadSources();
		});

		int sourceType = ((Integer) getData(KEY_SOURCE_TYPE)).intValue();
		String currentSourceId = (String) getData(KEY_SOURCE_ID);
		HueSource currentSource = (sourceType == HueSource.SOURCE_TYPE_LIGHT) ? PhilipsHueApi.getSourceFromId(currentSourceId) : PhilipsHueApi.getSourceFromIdV2(currentSourceId, sourceType);
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource, new ArrayList<HueSource>(), newValue -> {
			HueSource selectedSource = (HueSource) newValue;
			if (selectedSource != null) {
				updateData(KEY_SOURCE_NAME, selectedSource.getName());
				updateData(KEY_SOURCE_ID, selectedSource.id);
			}
		});

		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, ((Integer) getData(KEY_COLOR_TEMP)).intValue(), 2000, 6500, 100,
				newValue -> updateData(KEY_COLOR_TEMP, (Integer) newValue));
		container.addLabel(InlineActionContainer.SECTION_END, "K", true);

		Platform.runLater(() -> reloadSources());
		return container;
	}

	/**
	 * Fills the source list with the lights, rooms or zones of the stored bridge, or of the first
	 * bridge when none is stored.
	 */
	private void reloadSources() {
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp((String) getData(KEY_BRIDGE));
		if (savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}
		if (savedBridge == null || sourcesCombobox == null) {
			return;
		}

		sourcesCombobox.getItems().clear();
		switch (((Integer) getData(KEY_SOURCE_TYPE)).intValue()) {
			case HueSource.SOURCE_TYPE_LIGHT -> sourcesCombobox.getItems().addAll(savedBridge.getLights());
			case HueSource.SOURCE_TYPE_ROOM -> sourcesCombobox.getItems().addAll(savedBridge.getRooms());
			case HueSource.SOURCE_TYPE_ZONE -> sourcesCombobox.getItems().addAll(savedBridge.getZones());
			default -> { }
		}
	}

	@Override
	public String getUserDataString() {
		return getData(KEY_SOURCE_NAME) + " " + getData(KEY_COLOR_TEMP) + " K";
	}
}
