/*
 * Mutes, unmutes or toggles the mute state of one OBS audio source. The source name is stored under
 * KEY_SOURCE and the state under KEY_STATE: 1 mutes, 2 unmutes and any other value, 3 by default,
 * toggles. The action factory forces 1 or 2 through setState for the mute and unmute keys. Held on a
 * button, the press applies the stored state and the release its opposite, so a hold-to-mute or a
 * push-to-talk button is possible. As a dial connector, processDialValue mutes below 0.3 and
 * unmutes near 1, matching the DIAL_OBS_SOURCE_MUTE<source> connector that Obs sets to 0 for a
 * muted and 1 for an unmuted source.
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
import app.integrations.obs.v2.ObsSource;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsToggleMuteVolumeAction extends BaseAction {

	private static final long serialVersionUID = -7051318834279120916L;

	public static final String TYPE = "OBS_TOGGLE_SOURCE_MUTE_ACTION";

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

	public static final int STATE_MUTE = 1;
	public static final int STATE_UNMUTE = 2;
	public static final int STATE_TOGGLE = 3;

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_STATE = "kMS";

	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_SOURCE_MUTE";

	/**
	 * Source picker of the row built last; the picker callback writes the chosen name into it.
	 */
	private DropDownMultiLevel sourceSelector;

	public ObsToggleMuteVolumeAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", true);
		setInfo("kIKC", true);

		addData(KEY_SOURCE, "");
		addData(KEY_STATE, STATE_TOGGLE);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void clearVisuals() {
		sourceSelector = null;
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		applyState(getState());
	}

	@Override
	public void doButtonDown() {
		applyState(getState());
	}

	/**
	 * The release undoes the press: mute becomes unmute and the other way round, and a toggle
	 * toggles back.
	 */
	@Override
	public void doButtonUp() {
		switch (getState()) {
		case STATE_MUTE:
			applyState(STATE_UNMUTE);
			break;
		case STATE_UNMUTE:
			applyState(STATE_MUTE);
			break;
		default:
			applyState(STATE_TOGGLE);
			break;
		}
	}

	/**
	 * An unknown source name resolves to a placeholder in Obs, whose mute requests only log an
	 * error.
	 */
	private void applyState(int state) {
		ObsSource source = Obs.get().getSourceByName(getSourceName());
		switch (state) {
		case STATE_MUTE:
			source.muteVolume();
			break;
		case STATE_UNMUTE:
			source.unmuteVolume();
			break;
		default:
			source.toggleVolume();
			break;
		}
	}

	@Override
	public void processDialValue(double value, int deviceType) {
		if (value < 0.3) {
			applyState(STATE_MUTE);
		} else if (value > 0.7 && value < 1.3) {
			applyState(STATE_UNMUTE);
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS source mute state. Value needs to be either 0, "
					+ "which mutes the source or 1, which unmutes the source.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID + getSourceName();
	}

	/**
	 * 1 mutes, 2 unmutes, any other value toggles.
	 */
	public void setState(int state) {
		updateData(KEY_STATE, state);
	}

	public int getState() {
		Object value = getData(KEY_STATE);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return STATE_TOGGLE;
	}

	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		return value == null ? "" : value.toString();
	}

	public void setSourceName(String sourceName) {
		updateData(KEY_SOURCE, sourceName == null ? "" : sourceName);
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getSourceName() + " - " + getPairByIndex(getState()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(STATE_MUTE));
		options.add(getPairByIndex(STATE_UNMUTE));
		options.add(getPairByIndex(STATE_TOGGLE));

		this.container = new InlineActionContainer(this);
		this.container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairByIndex(getState()), options, (newValue) -> {
			setState(((IntStringPair) newValue).getKey());
		});
		this.container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceToggleAction.label_source"));
		sourceSelector = this.container.addMultiLevelSelector(InlineActionContainer.SECTION_END, getSourceName(), (view) -> showSourcesMenu());

		return this.container;
	}

	/**
	 * While held the press applies the chosen state and the release the opposite one.
	 */
	@Override
	public Pane getHoldLayout() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(STATE_MUTE));
		options.add(getPairByIndex(STATE_UNMUTE));

		InlineActionContainer holdContainer = new InlineActionContainer(this);
		if (getState() != STATE_MUTE && getState() != STATE_UNMUTE) {
			setState(STATE_MUTE);
		}
		holdContainer.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairByIndex(getState() == STATE_UNMUTE ? STATE_UNMUTE : STATE_MUTE), options, (newValue) -> {
			setState(((IntStringPair) newValue).getKey());
		});
		holdContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSourceToggleAction.label_source"));
		sourceSelector = holdContainer.addMultiLevelSelector(InlineActionContainer.SECTION_END, getSourceName(), (view) -> showSourcesMenu());

		return holdContainer;
	}

	@Override
	public Pane getDialConnectorLayout() {
		InlineActionContainer dialContainer = new InlineActionContainer(this);
		dialContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"));
		sourceSelector = dialContainer.addMultiLevelSelector(InlineActionContainer.SECTION_END, getSourceName(), (view) -> showSourcesMenu());

		return dialContainer;
	}

	/**
	 * Offers the source names known when the picker opens; with a v5 connection these include the
	 * global audio sources.
	 */
	private void showSourcesMenu() {
		ArrayList<String> sources = new ArrayList<>(Obs.get().getSourcesStrings());
		if (sources.isEmpty()) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}

		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, sources, value -> {
			setSourceName(value);
			if (sourceSelector != null) {
				sourceSelector.setText(value);
			}
		});
		Tools.setLocationStageInScreen(select, 400, 400, sourceSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case STATE_MUTE: return new IntStringPair(STATE_MUTE, Messages.getString("General.mute"));
		case STATE_UNMUTE: return new IntStringPair(STATE_UNMUTE, Messages.getString("General.unmute"));
		default: return new IntStringPair(STATE_TOGGLE, Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		}
	}

}
