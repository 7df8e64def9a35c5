/*
 * Switches OBS to the scene collection whose name is stored under KEY_SCENE_COLLECTION. The
 * factory builds it for the OBS_SET_SCENE_SELECTION_ACTION key. The name is picked from the scene
 * collection names the connection reported; doAction looks it up on the shared Obs instance and
 * activates it, and an unknown name only logs an error there.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetSceneCollectionAction extends BaseAction {

	private static final long serialVersionUID = -2209718338745139071L;

	public static final String TYPE = "OBS_SET_SCENE_SELECTION_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final int THEME_COLOR_INDEX = 9;

	private static final String KEY_SCENE_COLLECTION = "kSC";

	/**
	 * Assigned when the row is built; the picker callback writes the chosen name into it.
	 */
	private DropDownMultiLevel sceneCollectionSelector;

	public ObsSetSceneCollectionAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SCENE_COLLECTION, "");
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void clearVisuals() {
		sceneCollectionSelector = null;
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		Obs.get().getSceneCollectionByName(getSceneCollectionName()).setActive();
	}

	public String getSceneCollectionName() {
		Object value = getData(KEY_SCENE_COLLECTION);
		return value == null ? "" : value.toString();
	}

	public void setSceneCollectionName(String name) {
		updateData(KEY_SCENE_COLLECTION, name == null ? "" : name);
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getSceneCollectionName();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection"));
		sceneCollectionSelector = this.container.addMultiLevelSelector(InlineActionContainer.SECTION_END, getSceneCollectionName(), (view) -> showSceneCollectionsMenu());

		return this.container;
	}

	/**
	 * The names are read when the picker opens, so a list that arrived after the row was built is
	 * offered too. Without a connection the list is empty and only an info message is shown.
	 */
	private void showSceneCollectionsMenu() {
		ArrayList<String> names = new ArrayList<>(Obs.get().getSceneCollections());
		if (names.isEmpty()) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}

		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, names, value -> {
			setSceneCollectionName(value);
			if (sceneCollectionSelector != null) {
				sceneCollectionSelector.setText(value);
			}
		});
		Tools.setLocationStageInScreen(select, 400, 400, sceneCollectionSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

}
