/*
 * Defines a parameterless action that, when run, calls emptyCup on the StreamElements integration
 * singleton. It stores no data keys, so its layout is fixed text rather than an editable control,
 * and nothing is read back when it runs.
 */
package app.integrations.streamelements.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsEmptyCupAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_EMPTY_CUP_ACTION";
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

	/**
	 *
	 * CONSTRUCTORS
	 *
	 */

	public StreamElementsEmptyCupAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Empty Cup");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_empty_cup"));
		setInfo("kCI", 18);
		setInfo("kColorIndex", 14);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	/**
	 *
	 * ACTION SPECIFIC METHODES
	 *
	 */

	@Override
	public void doAction(LocalStates ls) {
		// Nothing from LocalStates or stored data is used, so every run makes the same call.
		StreamElements.get().emptyCup();
	}

	@Override
	public Pane getActionLayout(int cellHeight, int cellOffset, int spacingLeft, int backgroundRadiusLeftTop, int backgroundRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		// The text is a bold shared prefix followed by a normal postfix, and the built node is
		// added to the container's children directly instead of through the container's add
		// helpers.
		ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
		builder.addBold(Messages.getString("StreamElements.generic_prefix"));
		builder.addNormal(Messages.getString("StreamElementsEmptyCupAction.postfix"));

		container.getChildren().add(builder.build());

		return container;
	}

}
