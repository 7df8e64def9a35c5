/*
 * Offers a choice among several large clickable cards, each with a bold title and a wrapped
 * description, stacked 30 pixels apart under the message. Clicking a card runs its runnable, if it
 * has one, and always closes the popup. With addCancelOption, a Cancel card is appended last.
 */
package app.core.alert;

import app.frames.Messages;
import app.frames.TpStageTitleOnly;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TpPopupMultiDetailedButtons extends TpStageTitleOnly
{
    public TpPopupMultiDetailedButtons(Stage owner, String title, String message, boolean addCancelOption, TpPopupDetailedButtonObject... buttons)
    {
        super(owner, title);

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);

        Label msg = new Label(message);
        msg.setMinWidth(300);
        msg.setMaxWidth(500);
        msg.setPrefHeight(Region.USE_COMPUTED_SIZE);
        msg.setMaxHeight(Double.MAX_VALUE);
        msg.setWrapText(true);
        VBox.setVgrow(msg, Priority.ALWAYS);
        container.setCenter(msg);
        BorderPane.setMargin(msg, new Insets(0, 0, 0, 10));

        VBox buttonsContainer = new VBox(30);
        // The cards keep the order of the varargs array, from top to bottom.
        for (TpPopupDetailedButtonObject button : buttons)
        {
            VBox buttonView = createButton(button);
            if (buttonView != null)
            {
                buttonsContainer.getChildren().add(buttonView);
            }
        }

        if (addCancelOption)
        {
            // The Cancel card has an empty description and a runnable that calls close, after
            // which the click handler calls close as well.
            buttonsContainer.getChildren().add(createButton(new TpPopupDetailedButtonObject(Messages.getString("General_cancel"), "", () -> { close(); })));
        }
        getActionsContainer().getChildren().add(buttonsContainer);

        resize();
    }

    private VBox createButton(TpPopupDetailedButtonObject button)
    {
        VBox buttonContainer = new VBox();
        // The whole card takes the click rather than a Button, so a click with any mouse button
        // anywhere in the padded box triggers it.
        buttonContainer.setOnMouseClicked(event ->
                                          {
                                              if (button.getRunnable() != null)
                                              {
                                                  button.getRunnable().run();
                                              }
                                              close();
                                          }
                                         );
        // The inline style sets the dark rounded background, and the style class lets the
        // stylesheet add further rules for the cards.
        buttonContainer.setStyle("-fx-background-color: #222222; -fx-background-radius: 16px;");
        buttonContainer.getStyleClass().add("TpPopupMultiDetailedButtonStyle");
        buttonContainer.setPadding(new Insets(20, 20, 20, 20));

        Label btnTitle = new Label(button.getTitle());
        btnTitle.minWidth(260);
        btnTitle.setMaxWidth(500);

        String cssAddition = "";
        // The Cancel card is recognised by its title matching the localized cancel text, ignoring
        // case, so a caller's card with the same title also gets red text.
        if (button.getTitle().equalsIgnoreCase(Messages.getString("General_cancel")))
        {
            cssAddition = " -fx-text-fill: #bb2222;";
        }
        btnTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;" + cssAddition);
        buttonContainer.getChildren().add(btnTitle);

        Label btnDesc = new Label(button.getDescription());
        btnDesc.minWidth(260);
        btnDesc.setMaxWidth(500);
        btnDesc.setPrefHeight(Region.USE_COMPUTED_SIZE);
        btnDesc.setMaxHeight(Double.MAX_VALUE);
        btnDesc.setWrapText(true);
        buttonContainer.getChildren().add(btnDesc);

        return buttonContainer;
    }
}
