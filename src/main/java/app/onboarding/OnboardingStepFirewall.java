/*
 * Shows the onboarding step about the firewall prompt: a title, wrapped body text and a picture of
 * the prompt chosen by the current Messages locale.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class OnboardingStepFirewall extends VBox
{
	public OnboardingStepFirewall(OnboardingModel data)
	{
		String title = Messages.getString("OnboardingStepFirewall.title");
		String body = Messages.getString("OnboardingStepFirewall.body");
		
		Label lblWelcome = new Label(title);
		
		lblWelcome.getStyleClass().add("WelcomeTitle");
		
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
		
		Label lblBody = new Label(body);
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
		
		ImageView imageView = null;
		
		// A Turkish locale gets its own screenshot and every other language gets the default one.
		// The true flag makes JavaFX load the image in the background, so building the step does
		// not wait for it.
		if(Messages.currentLocale.getLanguage().equalsIgnoreCase("tr"))
		{
			imageView = new ImageView(new Image("/resources/turkish_firewall.png", true));
		}
		else
		{
			imageView = new ImageView(new Image("/resources/firewall_v3_popup.png", true));
		}
		
		getChildren().add(imageView);
		VBox.setMargin(imageView, new Insets(10, 20, 10, 20));
	}
}
