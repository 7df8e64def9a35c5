/*
 * Scene twin of OnObsSourceFilterVisibilityEvent: matches when a filter on an OBS scene is turned
 * on or off, as the user chose. Scene filters are published under the same
 * STATE_OBS_FILTER_SOURCE_VISIBILITY<scene><filter> ids with "Visible" or "Hidden", and
 * isSameAsState decides whether a state id and value match the stored scene, filter and choice.
 * evaluate applies it to awareness changes. A scene rename reaches the stored name through
 * setSceneName and updateSceneNameControl. doAction is empty, since the class only decides whether
 * to fire.
 */
package app.integrations.obs.v2.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.core.states.States;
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

public class OnObsSceneFilterVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = -5307794310562417926L;

	public static final String TYPE = "OBS_SCENE_FILTER_EVENT";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_SCENE = "kSc";
	private static final String KEY_FILTER = "kF";
	private static final String KEY_VISIBLE = "kV";

	private DropDownMultiLevel multiSceneSelector;
	private ComboBox<String> filterCombobox;

	public OnObsSceneFilterVisibilityEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SCENE, "");
		addData(KEY_FILTER, "");
		addData(KEY_VISIBLE, true);
	}

	@Override
	public String getActionType() {
		return OnStateAwarenessChangedEvent.TYPE;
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
	}

	/*
	 * Return 1 when the scene filter state changed to the chosen value, otherwise 2
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof StateAwareChangeEvent) {
			StateAwareChangeEvent event = (StateAwareChangeEvent) trigger;
			if (isSameAsState(event.getId(), event.getStringValue())) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	/**
	 * True when the id is this scene and filter's state id and the value is the chosen state,
	 * "Visible" or "Hidden", both compared without regard to case.
	 */
	public boolean isSameAsState(String id, String value) {
		if (id == null || value == null) {
			return false;
		}
		String constructedId = States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + getSceneName() + getFilterName();
		return id.equalsIgnoreCase(constructedId) && value.equalsIgnoreCase(isVisible() ? "Visible" : "Hidden");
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

	public boolean isVisible() {
		Object value = getData(KEY_VISIBLE);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return true;
	}

	public void setVisible(boolean isVisible) {
		updateData(KEY_VISIBLE, isVisible);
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
		return getInfo("kName") + ": " + getSceneName() + " - " + getFilterName() + " - " + getVisibilityPair(isVisible()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getVisibilityPair(true));
		options.add(getVisibilityPair(false));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetVolumeSourceAction.scene_prefix"));
		multiSceneSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSceneName(), (view) -> showScenesMenu());
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getFilterName(), new ArrayList<>(), (newValue) -> {
			if (newValue != null) {
				setFilterName((String) newValue);
			}
		});
		reloadFilters();
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceVisibilityAction.source_postfix"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getVisibilityPair(isVisible()), options, (newValue) -> {
			setVisible(((IntStringPair) newValue).getKey() == 1);
		});

		return container;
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
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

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
