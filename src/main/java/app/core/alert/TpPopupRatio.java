/*
 * Asks for a custom aspect ratio as two integers typed into side-by-side fields joined by an x
 * label. OK parses both fields and hands them to onOk, or passes a localized error text to onError
 * if either field is not an integer. Cancel runs onNo. Every callback is optional, and both
 * buttons always close the popup afterwards, whether or not the input was valid.
 */
package app.core.alert;

import app.frames.Messages;
import app.frames.TpStageTitleOnly;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TpPopupRatio extends TpStageTitleOnly
{
    public TpPopupRatio(Stage owner, BiConsumer<Integer, Integer> onOk, Runnable onNo, Consumer<String> onError)
    {
        super(owner, "Set Custom Ratio");

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);
        getContentContainer().minWidth(340);
        getContentContainer().setMaxWidth(340);
        getContentContainer().setPrefWidth(340);

        VBox contentContainer = new VBox(10);
        // With fill width off, the VBox keeps its children at their preferred width, so the fields
        // stay at 80 pixels instead of stretching to 340.
        contentContainer.setFillWidth(false);

        // Message label
        Label msg = new Label(Messages.getString("DeviceRatio.custom_ratio_information_label"));
        msg.setMaxWidth(300);
        msg.setWrapText(true);

        HBox rationFieldsContainer = new HBox(10);

            TextField xPart = new TextField();
            // The min, pref and max widths are all set to 80 pixels in CSS, so the field can
            // neither grow nor shrink.
            xPart.setStyle("-fx-min-width: 80px; -fx-pref-width: 80px; -fx-max-width: 80px;");
            rationFieldsContainer.getChildren().add(xPart);

            Label crossLabel = new Label("x");
            // The 6 pixel top margin moves the x label down so it lines up with the text inside
            // the fields.
            HBox.setMargin(crossLabel, new Insets(6, 0, 0, 0));
            rationFieldsContainer.getChildren().add(crossLabel);

            TextField yPart = new TextField();
            yPart.setStyle("-fx-min-width: 80px; -fx-pref-width: 80px; -fx-max-width: 80px;");
            rationFieldsContainer.getChildren().add(yPart);

            HBox.setHgrow(xPart, Priority.NEVER);
            HBox.setHgrow(yPart, Priority.NEVER);

        contentContainer.getChildren().addAll(msg, rationFieldsContainer);

        container.setCenter(contentContainer);
        BorderPane.setMargin(contentContainer, new Insets(0, 0, 0, 20));

        Button yesButton = new Button(Messages.getString("General_OK"));
        yesButton.setOnAction((event) -> { try {
                                               // Input is trimmed, so " 16 " and " 9" give 16 and
                                               // 9. "16.5", an empty field or a number beyond the
                                               // int range throws NumberFormatException. A sign is
                                               // accepted, so zero and negative values reach onOk
                                               // unchecked.
                                               int x = Integer.parseInt(xPart.getText().trim());
                                               int y = Integer.parseInt(yPart.getText().trim());
                                               if (onOk != null)
                                               {
                                                   // onOk runs only when both fields parse; if x parses
                                                   // but y fails, onOk is not called.
                                                   onOk.accept(x, y);
                                               }
                                           }
                                           catch (NumberFormatException e)
                                           {
                                               if (onError != null)
                                               {
                                                   onError.accept(Messages.getString("DeviceRatio.err_msg_invalid_resolution"));
                                               }
                                           }
                                           // close sits outside the try, so invalid input still
                                           // dismisses the popup after the error callback, and the
                                           // user has to reopen it to try again.
                                           close();
                                         }
                            );
        Button noButton = new Button(Messages.getString("General_cancel"));
        noButton.setOnAction((event) -> { if (onNo != null)
                                          {
                                              onNo.run();
                                          }
                                          close();
                                        }
                            );

        getActionsContainer().getChildren().addAll(yesButton, noButton);
    }

    // ***************************************************************************************
    // Helper methods
    // ***************************************************************************************

    public static void createAndShow(Stage owner, BiConsumer<Integer, Integer> onOk, Runnable onNo,
                                     Consumer<String> onError)
    {
        TpPopupRatio p = new TpPopupRatio(owner, onOk, onNo, onError);
        p.show();
    }
}
