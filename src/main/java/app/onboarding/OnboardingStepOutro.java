/*
 * Shows the closing onboarding step as three localized labels: a title, the main body and the
 * final words, all styled like the other steps.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepOutro extends VBox
{
	public OnboardingStepOutro(OnboardingModel data)
	{
		Label lblWelcome = new Label(Messages.getString("OnboardingStepOutro.title"));
		
		lblWelcome.getStyleClass().add("WelcomeTitle");
		// Unlike most steps, the title wraps here too, so a long translated heading breaks onto
		// more lines instead of being cut off.
		lblWelcome.setWrapText(true);
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
		
		Label lblBody = new Label(Messages.getString("OnboardingStepOutro.main_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
		
		Label lblSelect= new Label(Messages.getString("OnboardingStepOutro.final_words"));
		lblSelect.setWrapText(true);
		lblSelect.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblSelect);
		VBox.setMargin(lblSelect, new Insets(10, 20, 10, 20));
	}
}
