/*
 * Asks the user a yes/no question and reports the answer through one of two callbacks, exactly
 * once. Closing the popup without pressing a button counts as No, so a caller that waits for the
 * answer is always released. Without an owner the popup stays on top of other programs, since
 * actions show it while another program may have the focus.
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

public class TpPopupUserMessageYesNo extends TpStageTitleOnly
{
    private boolean isAnswered = false;

    public TpPopupUserMessageYesNo(Stage owner, String message, Runnable onYes, Runnable onNo)
    {
        super(owner, Messages.getString("General_msg_question_title"), owner == null);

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

        Button yesButton = new Button(Messages.getString("Global.yes"));
        yesButton.setOnAction((event) -> { answer(onYes); });

        Button noButton = new Button(Messages.getString("Global.no"));
        noButton.setOnAction((event) -> { answer(onNo); });

        setOnHidden((event) -> { answer(onNo); });

        getActionsContainer().getChildren().addAll(yesButton, noButton);

        resize();
    }

    /**
     * Runs the callback of the first answer only and closes the popup.
     */
    private void answer(Runnable callback)
    {
        if (!isAnswered)
        {
            isAnswered = true;
            if (callback != null)
            {
                callback.run();
            }
        }
        close();
    }

    // ***************************************************************************************
    // Helper methods
    // ***************************************************************************************

    public static void createAndShow(Stage owner, String message, Runnable onYes, Runnable onNo)
    {
        TpPopupUserMessageYesNo p = new TpPopupUserMessageYesNo(owner, message, onYes, onNo);
        p.show();
        p.toFront();
    }
}
