/*
 * Event that matches when an OBS source (a scene item) becomes visible or invisible, as the user
 * chose. The connection stores each item's visibility under STATE_ID_OBS_PREFIX<source> with the
 * value "visible" or "invisible", and evaluate compares state changes of that id with the stored
 * choice. The source name and the choice are kept in the data. doAction is empty, since the class
 * only decides whether to fire.
 */
package app.integrations.obs.v2.events;

import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.localevents.StateChangeEvent;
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

public class OnObsSourceVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = 3405170224518069733L;

	public static final String TYPE = "ON_OBS_SOURCE_VISIBILITY";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public static final String STATE_ID_PREFIX = "STATE_ID_OBS_PREFIX";

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_VISIBLE = "kV";

	private DropDownMultiLevel multiSourceSelector;

	public OnObsSourceVisibilityEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
		addData(KEY_VISIBLE, true);
	}

	@Override
	public String getActionType() {
		return StateChangeEvent.EVENT_TYPE;
	}

	@Override
	public void clearVisuals() {
		multiSourceSelector = null;
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

	/*
	 * Return 1 when the item's visibility changed to the chosen value, otherwise 2
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof StateChangeEvent) {
			StateChangeEvent event = (StateChangeEvent) trigger;
			String id = event.getId();
			String value = event.getStringValue();
			if (id != null && value != null && id.equalsIgnoreCase(STATE_ID_PREFIX + getSourceName())
					&& value.equalsIgnoreCase(isVisible() ? "visible" : "invisible")) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		return value == null ? "" : value.toString();
	}

	public void setSourceName(String sourceName) {
		updateData(KEY_SOURCE, sourceName == null ? "" : sourceName);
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
		return getInfo("kName") + ": " + getSourceName() + " - " + getVisibilityPair(isVisible()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getVisibilityPair(true));
		options.add(getVisibilityPair(false));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSourceVisibilityAction.prefix"));
		multiSourceSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSourceName(), (view) -> showSourcesMenu());
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceVisibilityAction.source_postfix"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getVisibilityPair(isVisible()), options, (newValue) -> {
			setVisible(((IntStringPair) newValue).getKey() == 1);
		});

		return container;
	}

	/**
	 * A v5 connection lists the scene items, whose visibility the connection reports; v4 lists the
	 * sources.
	 */
	private void showSourcesMenu() {
		if (Obs.get().getScenesStrings().size() < 1) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}
		ArrayList<String> sources = new ArrayList<>();
		if (Obs.get().isUsingV5()) {
			sources.addAll(Obs.get().getSceneItemsStrings());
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
		});
		Tools.setLocationStageInScreen(select, 400, 400, multiSourceSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

	private IntStringPair getVisibilityPair(boolean isVisible) {
		if (isVisible) {
			return new IntStringPair(1, Messages.getString("General.show"));
		}
		return new IntStringPair(2, Messages.getString("General.hide"));
	}

}
