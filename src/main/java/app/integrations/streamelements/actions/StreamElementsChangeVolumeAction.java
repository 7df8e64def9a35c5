/*
 * Defines an action that changes the StreamElements volume by a signed percentage held under one
 * data key. The constructor seeds the value with 0, the layout's integer picker writes edits back
 * through updateData, and doAction and getDescription read that same key.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsChangeVolumeAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_CHANGE_VOLUME_ACTION";
	// Contexts in which this action may be used
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	// Keys
	private static final String KEY_VALUE = "kV";

	/**
	 *
	 * CONSTRUCTORS
	 *
	 */

	public StreamElementsChangeVolumeAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Change Volume Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_change_volume"));
		setInfo("kCI", 18);
		setInfo("kColorIndex", 14);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_VALUE, 0);
	}

	/**
	 *
	 * ACTION SPECIFIC METHODES
	 *
	 */

	@Override
	public String getDescription(int inDevice) {
		int val = (int) getData(KEY_VALUE);
		// A stored -5 reads as "Change SE.Live Volume with -5%", because the sign is part of the
		// concatenated number.
		return "Change SE.Live Volume with " + val + "%";
	}

	@Override
	public void doAction(LocalStates ls) {
		int val = (int) getData(KEY_VALUE);
		// The value is passed on without clamping here, so its range comes only from the picker.
		StreamElements.get().doChangeVolumeAction(val);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsChangeVolume.prefix"));
		// The picker opens on the stored value and limits edits to -30 through 30 in steps of 1,
		// and its callback stores the picked value as it arrives.
		container.addIntegerPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_VALUE), -30, 30, 1, data -> updateData(KEY_VALUE, data));
		return container;
	}

}
