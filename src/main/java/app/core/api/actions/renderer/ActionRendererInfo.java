/*
 * Defines the renderer methods with do-nothing defaults for subclasses to override, and holds an
 * optional toolbox node whose visibility can be toggled.
 */
package app.core.api.actions.renderer;

import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

/**
 * Base renderer with empty default implementations, extended by the output renderers
 */
public class ActionRendererInfo {
	private boolean isToolboxAvailable = false;

	/**
	 * Stays null until setToolbox is called.
	 */
	private Node toolbox = null;

	/*
	 * {@summary} METHODS
	 */
	
	public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {
		// Callers get null here, not an empty box, unless a subclass overrides this method.
		return null;
	}
	
	public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView actionsTableView, ActionListVariant currentListVariant) {
		return null;
	}
	
	public HBox renderEventEnder(String colorLight, String colorDark, boolean isDisabled) {
		// Unlike the two render methods, this default returns an empty box rather than null.
		return new HBox();
	}

	/*
	 * {@summary} GETTERS AND SETTERS
	 */

	public Node getToolbox() {
		return toolbox;
	}

	public void setToolbox(Node toolbox) {
		this.toolbox = toolbox;
	}

	/*
	 * {@summary} UTILS
	 */
	public void showToolbox() {
		// setToolbox must have been given a non-null node first; otherwise this call throws
		// NullPointerException.
		toolbox.setVisible(true);
	}

	public void hideToolbox() {
		toolbox.setVisible(false);
	}
}
