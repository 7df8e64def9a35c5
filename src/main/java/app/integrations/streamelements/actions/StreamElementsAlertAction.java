/*
 * Defines an action that, when run, sends a chosen alert command to the StreamElements integration
 * singleton. The constructor registers fixed metadata with setInfo and seeds the option key with
 * 1. The layout's dropdown writes the chosen pair's key back into that same key through
 * updateData, and getDescription and doAction both read it later. getPairFromId turns the stored
 * integer back into a labelled pair, so the dropdown and the description show the current choice.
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

public class StreamElementsAlertAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_ALERT_ACTION";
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

	public StreamElementsAlertAction() {
		// Info keys hold metadata about the action, and the values 18 and 14 are the same for
		// every StreamElements action here.
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Alert Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_alert"));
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
		// For example, a stored 3 yields "Set Alerts to " followed by the pause text, and any
		// stored value outside 1 to 4 shows as skip because of the helper's default branch.
		return "Set Alerts to " + getPairFromId(val).getValue();
	}

	@Override
	public void doAction(LocalStates ls) {
		int type = (int) getData(KEY_OPTION);
		// The stored integer goes through unchanged, so the integration receives the 1 to 5 keys
		// listed in the layout.
		StreamElements.get().doAlertAction(type);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
		alertActions.add(new IntStringPair(1, Messages.getString("General.mute")));
		alertActions.add(new IntStringPair(2, Messages.getString("General.unmute")));
		alertActions.add(new IntStringPair(3, Messages.getString("General_pause")));
		alertActions.add(new IntStringPair(4, Messages.getString("General_play")));
		alertActions.add(new IntStringPair(5, Messages.getString("General_skip")));

		InlineActionContainer container = new InlineActionContainer(this);
		// The initial selection is a fresh pair built by getPairFromId, not the same object as any
		// entry of alertActions, and on change only the pair's key is stored.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, data -> updateData(KEY_OPTION, ((IntStringPair) data).getKey()));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StreamElementsAlertAction.alert_postfix"));
		return container;
	}

	/**
	 *
	 * HELPER
	 *
	 */

	private IntStringPair getPairFromId(int action) {
		switch (action) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.mute"));
		case 2:
			return new IntStringPair(2, Messages.getString("General.unmute"));
		case 3:
			return new IntStringPair(3, Messages.getString("General_pause"));
		case 4:
			return new IntStringPair(4, Messages.getString("General_play"));
		default:
			return new IntStringPair(5, Messages.getString("General_skip"));
		}
	}
}
