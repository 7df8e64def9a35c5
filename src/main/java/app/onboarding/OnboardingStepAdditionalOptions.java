/*
 * Shows the onboarding step that offers extra automation, with one checkbox tied to the shared
 * model's flag for adding a back-to-main button on new pages. The checkbox writes to the model
 * each time it is toggled and reads the model once at construction. Returning to this step
 * therefore shows the earlier choice.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepAdditionalOptions extends VBox
{
	private CheckBox cbAlwaysCreateBackToMainButtonOnNewPage = null;
	
	public OnboardingStepAdditionalOptions(OnboardingModel data)
	{
		Label lblWelcome = new Label(Messages.getString("OnboardingStepAdditionalOptions.automate_more"));
		
		lblWelcome.getStyleClass().add("WelcomeTitle");
		
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
		
		Label lblBody = new Label(Messages.getString("OnboardingStepAdditionalOptions.main_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
		
		Label lblSelect= new Label(Messages.getString("OnboardingStepAdditionalOptions.your_options"));
		lblSelect.setWrapText(true);
		lblSelect.getStyleClass().add("StandardOnboardingText");
		
		getChildren().add(lblSelect);
		VBox.setMargin(lblSelect, new Insets(10, 20, 10, 20));
		
		cbAlwaysCreateBackToMainButtonOnNewPage = new CheckBox(Messages.getString("OnboardingStepAdditionalOptions.checkbox_create_button_back_to_main"));
		cbAlwaysCreateBackToMainButtonOnNewPage.setWrapText(true);
		cbAlwaysCreateBackToMainButtonOnNewPage.getStyleClass().add("StandardOnboardingText");
		// The handler copies the checkbox state into the model on every click, so the model holds
		// whatever the last click set.
		cbAlwaysCreateBackToMainButtonOnNewPage.setOnAction(new EventHandler<ActionEvent>() {
            @Override
			public void handle(ActionEvent e)
            {
            	data.setAlwaysCreateBackToMainButtonOnNewPage(cbAlwaysCreateBackToMainButtonOnNewPage.isSelected());
            	
            }
        });
		getChildren().add(cbAlwaysCreateBackToMainButtonOnNewPage);
		// Setting the selection in code does not fire the action handler, so restoring the earlier
		// state leaves the model unchanged.
		if(data.isAlwaysCreateBackToMainButtonOnNewPage()) cbAlwaysCreateBackToMainButtonOnNewPage.setSelected(true);
		// A left inset of 40 indents the checkbox under the option heading.
		VBox.setMargin(cbAlwaysCreateBackToMainButtonOnNewPage, new Insets(10, 20, 10, 40));
	}
}
