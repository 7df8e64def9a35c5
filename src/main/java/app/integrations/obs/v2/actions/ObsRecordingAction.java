/*
 * Starts, stops, toggles, pauses or resumes the OBS recording, depending on the recording type
 * stored under KEY_RECORDING_TYPE: 1 starts, 2 stops, 3 toggles, 4 pauses and 5 resumes. The
 * action factory builds this class for all five recording keys and forces the type through
 * setRecordingType; new actions save under the start key and keep their type in the data. As a
 * dial connector, processDialValue maps the dial value straight to start or stop and ignores the
 * stored type. getActionLayout and getDialConnectorLayout share the inherited container.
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

public class ObsRecordingAction extends BaseAction {

	private static final long serialVersionUID = -4402587330815527364L;

	public static final String TYPE = "OBS_START_RECORDING_ACTION";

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

	public static final int RECORDING_TYPE_START = 1;
	public static final int RECORDING_TYPE_STOP = 2;
	public static final int RECORDING_TYPE_TOGGLE = 3;
	public static final int RECORDING_TYPE_PAUSE = 4;
	public static final int RECORDING_TYPE_RESUME = 5;

	private static final String KEY_RECORDING_TYPE = "kRT";

	/**
	 * Obs moves this connector to 1 when the recording has started and to 0 when it has stopped.
	 */
	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_REC_STATE";

	public ObsRecordingAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kIKC", true);

		// A new action starts the recording until the user picks another type.
		addData(KEY_RECORDING_TYPE, RECORDING_TYPE_START);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
		int recordingType = getRecordingType();
		switch (recordingType) {
		case RECORDING_TYPE_START:
			Obs.get().startRecording();
			break;
		case RECORDING_TYPE_STOP:
			Obs.get().stopRecording();
			break;
		case RECORDING_TYPE_TOGGLE:
			Obs.get().toggleRecording();
			break;
		case RECORDING_TYPE_PAUSE:
			Obs.get().pauseRecording();
			break;
		case RECORDING_TYPE_RESUME:
			Obs.get().resumeRecording();
			break;
		default:
			Logger.get().logError("OBS", "Could not handle the recording action. Unexpected value received: " + recordingType);
			break;
		}
	}

	@Override
	public void processDialValue(double value, int deviceType) {
		// Below 0.3 stops the recording and strictly between 0.7 and 1.3 starts it; anything else
		// only logs an error.
		if (value < 0.3) {
			Obs.get().stopRecording();
		} else if (value > 0.7 && value < 1.3) {
			Obs.get().startRecording();
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS recording state. Value needs to be either 0, "
					+ "which stops the recording or 1, which starts the recording.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID;
	}

	/**
	 * The factory calls this after loading the JSON, so the key it was built for decides the type.
	 */
	public void setRecordingType(int recordingType) {
		updateData(KEY_RECORDING_TYPE, recordingType);
	}

	public int getRecordingType() {
		Object value = getData(KEY_RECORDING_TYPE);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return RECORDING_TYPE_START;
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getPairByIndex(getRecordingType()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(RECORDING_TYPE_START));
		options.add(getPairByIndex(RECORDING_TYPE_STOP));
		options.add(getPairByIndex(RECORDING_TYPE_TOGGLE));
		options.add(getPairByIndex(RECORDING_TYPE_PAUSE));
		options.add(getPairByIndex(RECORDING_TYPE_RESUME));

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"));
		this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(getRecordingType()), options, (newValue) -> {
			setRecordingType(((IntStringPair) newValue).getKey());
		});

		return this.container;
	}

	@Override
	public Pane getDialConnectorLayout() {
		if (this.container != null) {
			return this.container;
		}

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"));

		return this.container;
	}

	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case RECORDING_TYPE_STOP: return new IntStringPair(RECORDING_TYPE_STOP, Messages.getString("General_stop"));
		case RECORDING_TYPE_TOGGLE: return new IntStringPair(RECORDING_TYPE_TOGGLE, Messages.getString("General_toggle"));
		case RECORDING_TYPE_PAUSE: return new IntStringPair(RECORDING_TYPE_PAUSE, Messages.getString("General_pause"));
		case RECORDING_TYPE_RESUME: return new IntStringPair(RECORDING_TYPE_RESUME, Messages.getString("General.resume"));
		default: return new IntStringPair(RECORDING_TYPE_START, Messages.getString("General_start"));
		}
	}

}
