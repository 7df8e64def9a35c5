/*
 * Shows the onboarding step that explains page navigation as a localized title above a wrapping
 * body text. It uses the same WelcomeTitle and StandardOnboardingText style classes and margins as
 * the other steps, and reads nothing from the model.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepNavigation extends VBox
{
	public OnboardingStepNavigation(OnboardingModel data)
	{
		String title = Messages.getString("OnboardingStepNavigation.title");
		String body = Messages.getString("OnboardingStepNavigation.body");
		
		Label lblWelcome = new Label(title);
		
		lblWelcome.getStyleClass().add("WelcomeTitle");
		
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
		
		Label lblBody = new Label(body);
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
	}
}
