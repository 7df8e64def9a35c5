/*
 * Recalls a scene of a Philips Hue room or zone. The bridge IP, the group type (2 room, 3 zone),
 * the room or zone and the scene (its id under KEY_SCENE_ID_VALUE, its name under
 * KEY_SCENE_NAME_VALUE) live in the data map and are edited through the inline layout, whose scene
 * list shows the scenes the bridge keeps for the chosen group. doAction finds the scene on the
 * bridge and sends {"recall":{"action":"active"}} as a PUT to its v2 scene resource; a scene that
 * was read through the v1 API instead is recalled with {"scene":id} on the group's v1 action
 * resource.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.hue.HueScene;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class HueSetSceneAction extends BaseAction {

	private static final long serialVersionUID = 3390257468001286153L;

	public static final String TYPE = "HUE_LIGHT_SCENE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_BRIDGE = "kB";
	private static final String KEY_SOURCE_NAME = "KEY_LIGHT_NAME_VALUE";
	private static final String KEY_SOURCE_ID = "KEY_LIGHT_ID_VALUE";
	private static final String KEY_SOURCE_TYPE = "KEY_LIGHT_SOURCE_TYPE_VALUE";
	private static final String KEY_SCENE_ID = "KEY_SCENE_ID_VALUE";
	private static final String KEY_SCENE_NAME = "KEY_SCENE_NAME_VALUE";

	/**
	 * Rooms and zones only: scenes belong to a group, not to a single light.
	 */
	private static final ArrayList<IntStringPair> groupTypes = new ArrayList<IntStringPair>();
	static {
		groupTypes.add(new IntStringPair(HueSource.SOURCE_TYPE_ROOM, Messages.getString("Option.Hue_type_room")));
		groupTypes.add(new IntStringPair(HueSource.SOURCE_TYPE_ZONE, Messages.getString("Option.Hue_type_zone")));
	}

	private ComboBox<HueSource> sourcesCombobox = null;
	private ComboBox<HueScene> scenesCombobox = null;

	public HueSetSceneAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene"));
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene"));
		setInfo("kCI", 15);
		setInfo("kColorIndex", 12);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("link_ref", "hue-set-scene");
		addData(KEY_BRIDGE, "");
		addData(KEY_SOURCE_NAME, "");
		addData(KEY_SOURCE_ID, "");
		addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_ROOM);
		addData(KEY_SCENE_ID, "");
		addData(KEY_SCENE_NAME, "");
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) getData(KEY_BRIDGE));
		if (bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if (bridge == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philips Hue bridge in the settings or recreate the action and try again");
			return;
		}

		String sceneId = (String) getData(KEY_SCENE_ID);
		HueScene scene = null;
		for (HueScene candidate : bridge.getScenes()) {
			if (sceneId.equalsIgnoreCase(candidate.getIdv2()) || sceneId.equalsIgnoreCase(candidate.getId())) {
				scene = candidate;
				break;
			}
		}
		if (sceneId.isBlank() || scene == null) {
			Logger.get().logError("Philips Hue", "The selected scene '" + getData(KEY_SCENE_NAME) + "' cannot be found on the bridge. Select it again in the action.");
			return;
		}

		if (!scene.getIdv2().isEmpty()) {
			JSONObject payload = new JSONObject();
			payload.put("recall", new JSONObject().put("action", "active"));
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/scene/" + scene.getIdv2(), payload.toString()).logIfError();
		} else {
			JSONObject payload = new JSONObject();
			payload.put("scene", scene.getId());
			HttpUtils.doPutRequest(PhilipsHueApi.getSetGroupStateUrl(bridge, scene.getGroupId()), payload.toString());
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene"));

		ArrayList<String> bridges = new ArrayList<String>();
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridges.add(bridge.getIp());
		}
		String currentBridge = (String) getData(KEY_BRIDGE);
		if ((currentBridge == null || currentBridge.isBlank()) && bridges.size() > 0) {
			currentBridge = bridges.get(0);
		}
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, newValue -> {
			updateData(KEY_BRIDGE, (String) newValue);
			reloadSources();
		});

		int sourceType = ((Integer) getData(KEY_SOURCE_TYPE)).intValue();
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(sourceType, groupTypes), groupTypes, newValue -> {
			updateData(KEY_SOURCE_TYPE, ((IntStringPair) newValue).getKey());
			reloadSources();
		});

		HueSource currentSource = PhilipsHueApi.getSourceFromIdV2((String) getData(KEY_SOURCE_ID), sourceType);
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource, new ArrayList<HueSource>(), newValue -> {
			HueSource selectedSource = (HueSource) newValue;
			if (selectedSource != null) {
				updateData(KEY_SOURCE_NAME, selectedSource.getName());
				updateData(KEY_SOURCE_ID, selectedSource.id);
				reloadScenes();
			}
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General_select_scene"), true);
		HueScene currentScene = null;
		PhilipsHueBridge bridge = getSelectedBridge();
		if (bridge != null) {
			for (HueScene scene : bridge.getScenes()) {
				String sceneId = (String) getData(KEY_SCENE_ID);
				if (sceneId.equalsIgnoreCase(scene.getIdv2()) || sceneId.equalsIgnoreCase(scene.getId())) {
					currentScene = scene;
					break;
				}
			}
		}
		scenesCombobox = container.addList(InlineActionContainer.SECTION_END, HueScene.class, currentScene, new ArrayList<HueScene>(), newValue -> {
			HueScene selectedScene = (HueScene) newValue;
			if (selectedScene != null) {
				updateData(KEY_SCENE_ID, selectedScene.getIdv2().isEmpty() ? selectedScene.getId() : selectedScene.getIdv2());
				updateData(KEY_SCENE_NAME, selectedScene.getName());
			}
		});

		Platform.runLater(() -> {
			reloadSources();
			reloadScenes();
		});
		return container;
	}

	private PhilipsHueBridge getSelectedBridge() {
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp((String) getData(KEY_BRIDGE));
		if (savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}
		return savedBridge;
	}

	/**
	 * Lists the rooms or zones of the selected bridge.
	 */
	private void reloadSources() {
		PhilipsHueBridge savedBridge = getSelectedBridge();
		if (savedBridge == null || sourcesCombobox == null) {
			return;
		}
		sourcesCombobox.getItems().clear();
		if (((Integer) getData(KEY_SOURCE_TYPE)).intValue() == HueSource.SOURCE_TYPE_ZONE) {
			sourcesCombobox.getItems().addAll(savedBridge.getZones());
		} else {
			sourcesCombobox.getItems().addAll(savedBridge.getRooms());
		}
	}

	/**
	 * Lists the scenes of the selected room or zone. Scenes read through v2 name their group by
	 * its v2 id, scenes read through v1 by its v1 id, so both are asked for.
	 */
	private void reloadScenes() {
		PhilipsHueBridge savedBridge = getSelectedBridge();
		if (savedBridge == null || scenesCombobox == null) {
			return;
		}
		scenesCombobox.getItems().clear();

		HueSource group = PhilipsHueApi.getSourceFromIdV2((String) getData(KEY_SOURCE_ID), ((Integer) getData(KEY_SOURCE_TYPE)).intValue());
		if (group == null) {
			return;
		}
		if (group.getIdv2() != null && !group.getIdv2().isEmpty()) {
			scenesCombobox.getItems().addAll(savedBridge.getScenesForGroup(group.getIdv2()));
		}
		if (group.id != null && !group.id.isEmpty()) {
			scenesCombobox.getItems().addAll(savedBridge.getScenesForGroup(group.id));
		}
	}

	@Override
	public String getUserDataString() {
		return getData(KEY_SOURCE_NAME) + " " + getData(KEY_SCENE_NAME);
	}
}
