/*
 * Scene twin of ObsSetSourceFilterVisibility: turns a named filter on a named OBS scene on or off.
 * The scene name, the filter name and the visibility are kept in the data. doAction applies the
 * stored visibility through the cached scene's filter, doButtonDown shows the filter while held
 * and doButtonUp hides it on release, and processDialValue maps a dial reading to shown or hidden.
 * The dial connector id is the one Obs sets for the scene and filter pair. The filter list is
 * refilled from the cached scene whenever the scene changes; a scene rename reaches the stored
 * name through setSceneName and updateSceneNameControl.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSourceFilter;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class ObsSetSceneFilterVisibility extends BaseAction {

	private static final long serialVersionUID = -6158430931402877145L;

	public static final String TYPE = "OBS_SET_SCENE_FILTER_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(8);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(9);
	}

	public static final int THEME_COLOR_INDEX = 9;

	private static final String KEY_SCENE = "kSc";
	private static final String KEY_FILTER = "kF";
	private static final String KEY_VISIBILITY = "kV";

	/**
	 * Same prefix as the source filter action: Obs sets DIAL_OBS_SOURCE_FILTER_STATE<scene>-<filter>
	 * for scene filters too.
	 */
	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_SOURCE_FILTER_STATE";

	private DropDownMultiLevel multiSceneSelector;
	private ComboBox<String> filterCombobox;

	public ObsSetSceneFilterVisibility() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_set_scene_filter"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", true);
		setInfo("kIKC", true);

		addData(KEY_SCENE, "");
		addData(KEY_FILTER, "");
		addData(KEY_VISIBILITY, true);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void clearVisuals() {
		multiSceneSelector = null;
		if (filterCombobox != null) {
			filterCombobox.getItems().clear();
			filterCombobox = null;
		}
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		setFilterVisible(isVisibility());
	}

	@Override
	public void doButtonDown() {
		setFilterVisible(true);
	}

	@Override
	public void doButtonUp() {
		setFilterVisible(false);
	}

	/**
	 * An unknown scene or filter resolves to placeholders, whose request only logs an error.
	 */
	private void setFilterVisible(boolean isVisible) {
		Obs.get().getSceneByName(getSceneName()).getFilterByName(getFilterName()).setVisible(isVisible);
	}

	@Override
	public void processDialValue(double value, int precision) {
		if (value < 0.3) {
			setFilterVisible(false);
		} else if (value > 0.7 && value < 1.3) {
			setFilterVisible(true);
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS scene filter visibility. Value needs to be either 0, which hides the scene filter, or 1 which shows the filter.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID + getSceneName() + "-" + getFilterName();
	}

	public String getSceneName() {
		Object value = getData(KEY_SCENE);
		return value == null ? "" : value.toString();
	}

	public void setSceneName(String sceneName) {
		updateData(KEY_SCENE, sceneName == null ? "" : sceneName);
	}

	public String getFilterName() {
		Object value = getData(KEY_FILTER);
		return value == null ? "" : value.toString();
	}

	public void setFilterName(String filterName) {
		updateData(KEY_FILTER, filterName == null ? "" : filterName);
	}

	public boolean isVisibility() {
		Object value = getData(KEY_VISIBILITY);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return true;
	}

	public void setVisibility(boolean visibility) {
		updateData(KEY_VISIBILITY, visibility);
	}

	/**
	 * Shows the stored scene name in the scene picker after outside changes; it does nothing before
	 * a row has been built.
	 */
	public void updateSceneNameControl() {
		if (multiSceneSelector != null) {
			multiSceneSelector.setText(getSceneName());
		}
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getSceneName() + " - " + getFilterName() + " - " + getVisibilityPair(isVisibility()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getVisibilityPair(true));
		options.add(getVisibilityPair(false));

		this.container = new InlineActionContainer(this);
		addPickers(this.container);
		this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getVisibilityPair(isVisibility()), options, (newValue) -> {
			setVisibility(((IntStringPair) newValue).getKey() == 1);
		});

		return this.container;
	}

	/**
	 * The held filter is shown on press and hidden on release, so only scene and filter are set
	 * here.
	 */
	@Override
	public Pane getHoldLayout() {
		InlineActionContainer holdContainer = new InlineActionContainer(this);
		holdContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetSourceFilterVisibility.hold_prefix"));
		multiSceneSelector = holdContainer.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSceneName(), (view) -> showScenesMenu());
		holdContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterCombobox = holdContainer.addList(InlineActionContainer.SECTION_END, String.class, getFilterName(), new ArrayList<>(), (newValue) -> {
			if (newValue != null) {
				setFilterName((String) newValue);
			}
		});
		reloadFilters();

		return holdContainer;
	}

	@Override
	public Pane getDialConnectorLayout() {
		InlineActionContainer dialContainer = new InlineActionContainer(this);
		addPickers(dialContainer);

		return dialContainer;
	}

	private void addPickers(InlineActionContainer target) {
		target.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetVolumeSourceAction.scene_prefix"));
		multiSceneSelector = target.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSceneName(), (view) -> showScenesMenu());
		target.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterCombobox = target.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getFilterName(), new ArrayList<>(), (newValue) -> {
			if (newValue != null) {
				setFilterName((String) newValue);
			}
		});
		reloadFilters();
	}

	/**
	 * Runs on the FX thread and reads the current scene and filter box then. The stored filter is
	 * kept as the shown value; with none stored, the first filter of the scene is chosen.
	 */
	private void reloadFilters() {
		Platform.runLater(() -> {
			if (filterCombobox == null) {
				return;
			}
			filterCombobox.getItems().clear();
			ArrayList<ObsSourceFilter> filters = Obs.get().getSceneByName(getSceneName()).getFilters();
			for (ObsSourceFilter filter : filters) {
				filterCombobox.getItems().add(filter.getName());
			}
			if (!Tools.isNullOrEmpty(getFilterName())) {
				filterCombobox.setValue(getFilterName());
			} else if (filters.size() > 0) {
				filterCombobox.setValue(filters.get(0).getName());
			} else {
				filterCombobox.setValue(Messages.getString("Obs.source_has_no_filters"));
				setFilterName("");
			}
		});
	}

	/**
	 * A new scene clears the filter, because filter names are listed per scene.
	 */
	private void showScenesMenu() {
		if (Obs.get().getScenesStrings().size() < 1) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, new ArrayList<>(Obs.get().getScenesStrings()), value -> {
			setSceneName(value);
			if (multiSceneSelector != null) {
				multiSceneSelector.setText(value);
			}
			setFilterName("");
			reloadFilters();
		});
		Tools.setLocationStageInScreen(select, 400, 400, multiSceneSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

	private IntStringPair getVisibilityPair(boolean isVisible) {
		if (isVisible) {
			return new IntStringPair(1, Messages.getString("General_on"));
		}
		return new IntStringPair(2, Messages.getString("General_off"));
	}

}
