/*
 * Builds the onboarding step where the user picks one ready-made page set from a combo box. A
 * static list, filled once when the class loads, supplies the choices to every instance. Picking
 * an entry replaces the model's premade-page selection with that entry's id, so the model holds at
 * most one id from this step.
 */
package app.onboarding;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepPremadePages extends VBox {
	/**
	 * Shared by all instances. Ids are not list positions: the fifth entry has id 5 and the sixth
	 * has id 4. The model receives the id, while the combo box shows entries in list order.
	 */
	private static ArrayList<OnboardingPremadePageItem> items = new ArrayList<>();
	private Label lblFreeOnly = null;
	static {

		items.add(new OnboardingPremadePageItem(0, "None", "For a fresh and clean start.", "page_icon_empty.png"));
		items.add(new OnboardingPremadePageItem(1, "OBS", "A page to get you started with using OBS", "page_icon_obs_128.png"));
		items.add(new OnboardingPremadePageItem(2, "Streamlabs Desktop", "A page to get you started with Streamlabs Desktop", "page_icon_slobs_128.png"));
		items.add(new OnboardingPremadePageItem(3, "Photoshop", "A small example page for use with Photoshop", "page_icon_photoshop_128.png"));
		items.add(new OnboardingPremadePageItem(5, "XSplit", "Control XSplit with this page.", "page_icon_xsplit_128.png"));
		items.add(new OnboardingPremadePageItem(4, "Windows Tools", "A collection of Windows Tools.",
				"page_icon_windowstools_128.png"));
	}

	public OnboardingStepPremadePages(OnboardingModel data) {
		Label lblWelcome = new Label(Messages.getString("OnboardingStepPremadePages.control_your_applications"));
		lblWelcome.getStyleClass().add("WelcomeTitle");
		this.getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 10, 20));

		Label lblBody = new Label(Messages.getString("OnboardingStepPremadePages.main_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		this.getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(0, 20, 10, 20));

		Label lblSelectLanguage = new Label(Messages.getString("OnboardingStepPremadePages.select_pages"));
		lblSelectLanguage.setWrapText(true);
		lblSelectLanguage.getStyleClass().add("StandardOnboardingText");

		this.getChildren().add(lblSelectLanguage);
		VBox.setMargin(lblSelectLanguage, new Insets(10, 20, 10, 20));

		ComboBox<OnboardingPremadePageItem> comboPremadePages = new ComboBox<OnboardingPremadePageItem>();
		comboPremadePages.setStyle("-fx-background-color: #313131;-fx-text-fill: white;");
		this.getChildren().add(comboPremadePages);

		JavaFXUtils.setNodeExactWidth(comboPremadePages, 520);

		// Add selection listener.

		comboPremadePages.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					// Null arrives when the selection is cleared; skipping it keeps the model's
					// previous id instead of emptying it.
					if (newValue != null) {
						data.clearSelectedPremadePages();
						data.addSelectedPremadePages(newValue.getId());
					}
				});

		comboPremadePages.setCellFactory(param -> new OnboardingPremadePageListCell());
		comboPremadePages.setButtonCell(new OnboardingPremadePageListCell());

		// Add all items.

		comboPremadePages.getItems().addAll(items);

		VBox.setMargin(comboPremadePages, new Insets(10, 20, 10, 20));

		// Setting the value selects the first entry, so the listener runs and the model is reset
		// to id 0. This happens every time this step is built, including when the user returns to
		// it with Previous.
		comboPremadePages.setValue(items.get(0));
	
		// Moves the box one pixel and moves it back on a later FX-thread pass, so its position
		// changes once after it has been placed.
		comboPremadePages.setTranslateX(1);
		Platform.runLater(() -> comboPremadePages.setTranslateX(0));
	}
}
