/*
 * Defines an action that turns media requests on or off through the StreamElements integration
 * singleton, chosen from a two-entry dropdown. The constructor seeds the option key with 1, the
 * dropdown writes the chosen pair's key back with updateData, and doAction and getDescription read
 * it. getPairFromId converts the stored integer into a labelled pair for the initial selection and
 * the description.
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

public class StreamElementsMediaRequestOnOffAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_MEDIA_REQUEST_ACTION";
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

	public StreamElementsMediaRequestOnOffAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Media Request ON OFF Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_media_request"));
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
		// For example, a stored 2 produces the turn-off label plus " Media Request", and anything
		// other than 1 reads as turn off.
		return getPairFromId(val).getValue() + " Media Request";
	}

	@Override
	public void doAction(LocalStates ls) {
		int option = (int) getData(KEY_OPTION);
		// The integer goes to the integration unchanged, so 1 and 2 keep the meanings the layout
		// gives them.
		StreamElements.get().doMediaOnOffRequestAction(option);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
		alertActions.add(new IntStringPair(1, Messages.getString("General.turn_on")));
		alertActions.add(new IntStringPair(2, Messages.getString("General.turn_off")));

		InlineActionContainer container = new InlineActionContainer(this);
		// The initial selection is a freshly built pair, and the cast in the callback relies on
		// the list holding only IntStringPair entries, which holds because only the two pairs
		// above are added.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, data -> updateData(KEY_OPTION, ((IntStringPair) data).getKey()));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StreamElementsMediaRequestOnOffAction.postfix"));
		return container;
	}

	/**
	 *
	 * HELPER
	 *
	 */

	private IntStringPair getPairFromId(int action) {
		// These keys must stay in step with the two pairs built in getActionLayout.
		switch (action) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.turn_on"));
		default:
			return new IntStringPair(2, Messages.getString("General.turn_off"));
		}
	}
}
