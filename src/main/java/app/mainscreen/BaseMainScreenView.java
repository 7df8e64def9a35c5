/*
 * Base of every screen and side panel that MainStage places into a tab: a VBox that receives the
 * window's key shortcuts (select all, copy, paste, Escape, Delete) from the selected tab, a redraw
 * hook and a cleanup hook that MainStage calls before it drops the view. Side panels can add the
 * free-version panel at their bottom, which points a user who has never used Pro to the Pro
 * details; MainStage shows or hides it through toggleFreePanel when the Pro state of the
 * connected devices changes. The default handlers do nothing, so a view overrides only the keys it
 * supports.
 */
package app.mainscreen;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.upgrades.UpgradePopup;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public abstract class BaseMainScreenView extends VBox {

	/**
	 * The free-version panel, or null while none has been added. Views test it for null before
	 * calling addWarningPanel, so the panel is never added twice.
	 */
	protected VBox freeVersionContainer = null;

	public BaseMainScreenView() {
		super();
	}

	/**
	 * Called by MainStage before the view is dropped from its tab. Views release their own
	 * resources first and then call this, which forgets the free-version panel.
	 */
	public void cleanup() {
		if (freeVersionContainer != null) {
			getChildren().remove(freeVersionContainer);
			freeVersionContainer = null;
		}
	}

	/**
	 * Redraws the view; MainStage calls it after a tab load, a resize or a connection change.
	 */
	public void updateVisuals() {
	}

	public void handleSelectAll() {
	}

	public void handleCopy() {
	}

	public void handlePaste() {
	}

	public void handleKeyEscape() {
	}

	public void handleKeyDelete() {
	}

	/**
	 * Adds the free-version panel below the view's content: a title, a short description and a link
	 * to the Pro details. With visible false the panel is added hidden, so a later
	 * toggleFreePanel(true) only has to show it. Does nothing when the panel exists already.
	 */
	protected void addWarningPanel(boolean visible) {
		if (freeVersionContainer != null) {
			return;
		}

		freeVersionContainer = new VBox();
		freeVersionContainer.getStyleClass().add("panel");
		freeVersionContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		freeVersionContainer.setPadding(new Insets(0, 0, 20, 0));

		Label title = new Label(Messages.getString("Upgrades.GoPro_title"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		title.setWrapText(true);
		freeVersionContainer.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		Label desc = new Label(Messages.getString("Upgrades.GoPro_description"));
		desc.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
		desc.setWrapText(true);
		desc.setMinHeight(Region.USE_PREF_SIZE);
		freeVersionContainer.getChildren().add(desc);
		VBox.setMargin(desc, new Insets(10, 15, 10, 15));

		Hyperlink link = new Hyperlink(Messages.getString("Upgrades.pro_description_and_more_title"));
		link.setWrapText(true);
		link.setStyle("-fx-text-fill: #4682b4; -fx-font-size: 12px; -fx-font-family: 'Poppins'; -fx-padding: 4 0 0 0;");
		link.setOnAction(e -> UpgradePopup.showProDetailsScreen(MainStage.ref));
		freeVersionContainer.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 15, 0, 15));

		freeVersionContainer.setVisible(visible);
		freeVersionContainer.setManaged(visible);

		getChildren().add(freeVersionContainer);
		VBox.setMargin(freeVersionContainer, new Insets(16, 0, 0, 0));
	}

	/**
	 * Shows or hides the free-version panel. Showing adds the panel when the view has none yet.
	 */
	public void toggleFreePanel(boolean show) {
		if (freeVersionContainer == null) {
			if (show) {
				addWarningPanel(true);
			}
			return;
		}

		freeVersionContainer.setVisible(show);
		freeVersionContainer.setManaged(show);
	}
}
