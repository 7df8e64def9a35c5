/*
 * Renders each language entry in a JavaFX list as a flag image beside the language name and its
 * translation percentages. The whole graphic is rebuilt on every updateItem call. An empty or null
 * cell clears its text, graphic and style, because the list reuses cells for other rows while
 * scrolling.
 */
package app.onboarding;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class OnboardingLanguageListCell  extends ListCell<OnboardingLanguageItem>
{
	public OnboardingLanguageListCell()
	{
		
	}
	
	@Override
    protected void updateItem(OnboardingLanguageItem item, boolean empty) 
	{
        super.updateItem(item, empty);
        if (item == null || empty) 
        {
            setText("");
            setGraphic(null);
            setStyle(null);
        } 
        else 
        {
        	setStyle("-fx-background-color: #313131;"+
                     "-fx-text-fill: white;");
			HBox container = new HBox(10);
			
			// The flag is looked up by the trimmed language code, so code "de " reads
			// /resources/flags/high/de.png.
			ImageView icon = new ImageView(new Image(getClass().getResource("/resources/flags/high/"+item.getLanguageCode().trim()+".png").toExternalForm()));
			container.getChildren().add(icon);
			
			VBox data = new VBox();
			data.setPadding(new Insets(10, 0, 0, 0));
			Label lblLangName = new Label(item.getLanguageName());
			
			lblLangName.setStyle("-fx-text-fill: white;"+
                       			 "-fx-font-size: 16px;");
			data.getChildren().add(lblLangName);
			
			HBox translationsContainer = new HBox();
			
			Label lblLangTranslatedHuman = new Label("Human translated: "+item.getTranslatedPercentageHuman());
			lblLangTranslatedHuman.setStyle("-fx-text-fill: white;");
			lblLangTranslatedHuman.setPrefWidth(180);
			translationsContainer.getChildren().add(lblLangTranslatedHuman);
			
			// The AI label appears only when an AI share was given: the default -1 fails the -0.5
			// test, while 0 or any positive value passes.
			if(item.getLanguageTranslatedAi() > -0.5)
			{
				Label lblLangTranslatedAi = new Label("AI translated: "+item.getTranslatedPercentageAI());
				lblLangTranslatedAi.setStyle("-fx-text-fill: white;");
				translationsContainer.getChildren().add(lblLangTranslatedAi);
			}
			
			data.getChildren().add(translationsContainer);
			container.getChildren().add(data);
            setGraphic(container);
            
            // Text stays empty so that only the built graphic shows in the cell.
            setText("");
        }
    }

	
}
