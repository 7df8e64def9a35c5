/*
 * Enables, disables or toggles the OBS studio mode, depending on the type stored under
 * KEY_STUDIO_MODE_TYPE: 1 enables, 2 disables and 3 toggles. The action factory builds this class
 * for the enable, disable and toggle keys and forces the type through setStudioModeType; new
 * actions save under the enable key and keep their type in the data. As a dial connector,
 * processDialValue maps the dial value straight to on or off and ignores the stored type.
 * getActionLayout and getDialConnectorLayout share the inherited container.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsStudioModeAction extends BaseAction {

	private static final long serialVersionUID = -1927306443185920637L;

	public static final String TYPE = "OBS_ENABLE_STUDIO_MODE_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(8);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(9);
	}

	public static final int STUDIO_MODE_TYPE_ENABLE = 1;
	public static final int STUDIO_MODE_TYPE_DISABLE = 2;
	public static final int STUDIO_MODE_TYPE_TOGGLE = 3;

	private static final String KEY_STUDIO_MODE_TYPE = "kSMT";

	/**
	 * Obs moves this connector to 1 when studio mode is switched on and to 0 when it is off.
	 */
	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_STUDIO_MODE_STATE";

	public ObsStudioModeAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kIKC", true);

		addData(KEY_STUDIO_MODE_TYPE, STUDIO_MODE_TYPE_ENABLE);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
		int studioModeType = getStudioModeType();
		switch (studioModeType) {
		case STUDIO_MODE_TYPE_ENABLE:
			Obs.get().setStudioMode(true);
			break;
		case STUDIO_MODE_TYPE_DISABLE:
			Obs.get().setStudioMode(false);
			break;
		case STUDIO_MODE_TYPE_TOGGLE:
			Obs.get().toggleStudioMode();
			break;
		default:
			Logger.get().logError("OBS", "Could not handle the studio mode action. Unexpected value received: " + studioModeType);
			break;
		}
	}

	@Override
	public void processDialValue(double value, int deviceType) {
		// Below 0.3 switches studio mode off and strictly between 0.7 and 1.3 switches it on;
		// anything else only logs an error.
		if (value < 0.3) {
			Obs.get().setStudioMode(false);
		} else if (value > 0.7 && value < 1.3) {
			Obs.get().setStudioMode(true);
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS studio mode state. Value needs to be either 0, "
					+ "which disables studio mode or 1, which enables studio mode.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID;
	}

	/**
	 * The factory calls this for the disable and toggle keys, so the key decides the type.
	 */
	public void setStudioModeType(int studioModeType) {
		updateData(KEY_STUDIO_MODE_TYPE, studioModeType);
	}

	public int getStudioModeType() {
		Object value = getData(KEY_STUDIO_MODE_TYPE);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return STUDIO_MODE_TYPE_ENABLE;
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getPairByIndex(getStudioModeType()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(STUDIO_MODE_TYPE_ENABLE));
		options.add(getPairByIndex(STUDIO_MODE_TYPE_DISABLE));
		options.add(getPairByIndex(STUDIO_MODE_TYPE_TOGGLE));

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"));
		this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(getStudioModeType()), options, (newValue) -> {
			setStudioModeType(((IntStringPair) newValue).getKey());
		});

		return this.container;
	}

	@Override
	public Pane getDialConnectorLayout() {
		if (this.container != null) {
			return this.container;
		}

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"));

		return this.container;
	}

	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case STUDIO_MODE_TYPE_DISABLE: return new IntStringPair(STUDIO_MODE_TYPE_DISABLE, Messages.getString("General_disable"));
		case STUDIO_MODE_TYPE_TOGGLE: return new IntStringPair(STUDIO_MODE_TYPE_TOGGLE, Messages.getString("General_toggle"));
		default: return new IntStringPair(STUDIO_MODE_TYPE_ENABLE, Messages.getString("General_enable"));
		}
	}

}
