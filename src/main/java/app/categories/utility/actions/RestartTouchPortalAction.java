/*
 * Runs a parameterless action that hands straight off to Tools.restartTouchPortal and ignores the
 * local states it receives. The constructor fills the info map with the type, the localized menu
 * name and display flags. The inline layout holds a single localized label, and the toolbox offers
 * a visibility toggle plus a docs link when one exists.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class RestartTouchPortalAction extends BaseAction {

	private static final long serialVersionUID = -6747413436726026631L;

	/** The Constant TYPE. */
	public static final String TYPE = "RESTART_TOUCH_PORTAL_ACTION";

	/** The Constant IS_ALLOWED_IN. */
	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		// Filled once at class load and shared by every instance; as a plain HashSet it can still
		// be changed after this block.
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Instantiates a new restart Touch Portal action.
	 */
	public RestartTouchPortalAction() {
		// No data entries are added, so nothing about this action is configurable or persisted
		// beyond its info values.
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_restart_tp"));
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_restart_tp"));
		setInfo("kCI", 5001);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	@Override
	public String getDescription(int model) {
		return "Restart Touch Portal";
	}

	@Override
	public void doAction(LocalStates localStates) {

		Tools.restartTouchPortal();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer pane = new InlineActionContainer(this);
		// Only a label is added because the action keeps no data for the user to edit.
		pane.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED,
				Messages.getString("RestartTouchPortalAction.action_title"));

		return pane;

	}

	@Override
	public Node getToolBoxCore() {

		return new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().build();
	}
}
