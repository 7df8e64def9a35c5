/*
 * Shows, hides or toggles one source (a scene item) in one OBS scene. The scene name, the source
 * name and the visibility type are kept in the data: type 1 shows, 2 hides and any other value, 3
 * by default, toggles. The action factory forces 1 or 2 through setSourceVisibilityType for the
 * show and hide keys. With a v5 connection the item is found in the cached scene and switched by
 * its scene item id; with v4 the source sends the request for the named scene. Held on a button,
 * the press applies the stored type and the release its opposite. As a dial connector,
 * processDialValue hides below 0.3 and shows near 1. A scene rename reaches the stored name
 * through setSceneName and updateSceneNameControl.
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
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsScene;
import app.integrations.obs.v2.ObsSource;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSourceVisibilityAction extends BaseAction {

	private static final long serialVersionUID = 2201976604816377913L;

	public static final String TYPE = "OBS_SOURCE_SELECTION_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(8);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(9);
	}

	public static final int THEME_COLOR_INDEX = 9;

	public static final int VISIBILITY_TYPE_SHOW = 1;
	public static final int VISIBILITY_TYPE_HIDE = 2;
	public static final int VISIBILITY_TYPE_TOGGLE = 3;

	private static final String KEY_SCENE = "kSc";
	private static final String KEY_SOURCE = "kS";
	private static final String KEY_VISIBILITY_TYPE = "kVT";

	/**
	 * The id joins the prefix, the scene name, a dash and the source name, so each scene item gets
	 * its own dial connector.
	 */
	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_SOURCE_VISIBILITY";

	/**
	 * Pickers of the row built last. The scene callback writes into both, since a new scene clears
	 * the source.
	 */
	private DropDownMultiLevel multiSceneSelector;
	private DropDownMultiLevel multiSourceSelector;

	public ObsSourceVisibilityAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_source_selection"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", true);
		setInfo("kIKC", true);

		addData(KEY_SCENE, "");
		addData(KEY_SOURCE, "");
		addData(KEY_VISIBILITY_TYPE, VISIBILITY_TYPE_TOGGLE);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void clearVisuals() {
		multiSceneSelector = null;
		multiSourceSelector = null;
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		applyVisibility(getSourceVisibilityType());
	}

	@Override
	public void doButtonDown() {
		applyVisibility(getSourceVisibilityType());
	}

	/**
	 * The release undoes the press: show becomes hide and the other way round, and a toggle
	 * toggles back.
	 */
	@Override
	public void doButtonUp() {
		switch (getSourceVisibilityType()) {
		case VISIBILITY_TYPE_SHOW:
			applyVisibility(VISIBILITY_TYPE_HIDE);
			break;
		case VISIBILITY_TYPE_HIDE:
			applyVisibility(VISIBILITY_TYPE_SHOW);
			break;
		default:
			applyVisibility(VISIBILITY_TYPE_TOGGLE);
			break;
		}
	}

	private void applyVisibility(int visibilityType) {
		String sceneName = getSceneName();
		String sourceName = getSourceName();

		if (Obs.get().isUsingV5()) {
			// v5 addresses the item by its numeric id inside its parent scene or group, which only
			// the cached scene item knows. The lookup hands back a placeholder for unknown names,
			// so the name is compared as well.
			ObsScene scene = Obs.get().getSceneByName(sceneName);
			ObsSceneItem item = scene.getSceneItemByName(sourceName);
			if (!scene.isValid() || item == null || !item.getName().equalsIgnoreCase(sourceName)) {
				Logger.get().logError("OBS", "Could not change visibility of this source. The source is not known in this scene. (Scene name: "
						+ sceneName + ") (Source name: " + sourceName + ")");
				return;
			}
			switch (visibilityType) {
			case VISIBILITY_TYPE_SHOW:
				item.show();
				break;
			case VISIBILITY_TYPE_HIDE:
				item.hide();
				break;
			default:
				item.toggleVisibility();
				break;
			}
		} else {
			// An unknown source name resolves to a placeholder whose requests only log an error.
			ObsSource source = Obs.get().getSourceByName(sourceName);
			switch (visibilityType) {
			case VISIBILITY_TYPE_SHOW:
				source.show(sceneName);
				break;
			case VISIBILITY_TYPE_HIDE:
				source.hide(sceneName);
				break;
			default:
				source.toggleVisibility(sceneName);
				break;
			}
		}
	}

	@Override
	public void processDialValue(double value, int deviceType) {
		if (value < 0.3) {
			applyVisibility(VISIBILITY_TYPE_HIDE);
		} else if (value > 0.7 && value < 1.3) {
			applyVisibility(VISIBILITY_TYPE_SHOW);
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS source visibility. Value needs to be either 0, "
					+ "which hides the source or 1, which shows the source.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID + getSceneName() + "-" + getSourceName();
	}

	/**
	 * 1 shows, 2 hides, any other value toggles.
	 */
	public void setSourceVisibilityType(int visibilityType) {
		updateData(KEY_VISIBILITY_TYPE, visibilityType);
	}

	public int getSourceVisibilityType() {
		Object value = getData(KEY_VISIBILITY_TYPE);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return VISIBILITY_TYPE_TOGGLE;
	}

	public String getSceneName() {
		Object value = getData(KEY_SCENE);
		return value == null ? "" : value.toString();
	}

	public void setSceneName(String sceneName) {
		updateData(KEY_SCENE, sceneName == null ? "" : sceneName);
	}

	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		return value == null ? "" : value.toString();
	}

	public void setSourceName(String sourceName) {
		updateData(KEY_SOURCE, sourceName == null ? "" : sourceName);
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
		return getInfo("kName") + ": " + getSceneName() + " - " + getSourceName() + " - " + getPairByIndex(getSourceVisibilityType()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(VISIBILITY_TYPE_SHOW));
		options.add(getPairByIndex(VISIBILITY_TYPE_HIDE));
		options.add(getPairByIndex(VISIBILITY_TYPE_TOGGLE));

		this.container = new InlineActionContainer(this);
		addScenePickers(this.container);
		this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(getSourceVisibilityType()), options, (newValue) -> {
			setSourceVisibilityType(((IntStringPair) newValue).getKey());
		});

		return this.container;
	}

	/**
	 * While held the press applies the chosen visibility and the release the opposite one.
	 */
	@Override
	public Pane getHoldLayout() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(VISIBILITY_TYPE_SHOW));
		options.add(getPairByIndex(VISIBILITY_TYPE_HIDE));

		InlineActionContainer holdContainer = new InlineActionContainer(this);
		addScenePickers(holdContainer);
		if (getSourceVisibilityType() != VISIBILITY_TYPE_HIDE) {
			setSourceVisibilityType(VISIBILITY_TYPE_SHOW);
		}
		holdContainer.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(getSourceVisibilityType() == VISIBILITY_TYPE_HIDE ? VISIBILITY_TYPE_HIDE : VISIBILITY_TYPE_SHOW), options, (newValue) -> {
			setSourceVisibilityType(((IntStringPair) newValue).getKey());
		});

		return holdContainer;
	}

	@Override
	public Pane getDialConnectorLayout() {
		InlineActionContainer dialContainer = new InlineActionContainer(this);
		addScenePickers(dialContainer);
		dialContainer.addLabel(InlineActionContainer.SECTION_END, Messages.getString("General_visibility"));

		return dialContainer;
	}

	private void addScenePickers(InlineActionContainer target) {
		target.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetVolumeSourceAction.scene_prefix"));
		multiSceneSelector = target.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSceneName(), (view) -> showScenesMenu());
		target.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceToggleAction.label_source"));
		multiSourceSelector = target.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSourceName(), (view) -> showSourcesMenu());
	}

	/**
	 * A new scene clears the source, because source names are listed per scene.
	 */
	private void showScenesMenu() {
		if (Obs.get().getScenesStrings().size() < 1) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}
		showSelector(new ArrayList<>(Obs.get().getScenesStrings()), multiSceneSelector, value -> {
			setSceneName(value);
			if (multiSceneSelector != null) {
				multiSceneSelector.setText(value);
			}
			setSourceName("");
			if (multiSourceSelector != null) {
				multiSourceSelector.setText("");
			}
		});
	}

	private void showSourcesMenu() {
		if (Obs.get().getScenesStrings().size() < 1) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}
		showSelector(Obs.get().getSourceStringsFromScene(getSceneName()), multiSourceSelector, value -> {
			setSourceName(value);
			if (multiSourceSelector != null) {
				multiSourceSelector.setText(value);
			}
		});
	}

	private void showSelector(ArrayList<String> values, DropDownMultiLevel anchor, StringSelectorStage.OnStringSelectedListener listener) {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, values, listener);
		Tools.setLocationStageInScreen(select, 400, 400, anchor);
		select.initOwner(MainStage.ref);
		select.show();
	}

	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case VISIBILITY_TYPE_SHOW: return new IntStringPair(VISIBILITY_TYPE_SHOW, Messages.getString("General.show"));
		case VISIBILITY_TYPE_HIDE: return new IntStringPair(VISIBILITY_TYPE_HIDE, Messages.getString("General.hide"));
		default: return new IntStringPair(VISIBILITY_TYPE_TOGGLE, Messages.getString("General_toggle"));
		}
	}

}
