/*
 * Defines an action that mutes or unmutes media requests through the StreamElements integration
 * singleton, chosen from a two-entry dropdown. The constructor seeds the option key with 1, the
 * dropdown stores the selected pair's key via updateData, and doAction and getDescription read it
 * back. getPairFromId rebuilds a labelled pair from the stored integer for both the initial
 * selection and the description.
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

public class StreamElementsMediaRequestMuteAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_MEDIA_REQUEST_MUTE_ACTION";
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

	public StreamElementsMediaRequestMuteAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Media Request MUTING Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_mute_media_request"));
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
		// A stored 1 gives the mute label followed by " Media Request", and any other value reads
		// as unmute through the default branch.
		return getPairFromId(val).getValue() + " Media Request";
	}

	@Override
	public void doAction(LocalStates ls) {
		int option = (int) getData(KEY_OPTION);
		// The stored value is passed on without mapping, so the integration sees the 1 or 2
		// written by the dropdown.
		StreamElements.get().doMediaRequestMuteAction(option);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
		alertActions.add(new IntStringPair(1, Messages.getString("General.mute")));
		alertActions.add(new IntStringPair(2, Messages.getString("General.unmute")));

		InlineActionContainer container = new InlineActionContainer(this);
		// Only the pair's key is saved, and the label is looked up again from Messages whenever a
		// pair is rebuilt, so the text shown follows the current message strings.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, data -> updateData(KEY_OPTION, ((IntStringPair) data).getKey()));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StreamElementsMediaRequestMuteAction.postfix"));
		return container;
	}

	/**
	 *
	 * HELPER
	 *
	 */

	private IntStringPair getPairFromId(int action) {
		// Keys 1 and 2 here must match the pairs listed in getActionLayout, or the description and
		// initial selection would disagree with the stored key.
		switch (action) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.mute"));
		default:
			return new IntStringPair(2, Messages.getString("General.unmute"));
		}
	}
}
