/*
 * Builds a fixed-width side panel for the flows screen: a themed container with a localized title,
 * a wrapping description and a tutorial link that opens a web page. The constructor builds the
 * whole panel at once. A warning panel from the base view is added only for users who have not
 * used the pro connection before. cleanup empties the panel before handing off to the base class.
 */
package app.section.flows;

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

public class FlowsInfoView extends BaseMainScreenView {

	/**
	 * Used as the preferred, minimum and maximum width, so the panel never stretches or shrinks in
	 * its parent layout.
	 */
	public static final int WIDTH = 242;

	public FlowsInfoView() {

		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.setPadding(new Insets(0, 0, 20, 0));

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		setPrefWidth(WIDTH);
		setMaxWidth(WIDTH);
		setMinWidth(WIDTH);

		Label title = new Label(Messages.getString("MainStage.sub_title_flows_info")); //$NON-NLS-1$
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		Label desc = new Label(Messages.getString("FlowTemplates.explain_text")); //$NON-NLS-1$
		desc.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
		desc.setWrapText(true);

		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		addTutorialLink(container, Messages.getString("Tutorial.introduction_to_flows"),
				"https://www.app-vendor.example/blog/post/tutorials/understanding-flows.php");

		getChildren().add(container);

		setPadding(new Insets(16, 16, 16, 0));

		// The freeVersionContainer check keeps a second warning panel from being added when one
		// already exists.
		if (!MultiConnectionManager.get().hasBeenUsingProInThePast() && freeVersionContainer == null) {
			addWarningPanel(true);
		}

	}

	/**
	 * Appends a wrapping hyperlink with 15px side margins to the given container; clicking it
	 * passes the url to Tools.openWebsite.
	 */
	private void addTutorialLink(VBox container, String text, String url) {
		Hyperlink link = new Hyperlink(text);
		link.setWrapText(true);
		link.setStyle("	-fx-text-fill: #4682b4;" + //
				"	-fx-font-size: 12px;" + "-fx-font-family: 'Poppins';" + //
				"	-fx-padding: 4 0 0 0;");
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Tools.openWebsite(url);
			}
		});
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 15, 10, 15));
	}

	@Override
	public void cleanup() {
		// Children are removed first, so the base cleanup runs on an already emptied panel.
		getChildren().clear();
		super.cleanup();
	}

}
