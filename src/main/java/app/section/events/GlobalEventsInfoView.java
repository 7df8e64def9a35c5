/*
 * Builds the fixed-width side panel for the events section: a themed column holding a title, a
 * wrapping explanation and a tutorial link that opens in the browser. The whole panel is assembled
 * in the constructor, and cleanup empties it before handing control to the base view.
 */
package app.section.events;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class GlobalEventsInfoView extends BaseMainScreenView {

	/**
	 * Applied as preferred, minimum and maximum width, so the panel never grows or shrinks with
	 * its parent.
	 */
	public static final int WIDTH = 242;

	public GlobalEventsInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		// Theme colours are applied inline from the scheme current at build time, so the style
		// strings are fixed once the panel exists.
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.setPadding(new Insets(0, 0, 20, 0));

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		this.setPrefWidth(WIDTH);
		this.setMaxWidth(WIDTH);
		this.setMinWidth(WIDTH);

		Label title = new Label(Messages.getString("MainStage.sub_title_events_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		Label desc = new Label(Messages.getString("GlobalEvents.explain_text"));
		desc.setStyle("-fx-text-fill: white; " +
				"-fx-font-family: 'Poppins'; " +
				"-fx-line-spacing: 0.1em; " +
				"-fx-font-size:12px; ");
		desc.setWrapText(true);
		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		addTutorialLink(container, Messages.getString("Tutorial.introduction_to_events"),
			"https://www.product.example/blog/post/tutorials/understanding-global-events.php");

		getChildren().add(container);
		setPadding(new Insets(16,16,16,0));

		// Free users who never had Pro get the upgrade warning panel
		if (!MultiConnectionManager.get().hasBeenUsingProInThePast() &&
			freeVersionContainer == null) {
			addWarningPanel(true);
		}
	}

	/**
	 * Appends a wrapping hyperlink labelled with the given text; clicking it passes url to
	 * Tools.openWebsite.
	 */
	private void addTutorialLink(VBox container, String string, String url) {
		Hyperlink link = new Hyperlink(string);
		link.setWrapText(true);
		link.setStyle(
				"\t-fx-text-fill: #4682b4;" +
						"\t-fx-font-size: 12px;" +
						"-fx-font-family: 'Poppins';" +
						"\t-fx-padding: 4 0 0 0;");
		link.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {
				Tools.openWebsite(url);
			}
		});
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 15, 10, 15));
	}

	@Override
	public void cleanup() {
		// Children are removed before the base cleanup runs.
		getChildren().clear();
		super.cleanup();
	}
}
