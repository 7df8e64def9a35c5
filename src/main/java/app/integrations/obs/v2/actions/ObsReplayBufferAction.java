/*
 * Starts, stops, toggles or saves the OBS replay buffer, depending on the type stored under
 * KEY_REPLAY_BUFFER_TYPE: 1 starts, 2 stops, 3 toggles and 4 saves the buffer to disk. The action
 * factory builds this class for the four replay buffer keys and forces the type through
 * setReplayBufferType; new actions save under the start key and keep their type in the data.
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

public class ObsReplayBufferAction extends BaseAction {

	private static final long serialVersionUID = 3180440311271649127L;

	public static final String TYPE = "OBS_START_REPLAY_BUFFER_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final int REPLAY_BUFFER_TYPE_START = 1;
	public static final int REPLAY_BUFFER_TYPE_STOP = 2;
	public static final int REPLAY_BUFFER_TYPE_TOGGLE = 3;
	public static final int REPLAY_BUFFER_TYPE_SAVE = 4;

	private static final String KEY_REPLAY_BUFFER_TYPE = "kRBT";

	public ObsReplayBufferAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_REPLAY_BUFFER_TYPE, REPLAY_BUFFER_TYPE_START);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
		int replayBufferType = getReplayBufferType();
		switch (replayBufferType) {
		case REPLAY_BUFFER_TYPE_START:
			Obs.get().startReplayBuffer();
			break;
		case REPLAY_BUFFER_TYPE_STOP:
			Obs.get().stopReplayBuffer();
			break;
		case REPLAY_BUFFER_TYPE_TOGGLE:
			Obs.get().toggleReplayBuffer();
			break;
		case REPLAY_BUFFER_TYPE_SAVE:
			Obs.get().saveReplayBuffer();
			break;
		default:
			Logger.get().logError("OBS", "Could not handle the replay buffer action. Unexpected value received: " + replayBufferType);
			break;
		}
	}

	/**
	 * The factory calls this for the stop, toggle and save keys, so the key decides the type.
	 */
	public void setReplayBufferType(int replayBufferType) {
		updateData(KEY_REPLAY_BUFFER_TYPE, replayBufferType);
	}

	public int getReplayBufferType() {
		Object value = getData(KEY_REPLAY_BUFFER_TYPE);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return REPLAY_BUFFER_TYPE_START;
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getPairByIndex(getReplayBufferType()).getValue();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(getPairByIndex(REPLAY_BUFFER_TYPE_START));
		options.add(getPairByIndex(REPLAY_BUFFER_TYPE_STOP));
		options.add(getPairByIndex(REPLAY_BUFFER_TYPE_TOGGLE));
		options.add(getPairByIndex(REPLAY_BUFFER_TYPE_SAVE));

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer"));
		this.container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairByIndex(getReplayBufferType()), options, (newValue) -> {
			setReplayBufferType(((IntStringPair) newValue).getKey());
		});

		return this.container;
	}

	private IntStringPair getPairByIndex(int index) {
		switch (index) {
		case REPLAY_BUFFER_TYPE_STOP: return new IntStringPair(REPLAY_BUFFER_TYPE_STOP, Messages.getString("General_stop"));
		case REPLAY_BUFFER_TYPE_TOGGLE: return new IntStringPair(REPLAY_BUFFER_TYPE_TOGGLE, Messages.getString("General_toggle"));
		case REPLAY_BUFFER_TYPE_SAVE: return new IntStringPair(REPLAY_BUFFER_TYPE_SAVE, Messages.getString("General_save"));
		default: return new IntStringPair(REPLAY_BUFFER_TYPE_START, Messages.getString("General_start"));
		}
	}

}
