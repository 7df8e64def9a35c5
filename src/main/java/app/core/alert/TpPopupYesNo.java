/*
 * Asks a yes/no question with a wrapped message and localized Yes and No buttons, and reports the
 * answer through two optional runnables. Each button runs its own runnable, if present, and then
 * closes the popup, so at most one of them runs per press.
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

public class TpPopupYesNo extends TpStageTitleOnly
{
    public TpPopupYesNo(Stage owner, String title, String message, Runnable onYes, Runnable onNo)
    {
        super(owner, title);

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);

        Label msg = new Label(message);
        msg.setMinWidth(300);
        msg.setMaxWidth(500);
        // A computed preferred height with an unbounded maximum lets the wrapped label take as
        // many lines as the text needs.
        msg.setPrefHeight(Region.USE_COMPUTED_SIZE);
        msg.setMaxHeight(Double.MAX_VALUE);
        msg.setWrapText(true);
        VBox.setVgrow(msg, Priority.ALWAYS);
        container.setCenter(msg);
        BorderPane.setMargin(msg, new Insets(0, 0, 0, 10));

        Button yesButton = new Button(Messages.getString("Global.yes"));
        // A null onYes still closes the popup, so a caller can react to just one of the two
        // answers.
        yesButton.setOnAction((event) -> { if (onYes != null)
                                           {
                                               onYes.run();
                                           }
                                           close();
                                         }
                             );
        Button noButton = new Button(Messages.getString("Global.no"));
        noButton.setOnAction((event) -> { if (onNo != null)
                                          {
                                              onNo.run();
                                          }
                                          close();
                                        }
                            );
        getActionsContainer().getChildren().addAll(yesButton, noButton);

        resize();
    }
}
