/*
 * Defines an action that turns the video of media requests on or off through the StreamElements
 * integration singleton, chosen from a two-entry dropdown. The constructor seeds the option key
 * with 1, the dropdown's callback writes the chosen key back via updateData, and doAction and
 * getDescription read it. getPairFromId maps the stored integer to a labelled pair for the initial
 * dropdown selection and the description text.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsMediaRequestVideoOnOffAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_MEDIA_REQUEST_VIDEO_ONOFF_ACTION";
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
	private static final String KEY_OPTION = "kO";

	/**
	 *
	 * CONSTRUCTORS
	 *
	 */

	public StreamElementsMediaRequestVideoOnOffAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Media Request Video ON OFF Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_show_media_request_video"));
		setInfo("kCI", 18);
		setInfo("kColorIndex", 14);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Set all needed Data Keys With Defaults
		addData(KEY_OPTION, 1);
	}

	/**
	 *
	 * ACTION SPECIFIC METHODES
	 *
	 */

	@Override
	public String getDescription(int inDevice) {
		int val = (int) getData(KEY_OPTION);
		// A stored 1 yields the turn-on label followed by " Media Request Video", and any other
		// value reads as turn off.
		return getPairFromId(val).getValue() + " Media Request Video";
	}

	@Override
	public void doAction(LocalStates ls) {
		int option = (int) getData(KEY_OPTION);
		// The stored integer reaches the integration unchanged, and the dropdown only writes 1 or
		// 2.
		StreamElements.get().doMediaRequestVideoOnOffAction(option);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
		alertActions.add(new IntStringPair(1, Messages.getString("General.turn_on")));
		alertActions.add(new IntStringPair(2, Messages.getString("General.turn_off")));

		InlineActionContainer container = new InlineActionContainer(this);
		// The cast in the callback relies on every list entry being an IntStringPair, which holds
		// because only the two pairs above are added.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, data -> updateData(KEY_OPTION, ((IntStringPair) data).getKey()));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StreamElementsMediaRequestVideoOnOffAction.postfix"));
		return container;
	}

	/**
	 *
	 * HELPER
	 *
	 */

	private IntStringPair getPairFromId(int action) {
		// These two keys must stay in step with the pairs built in getActionLayout, or the shown
		// label would not match the stored key.
		switch (action) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.turn_on"));
		default:
			return new IntStringPair(2, Messages.getString("General.turn_off"));
		}
	}

}
