/*
 * Shows a single-message popup with a severity icon, the wrapped text and one OK button that only
 * closes the window. The constructor builds the layout. The static helpers build and show the
 * popup in one step, and the info and error variants supply a localized title.
 */
package app.core.alert;

import app.frames.Messages;
import app.frames.TpStageTitleOnly;
import app.utils.ImagePool;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class TpPopup extends TpStageTitleOnly
{
    public TpPopup(Stage owner, String title, String message, TpPopupSeverity severity)
    {
        super(owner, title);

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);

        // NORMAL, or any severity other than WARNING and ERROR, keeps the normal icon.
        String imageName = "ic_notif_normal.png";
        if (severity == TpPopupSeverity.WARNING)
        {
            imageName = "ic_notif_warning.png";
        }
        else if (severity == TpPopupSeverity.ERROR)
        {
            imageName = "ic_notif_alert.png";
        }

        ImageView iv = new ImageView(ImagePool.get().getImage(imageName, 32, 32));
        container.setLeft(iv);

        Label msg = new Label(message);
        msg.setMinWidth(300);
        // The 500 maximum width is narrower than the trust popup's, so longer messages wrap onto
        // more lines.
        msg.setMaxWidth(500);
        msg.setWrapText(true);
        container.setCenter(msg);
        BorderPane.setMargin(msg, new Insets(0, 0, 0, 20));

        Button okButton = new Button(Messages.getString("General_OK"));
        // No callback is offered, so the caller is not told when the popup is dismissed.
        okButton.setOnAction((event) -> { close(); });

        getActionsContainer().getChildren().addAll(okButton);

        resize();
    }

    // ***************************************************************************************
    // Helper methods
    // ***************************************************************************************

    public static void createAndShow(Stage owner, String title, String message, TpPopupSeverity severity)
    {
        TpPopup p = new TpPopup(owner, title, message, severity);
        p.show();
    }

    public static void createInfoMessageAndShow(Stage owner, String message)
    {
        TpPopup p = new TpPopup(owner, Messages.getString("General_msg_info_title"), message, TpPopupSeverity.NORMAL);
        p.show();
    }

    public static void createErrorMessageAndShow(Stage owner, String message)
    {
        // The title and severity differ from the info variant; the severity passed is ERROR, so the
        // icon is the alert one.
        TpPopup p = new TpPopup(owner, Messages.getString("General_msg_error_title"), message, TpPopupSeverity.ERROR);
        p.show();
    }
}
