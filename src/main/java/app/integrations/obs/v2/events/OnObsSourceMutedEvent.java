/*
 * Event that matches when an OBS audio source becomes muted or unmuted, as the user chose. The
 * connection publishes each source's mute state under STATE_OBS_SOURCE_MUTED<source> with the
 * muted or unmuted value from States, and evaluate compares awareness changes of that id with the
 * stored choice. The source name and the choice are kept in the data. doAction is empty, since the
 * class only decides whether to fire.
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
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsSourceMutedEvent extends BaseAction {

	private static final long serialVersionUID = -2945062386510717432L;

	public static final String TYPE = "ON_OBS_SOURCE_MUTED";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_MUTED = "kM";

	private DropDownMultiLevel multiSourceSelector;

	public OnObsSourceMutedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_muted"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
		addData(KEY_MUTED, true);
	}

	@Override
	public String getActionType() {
		return OnStateAwarenessChangedEvent.TYPE;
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
	 * Return 1 when the source's mute state changed to the chosen value, otherwise 2
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof StateAwareChangeEvent) {
			StateAwareChangeEvent event = (StateAwareChangeEvent) trigger;
			String id = event.getId();
			String value = event.getStringValue();
			if (id != null && value != null && id.equalsIgnoreCase(States.STATE_OBS_SOURCE_MUTED.id + getSourceName())
					&& value.equalsIgnoreCase(isMuted() ? States.VALUE_MUTED : States.VALUE_UNMUTED)) {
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

	public boolean isMuted() {
		Object value = getData(KEY_MUTED);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return true;
	}

	public void setMuted(boolean isMuted) {
		updateData(KEY_MUTED, isMuted);
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getSourceName() + " - " + getMutedPair(isMuted()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getMutedPair(true));
		options.add(getMutedPair(false));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSourceVisibilityAction.prefix"));
		multiSourceSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getSourceName(), (view) -> showSourcesMenu());
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceVisibilityAction.source_postfix"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getMutedPair(isMuted()), options, (newValue) -> {
			setMuted(((IntStringPair) newValue).getKey() == 1);
		});

		return container;
	}

	private void showSourcesMenu() {
		ArrayList<String> sources = new ArrayList<>(Obs.get().getSourcesStrings());
		if (sources.isEmpty()) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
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

	private IntStringPair getMutedPair(boolean isMuted) {
		if (isMuted) {
			return new IntStringPair(1, Messages.getString("General_muted"));
		}
		return new IntStringPair(2, Messages.getString("General_unmuted"));
	}

}
