/*
 * Starts or stops the OBS stream, depending on the streaming type stored under
 * KEY_STREAMING_TYPE: 1 starts and 2 stops. The action factory builds this class for the start
 * and the stop key and forces the type through setStreamingType; new actions save under the start
 * key and keep their type in the data. As a dial connector, processDialValue maps the dial value
 * straight to start or stop and ignores the stored type. getActionLayout and
 * getDialConnectorLayout share the inherited container.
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

public class ObsStartStreamingAction extends BaseAction {

	private static final long serialVersionUID = 6046617924471580712L;

	public static final String TYPE = "OBS_START_STREAMING_ACTION";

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

	public static final int STREAMING_TYPE_START = 1;
	public static final int STREAMING_TYPE_STOP = 2;

	private static final String KEY_STREAMING_TYPE = "kST";

	/**
	 * Obs moves this connector to 1 when the stream has started and to 0 when it has stopped.
	 */
	public static final String DIAL_CONNECTOR_ID = "DIAL_OBS_STREAM_STATE";

	public ObsStartStreamingAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kIKC", true);

		addData(KEY_STREAMING_TYPE, STREAMING_TYPE_START);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
		int streamingType = getStreamingType();
		switch (streamingType) {
		case STREAMING_TYPE_START:
			Obs.get().startStream();
			break;
		case STREAMING_TYPE_STOP:
			Obs.get().stopStream();
			break;
		default:
			Logger.get().logError("OBS", "Could not handle the streaming action. Unexpected value received: " + streamingType);
			break;
		}
	}

	@Override
	public void processDialValue(double value, int deviceType) {
		// Below 0.3 stops the stream and strictly between 0.7 and 1.3 starts it; anything else
		// only logs an error.
		if (value < 0.3) {
			Obs.get().stopStream();
		} else if (value > 0.7 && value < 1.3) {
			Obs.get().startStream();
		} else {
			Logger.get().logError("OBS", "Unexpected value received for OBS streaming state. Value needs to be either 0, "
					+ "which stops the stream or 1, which starts the stream.");
		}
	}

	@Override
	public String getDialConnectorId() {
		return DIAL_CONNECTOR_ID;
	}

	/**
	 * The factory calls this after loading the JSON, so the key it was built for decides the type.
	 */
	public void setStreamingType(int streamingType) {
		updateData(KEY_STREAMING_TYPE, streamingType);
	}

	public int getStreamingType() {
		Object value = getData(KEY_STREAMING_TYPE);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return STREAMING_TYPE_START;
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getPairByIndex(getStreamingType()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(STREAMING_TYPE_START));
		options.add(getPairByIndex(STREAMING_TYPE_STOP));

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"));
		this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(getStreamingType()), options, (newValue) -> {
			setStreamingType(((IntStringPair) newValue).getKey());
		});

		return this.container;
	}

	@Override
	public Pane getDialConnectorLayout() {
		if (this.container != null) {
			return this.container;
		}

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"));

		return this.container;
	}

	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case STREAMING_TYPE_STOP: return new IntStringPair(STREAMING_TYPE_STOP, Messages.getString("General_stop"));
		default: return new IntStringPair(STREAMING_TYPE_START, Messages.getString("General_start"));
		}
	}

}
