/*
 * Defines an action that pauses or resumes media requests through the StreamElements integration
 * singleton, chosen from a two-entry dropdown. The option key starts at 1 in the constructor, the
 * dropdown's callback overwrites it through updateData, and doAction and getDescription read it.
 * getPairFromId maps the stored integer to a labelled pair, so the dropdown opens on the stored
 * choice and the description matches it.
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

public class StreamElementsMediaRequestPausePlayAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_MEDIA_REQUEST_PAUSE_PLAY_ACTION";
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

	public StreamElementsMediaRequestPausePlayAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Media Request PAUSE Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_pause_media_request"));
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
		// A stored 1 gives the pause label followed by " Media Request", and every other value
		// reads as resume through the default branch.
		return getPairFromId(val).getValue() + " Media Request";
	}

	@Override
	public void doAction(LocalStates ls) {
		int option = (int) getData(KEY_OPTION);
		// The stored integer is passed on as it is, and the dropdown only ever writes 1 or 2.
		StreamElements.get().doMediaPauseRequestAction(option);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
		alertActions.add(new IntStringPair(1, Messages.getString("General.pause")));
		alertActions.add(new IntStringPair(2, Messages.getString("General.resume")));

		InlineActionContainer container = new InlineActionContainer(this);
		// Only the key of the selected pair is written back, and the label is rebuilt from
		// Messages each time a pair is created.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, data -> updateData(KEY_OPTION, ((IntStringPair) data).getKey()));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StreamElementsMediaRequestPausePlayAction.postfix"));
		return container;
	}

	/**
	 *
	 * HELPER
	 *
	 */

	private IntStringPair getPairFromId(int action) {
		// Key 1 must match the pause entry and key 2 the resume entry listed in getActionLayout.
		switch (action) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.pause"));
		default:
			return new IntStringPair(2, Messages.getString("General.resume"));
		}
	}
}
