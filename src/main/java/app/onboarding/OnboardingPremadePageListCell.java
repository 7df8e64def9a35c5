/*
 * Renders each starter page choice in a JavaFX list as a 48 by 48 icon from the shared image pool
 * beside its title and description, rebuilding the graphic on every update.
 */
package app.onboarding;

import app.utils.ImagePool;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class OnboardingPremadePageListCell extends ListCell<OnboardingPremadePageItem>
{
	public OnboardingPremadePageListCell()
	{
		
	}
	
	@Override
    protected void updateItem(OnboardingPremadePageItem item, boolean empty) 
	{
        super.updateItem(item, empty);
        // Cells are reused across rows, so an empty or null cell must drop the graphic and style
        // left from a previous item.
        if (item == null || empty) 
        {
            setText("");
            setGraphic(null);
            setStyle(null);
        } 
        else 
        {
			setStyle("-fx-background-color: #313131;" + "-fx-text-fill: white;");

			HBox container = new HBox(10);

			ImageView icon = new ImageView(ImagePool.get().getImage(item.getImageName(), 48, 48));

			// Gives the icon a margin of 10 above and below; the HBox itself spaces its children
			// 10 apart.
			HBox.setMargin(icon, new Insets(10, 0, 10, 0));
			
			container.getChildren().add(icon);

			VBox data = new VBox();
			data.setPadding(new Insets(10, 0, 0, 0));
			Label lblLangName = new Label(item.getTitle());

			lblLangName.setStyle("-fx-text-fill: white;" + "-fx-font-size: 16px;");
			data.getChildren().add(lblLangName);

			Label lblDescription = new Label(item.getDescription());

			lblDescription.setStyle("-fx-text-fill: white;");
			data.getChildren().add(lblDescription);

			container.getChildren().add(data);
			
			setGraphic(container);
			setText("");
		}
    }
}
