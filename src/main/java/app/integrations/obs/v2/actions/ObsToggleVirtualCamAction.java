/*
 * Starts, stops or toggles the OBS virtual camera, depending on an int stored under KEY_ACTION: 0
 * starts, 1 stops, 2 toggles. The action also serves as a dial connector, where processDialValue
 * maps a numeric dial value straight to start or stop and ignores the stored choice.
 * getActionLayout and getDialConnectorLayout share one cached container field, so whichever is
 * built first is what both return afterwards.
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

public class ObsToggleVirtualCamAction extends BaseAction {

	public static final String TYPE = "OBS_TOGGLE_VIRTUAL_CAM_ACTION";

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

	private static final String KEY_ACTION = "kA";

	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_VIRTUAL_CAM_STATE";

	public ObsToggleVirtualCamAction() {
		// General Plugin Properties setup
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("ObsAction.title_set_virtual_cam"));
		setInfo("kMN", Messages.getString("ObsAction.title_set_virtual_cam"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIKC", true);

		// Action Default Values
		setInfo("kIsOnHoldReady", false);

		// Tutorial Reference
		setInfo("link_ref", "obs-toggle-virtual-cam");

		// The default 0 means the action starts the virtual camera until the user picks otherwise.
		this.addData(KEY_ACTION, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Toggle or start and stop the virtual cam
		int toggleAction = (int) getData(KEY_ACTION);
		// The cases match the IntStringPair keys the editor stores. Any other value does nothing
		// beyond logging an error.
		switch (toggleAction) {
		case 0:
			// Start
			Obs.get().startVirtualCam();
			break;
		case 1:
			// Stop
			Obs.get().stopVirtualCam();
			break;
		case 2:
			// Toggle
			Obs.get().toggleVirtualCam();
			break;
		default:
			Logger.get().logError("OBS", "Could not handle the virtual cam state. Unexpected value received: " + toggleAction);
			break;
		}
	}

	@Override
	public void processDialValue(double value, int deviceType) {
		// The bands allow for imprecise dial values. Below 0.3 stops the camera, and strictly
		// between 0.7 and 1.3 starts it. Anything else, such as 0.5, exactly 0.3, or 1.5, only
		// logs an error.
		if (value < 0.3) {
			// Stop Virtual Cam
			Obs.get().stopVirtualCam();
		} else if (value > 0.7 && value < 1.3) {
			// Start Virtual Cam
			Obs.get().startVirtualCam();
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS Virtual Cam state. Value needs to be either 0, " +
					"which stops the virtual cam or 1, which starts the virtual cam.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID;
	}

	@Override
	public Pane getActionLayout(int container, int insetLeft, int insetRight, int radGroup, int radEntry) {
		// The shared container means a dial layout built earlier would be returned here instead of
		// the start/stop/toggle list.
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> actionOptions = new ArrayList<>();
		actionOptions.add(new IntStringPair(0, Messages.getString("General_start")));
		actionOptions.add(new IntStringPair(1, Messages.getString("General_stop")));
		actionOptions.add(new IntStringPair(2, Messages.getString("General_toggle")));

		this.container = new InlineActionContainer(this);
		// Only the selected pair's key is stored, so values set through this list are always 0, 1
		// or 2.
		this.container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairByIndex((int) getData(KEY_ACTION)), actionOptions, (newValue) -> {
			this.updateData(KEY_ACTION, ((IntStringPair) newValue).getKey());
		});
		this.container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("ObsAction.label_virtual_cam_state_postfix"));

		return this.container;
	}

	@Override
	public Pane getDialConnectorLayout() {
		if (this.container != null) {
			return this.container;
		}

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("ObsAction.label_virtual_cam_state_dial"));

		return this.container;
	}

	/**
	 * Rebuilds the pair matching the stored value so the list shows the current choice. Every
	 * value other than 0 and 1 is shown as toggle.
	 */
	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case 0: return new IntStringPair(0, Messages.getString("General_start"));
		case 1: return new IntStringPair(1, Messages.getString("General_stop"));
		default: return new IntStringPair(2, Messages.getString("General_toggle"));
		}
	}

}
