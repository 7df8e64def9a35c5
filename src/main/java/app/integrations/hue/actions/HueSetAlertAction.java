/*
 * Makes a Philips Hue light, room or zone breathe once, the identify signal of the Hue v2 API, to
 * draw attention. The bridge IP, source type and source live in the data map and are edited
 * through the inline layout. doAction sends {"alert":{"action":"breathe"}} as a PUT to the
 * source's v2 light or grouped light resource.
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

public class HueSetAlertAction extends BaseAction {

	private static final long serialVersionUID = -7355108843710288473L;

	public static final String TYPE = "HUE_LIGHT_ALERT_ACTION";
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

	/**
	 * Assigned by getActionLayout; reloadSources refills it.
	 */
	private ComboBox<HueSource> sourcesCombobox = null;

	public HueSetAlertAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert"));
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert"));
		setInfo("kCI", 15);
		setInfo("kColorIndex", 12);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("link_ref", "hue-set-alert");
		addData(KEY_BRIDGE, "");
		addData(KEY_SOURCE_NAME, "");
		addData(KEY_SOURCE_ID, "");
		addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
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

		JSONObject payload = new JSONObject();
		payload.put("alert", new JSONObject().put("action", "breathe"));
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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert"));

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
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_END, HueSource.class, currentSource, new ArrayList<HueSource>(), newValue -> {
			HueSource selectedSource = (HueSource) newValue;
			if (selectedSource != null) {
				updateData(KEY_SOURCE_NAME, selectedSource.getName());
				updateData(KEY_SOURCE_ID, selectedSource.id);
			}
		});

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
		return (String) getData(KEY_SOURCE_NAME);
	}
}
