/*
 * Asks the user how far to trust a plugin, showing an info icon beside the wrapped message and
 * three answer buttons: trust always, trust once and no. Each button reports its choice to the
 * single OnResultListener and then closes the window, so each button press fires exactly one
 * callback.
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

public class TpPluginTrustPopup extends TpStageTitleOnly
{
    /**
     * The callbacks run on the JavaFX event thread before close is called, so the popup is still
     * open while they execute.
     */
    public interface OnResultListener
    {
        void onTrustAlways();

        void onTrustOnce();

        void onNoTrust();
    }

    public TpPluginTrustPopup(Stage owner, String title, String message, OnResultListener listener)
    {
        super(owner, title, true);

        BorderPane container = new BorderPane();
        getContentContainer().getChildren().add(container);

        ImageView iv = new ImageView(ImagePool.get().getImage("ic_notif_normal.png", 32, 32));
        container.setLeft(iv);

        Label msg = new Label(message);
        msg.setMinWidth(300);
        // A 700 maximum width with wrapping makes long messages grow in height rather than
        // widening the popup without limit.
        msg.setMaxWidth(700);
        msg.setWrapText(true);
        container.setCenter(msg);
        BorderPane.setMargin(msg, new Insets(0, 0, 0, 20));

        Button trustAlwaysButton = new Button(Messages.getString("Plugin.trust_always_message"));
        trustAlwaysButton.setOnAction((event) -> {
                                          listener.onTrustAlways();
                                          close();
                                      }
                                     );

        // The trust-once choice is labelled with the general OK text in upper case, not with a
        // plugin-specific string.
        Button trustOnceButton = new Button(Messages.getString("General_OK").toUpperCase());
        trustOnceButton.setOnAction((event) -> { listener.onTrustOnce();
                                                 close();
                                               }
                                   );
        Button trustNoButton = new Button(Messages.getString("Global.no").toUpperCase());
        trustNoButton.setOnAction((event) -> { listener.onNoTrust();
                                               close();
                                             }
                                 );

        getActionsContainer().getChildren().addAll(trustAlwaysButton, trustOnceButton, trustNoButton);

        // Called last, once the message and all three buttons are in place.
        resize();
    }
}
