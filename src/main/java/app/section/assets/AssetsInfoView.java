/*
 * Builds the fixed-width side panel of the assets screen: a themed title, a wrapping welcome text
 * and a link that opens the asset website in the browser. Theme colors are read from
 * AppThemeManager during construction, so the panel keeps the scheme that was current when it was
 * built.
 */
package app.section.assets;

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

public class AssetsInfoView extends BaseMainScreenView {

	public AssetsInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.setPadding(new Insets(0, 0, 20, 0));

		this.getStyleClass().add("generalTabBackground");
		this.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		// Pref, max and min are all 270, so the panel never grows or shrinks with the window.
		this.setPrefWidth(270);
		this.setMaxWidth(270);
		this.setMinWidth(270);

		Label title = new Label(Messages.getString("MainStage.sub_title_assets_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		Label desc2 = new Label(Messages.getString("AssetsMarket.welcome_message"));
		desc2.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px;");
		desc2.setWrapText(true);
		container.getChildren().add(desc2);
		VBox.setMargin(desc2, new Insets(10, 15, 20, 15));

		addTutorialLink(container, Messages.getString("AssetsMarket.label_button_more_assets_link"),
				"https://www.controldeck.example/assetsdb/index.php");

		this.getChildren().add(container);
		this.setPadding(new Insets(16, 16, 16, 16));
	}

	/**
	 * Adds a wrapping hyperlink that passes url to Tools.openWebsite when clicked, spaced 15 from
	 * each side and 10 below.
	 */
	private void addTutorialLink(VBox container, String text, String url) {
		Hyperlink link = new Hyperlink(text);
		link.setWrapText(true);
		link.setStyle("\t-fx-text-fill: #4682b4;"
				+ "\t-fx-font-size: 12px;"
				+ "-fx-font-family: 'Poppins';"
				+ "\t-fx-padding: 4 0 0 0;");
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				Tools.openWebsite(url);
			}
		});
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 15, 10, 15));
	}

	/**
	 * Removes the panel's own nodes before running the base cleanup.
	 */
	@Override
	public void cleanup() {
		this.getChildren().clear();
		super.cleanup();
	}
}
