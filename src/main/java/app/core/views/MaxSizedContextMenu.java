/*
 * A ContextMenu whose height is capped by its max height (setMaxHeight), for menus that can hold
 * hundreds of entries such as the dynamic-text and state pickers. A plain ContextMenu grows to the
 * screen height; this one hands the cap to the menu's content once its skin exists, so longer menus
 * show their scroll arrows within the capped height. A max height of zero or less (the default)
 * leaves the menu uncapped.
 */
package app.core.views;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;
import javafx.stage.WindowEvent;

public class MaxSizedContextMenu extends ContextMenu {

	public MaxSizedContextMenu() {
		super();

		// The skin, and with it the content region, is only created when the menu is first
		// shown, so the cap is applied on every change that can affect it.
		skinProperty().addListener((obs, oldSkin, newSkin) -> applyMaxHeight());
		maxHeightProperty().addListener((obs, oldValue, newValue) -> applyMaxHeight());
		addEventHandler(WindowEvent.WINDOW_SHOWING, event -> applyMaxHeight());
		addEventHandler(WindowEvent.WINDOW_SHOWN, event -> applyMaxHeight());
	}

	private void applyMaxHeight() {
		double max = getMaxHeight();
		if (max <= 0 || getSkin() == null) {
			return;
		}

		Node content = getSkin().getNode();
		if (content instanceof Region) {
			Region region = (Region) content;
			region.setMaxHeight(max);
			// The preferred height follows the items up to the cap.
			region.setPrefHeight(Region.USE_COMPUTED_SIZE);
			double wanted = region.prefHeight(-1);
			if (wanted > max) {
				region.setPrefHeight(max);
			}
		}
	}
}
