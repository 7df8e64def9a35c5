/*
 * Defines an action that triggers a KappaGen effect of a chosen size (small, medium, large or
 * huge) on the StreamElements integration singleton. The constructor seeds the option key with 1,
 * the layout's dropdown changes it via updateData, and doAction and getDescription read it.
 * getPairFromId maps the stored integer back to a labelled pair, so the dropdown's initial
 * selection and the description text match the stored choice.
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

public class StreamElementsKappaGenAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_KAPPA_GEN_ACTION";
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

	public StreamElementsKappaGenAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - KappaGen Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_kappagen"));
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
		// A stored 2 gives "KappaGen " plus the medium label, and any value other than 1 to 3
		// reads as the huge label through the helper's default branch.
		return "KappaGen " + getPairFromId(val).getValue();
	}

	@Override
	public void doAction(LocalStates ls) {
		int option = (int) getData(KEY_OPTION);
		// The stored integer goes to the integration unchanged, so it receives the 1 to 4 keys
		// listed in the layout.
		StreamElements.get().doKappaGenAction(option);
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		// The four keys here must match the cases in getPairFromId, or the initial selection and
		// the description would show a different label from the stored key.
		ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
		alertActions.add(new IntStringPair(1, Messages.getString("StreamElementsKappaGenAction.option_small")));
		alertActions.add(new IntStringPair(2, Messages.getString("StreamElementsKappaGenAction.option_medium")));
		alertActions.add(new IntStringPair(3, Messages.getString("StreamElementsKappaGenAction.option_large")));
		alertActions.add(new IntStringPair(4, Messages.getString("StreamElementsKappaGenAction.option_huge")));

		InlineActionContainer container = new InlineActionContainer(this);
		// Here the label is added with 1 and the list with 3, the reverse of the alert action's
		// arrangement.
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StreamElementsKappaGenAction.prefix"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, data -> updateData(KEY_OPTION, ((IntStringPair) data).getKey()));
		return container;
	}

	/**
	 *
	 * HELPER
	 *
	 */

	private IntStringPair getPairFromId(int option) {
		switch (option) {
		case 1:
			return new IntStringPair(1, Messages.getString("StreamElementsKappaGenAction.option_small"));
		case 2:
			return new IntStringPair(2, Messages.getString("StreamElementsKappaGenAction.option_medium"));
		case 3:
			return new IntStringPair(3, Messages.getString("StreamElementsKappaGenAction.option_large"));
		default:
			return new IntStringPair(4, Messages.getString("StreamElementsKappaGenAction.option_huge"));
		}
	}

}
