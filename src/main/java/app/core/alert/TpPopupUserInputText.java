/*
 * Asks the user for a line of text. OK (or Enter) hands the typed text to onText and then runs
 * onConfirm; Cancel, or closing the popup in any other way, runs onCancel. Exactly one of
 * onConfirm and onCancel runs, so a caller that waits for the answer is always released. Without
 * an owner the popup stays on top of other programs, since actions and plug-ins show it while
 * another program may have the focus.
 */
package app.core.alert;

import app.frames.Messages;
import app.frames.TpStageTitleOnly;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TpPopupUserInputText extends TpStageTitleOnly
{
    private boolean isAnswered = false;

    public TpPopupUserInputText(Stage owner, String message, Runnable onConfirm, Runnable onCancel, Consumer<String> onText)
    {
        super(owner, Messages.getString("General_msg_question_title"), owner == null);

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);

        VBox contentContainer = new VBox(10);

        Label msg = new Label(message);
        msg.setMinWidth(300);
        msg.setMaxWidth(500);
        msg.setWrapText(true);

        TextField input = new TextField();
        input.setPrefWidth(400);
        input.setMaxWidth(500);

        contentContainer.getChildren().addAll(msg, input);
        container.setCenter(contentContainer);
        BorderPane.setMargin(contentContainer, new Insets(0, 0, 0, 10));

        Button okButton = new Button(Messages.getString("General_OK"));
        okButton.setDefaultButton(true);
        okButton.setOnAction((event) -> { if (!isAnswered)
                                          {
                                              isAnswered = true;
                                              if (onText != null)
                                              {
                                                  onText.accept(input.getText());
                                              }
                                              if (onConfirm != null)
                                              {
                                                  onConfirm.run();
                                              }
                                          }
                                          close();
                                        }
                            );

        Button cancelButton = new Button(Messages.getString("General_cancel"));
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction((event) -> { cancel(onCancel); });

        setOnHidden((event) -> { cancel(onCancel); });

        getActionsContainer().getChildren().addAll(okButton, cancelButton);

        resize();

        Platform.runLater(input::requestFocus);
    }

    private void cancel(Runnable onCancel)
    {
        if (!isAnswered)
        {
            isAnswered = true;
            if (onCancel != null)
            {
                onCancel.run();
            }
        }
        close();
    }

    // ***************************************************************************************
    // Helper methods
    // ***************************************************************************************

    public static void createAndShow(Stage owner, String message, Runnable onConfirm, Runnable onCancel, Consumer<String> onText)
    {
        TpPopupUserInputText p = new TpPopupUserInputText(owner, message, onConfirm, onCancel, onText);
        p.show();
        p.toFront();
    }
}
