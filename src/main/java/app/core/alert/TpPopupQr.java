/*
 * Shows a connection QR code image under a localized explanation, in a popup pinned to 340 pixels
 * wide with an OK button that closes it. createAndShow wraps construction and display in one call.
 */
package app.core.alert;

import app.frames.Messages;
import app.frames.TpStageTitleOnly;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TpPopupQr extends TpStageTitleOnly
{
    public TpPopupQr(Stage owner, ImageView imageViewQr)
    {
        // The title is a fixed English string rather than a localized message.
        super(owner, "Connection QR Code");

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);
        getContentContainer().minWidth(340);
        // The max and preferred widths together pin the content to 340, so the explanation wraps
        // instead of widening the window.
        getContentContainer().setMaxWidth(340);
        getContentContainer().setPrefWidth(340);

        VBox contentContainer = new VBox(10);

        // Message label
        Label msg = new Label(Messages.getString("ConnectionQr.label_qr_explanation"));
        msg.setWrapText(true);
        // The caller's ImageView becomes a child of this popup; a JavaFX node has only one parent,
        // so adding it here removes it from any container it was in before.
        contentContainer.getChildren().addAll(msg, imageViewQr);

        container.setCenter(contentContainer);
        BorderPane.setMargin(contentContainer, new Insets(0, 0, 0, 20));

        Button okButton = new Button(Messages.getString("General_OK"));
        okButton.setOnAction((event) -> { close(); });
        getActionsContainer().getChildren().addAll(okButton);

        resize();
    }

    // ***************************************************************************************
    // Helper methods
    // ***************************************************************************************

    public static void createAndShow(Stage owner, ImageView imageViewQr)
    {
        TpPopupQr p = new TpPopupQr(owner, imageViewQr);
        p.show();
    }
}
