/*
 * Event that matches when a filter on an OBS source is turned on or off, as the user chose. The
 * connection publishes each filter's state under STATE_OBS_FILTER_SOURCE_VISIBILITY<source><filter>
 * with "Visible" or "Hidden", and isSameAsState decides whether a state id and value match the
 * stored source, filter and choice. evaluate applies it to awareness changes. The filter list of
 * the row is refilled whenever the source changes. doAction is empty, since the class only decides
 * whether to fire.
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
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSource;
import app.integrations.obs.v2.ObsSourceFilter;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class OnObsSourceFilterVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = 7721490861146730528L;

	public static final String TYPE = "OBS_SOURCE_FILTER_EVENT";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_FILTER = "kF";
	private static final String KEY_VISIBLE = "kV";

	private DropDownMultiLevel multiSourceSelector;
	private ComboBox<String> filterCombobox;

	public OnObsSourceFilterVisibilityEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
		addData(KEY_FILTER, "");
		addData(KEY_VISIBLE, true);
	}

	@Override
	public String getActionType() {
		return OnStateAwarenessChangedEvent.TYPE;
	}

	@Override
	public void clearVisuals() {
		multiSourceSelector = null;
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
	 * Return 1 when the filter state changed to the chosen value, otherwise 2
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
	 * True when the id is this source and filter's state id and the value is the chosen state,
	 * "Visible" or "Hidden", both compared without regard to case.
	 */
	public boolean isSameAsState(String id, String value) {
		if (id == null || value == null) {
			return false;
		}
		String constructedId = States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + getSourceName() + getFilterName();
		return id.equalsIgnoreCase(constructedId) && value.equalsIgnoreCase(isVisible() ? "Visible" : "Hidden");
	}

	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		return value == null ? "" : value.toString();
	}

	public void setSourceName(String sourceName) {
		updateData(KEY_SOURCE, sourceName == null ? "" : sourceName);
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

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getSourceName() + " - " + getFilterName() + " - " + getVisibilityPair(isVisible()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getVisibilityPair(true));
		options.add(getVisibilityPair(false));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSourceVisibilityAction.prefix"));
		multiSourceSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSourceName(), (view) -> showSourcesMenu());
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
	 * Looks the filters up the way the source filter action does: on v5 a scene item of that name
	 * comes before a plain source of the same name.
	 */
	private ArrayList<ObsSourceFilter> getFiltersOfSource() {
		if (Obs.get().isUsingV5()) {
			ObsSceneItem item = Obs.get().getSceneItemByName(getSourceName());
			if (item != null) {
				return item.getFilters();
			}
			ObsSource src = Obs.get().getSourceByNameOrNull(getSourceName());
			if (src != null) {
				return src.getFilters();
			}
			return new ArrayList<>();
		}
		return Obs.get().getSourceByName(getSourceName()).getFilters();
	}

	/**
	 * Runs on the FX thread and reads the current source and filter box then. The stored filter is
	 * kept as the shown value; with none stored, the first filter of the source is chosen.
	 */
	private void reloadFilters() {
		Platform.runLater(() -> {
			if (filterCombobox == null) {
				return;
			}
			filterCombobox.getItems().clear();
			ArrayList<ObsSourceFilter> filters = getFiltersOfSource();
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
	 * Offers the same names as the source filter action: scene items and global audio sources on
	 * v5, sources on v4. A new source clears the filter.
	 */
	private void showSourcesMenu() {
		if (Obs.get().getScenesStrings().size() < 1) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}
		ArrayList<String> sources = new ArrayList<>();
		if (Obs.get().isUsingV5()) {
			sources.addAll(Obs.get().getSceneItemsStrings());
			sources.addAll(Obs.get().getObsAudioSources());
		} else {
			sources.addAll(Obs.get().getSourcesStrings());
		}

		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, sources, value -> {
			setSourceName(value);
			if (multiSourceSelector != null) {
				multiSourceSelector.setText(value);
			}
			setFilterName("");
			reloadFilters();
		});
		Tools.setLocationStageInScreen(select, 400, 400, multiSourceSelector);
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
