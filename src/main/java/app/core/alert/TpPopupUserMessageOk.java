/*
 * Shows a message to the user with a single OK button and reports when it is dismissed. Unlike
 * TpPopup it takes a callback, so an action can wait for the user; the callback runs exactly once,
 * whether the popup is closed with OK or in any other way. Without an owner the popup stays on
 * top of other programs, since actions show it while another program may have the focus.
 */
package app.core.alert;

import app.frames.Messages;
import app.frames.TpStageTitleOnly;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TpPopupUserMessageOk extends TpStageTitleOnly
{
    private boolean isReported = false;

    public TpPopupUserMessageOk(Stage owner, String message, Runnable onClose)
    {
        super(owner, Messages.getString("General_msg_info_title"), owner == null);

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

        Button okButton = new Button(Messages.getString("General_OK"));
        okButton.setDefaultButton(true);
        okButton.setOnAction((event) -> { close(); });

        // Hiding covers OK as well as any other way of closing, so the caller is always told.
        setOnHidden((event) -> { if (!isReported)
                                 {
                                     isReported = true;
                                     if (onClose != null)
                                     {
                                         onClose.run();
                                     }
                                 }
                               }
                   );

        getActionsContainer().getChildren().addAll(okButton);

        resize();
    }

    // ***************************************************************************************
    // Helper methods
    // ***************************************************************************************

    public static void createAndShow(Stage owner, String message, Runnable onClose)
    {
        TpPopupUserMessageOk p = new TpPopupUserMessageOk(owner, message, onClose);
        p.show();
        p.toFront();
    }
}
