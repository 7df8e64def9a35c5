/*
 * Static helpers that build and show the app's undecorated message windows, all styled with
 * "dialogs.css". Methods that return nothing hand their work to Platform.runLater, so they may be
 * called from any thread and return before the window appears. showErrorMessage(String) and the
 * methods that return the user's choice (showYesNoMessage, showFixOrOKMessage,
 * showTrustYesNoMessage) build and block inline instead, so they must run on the JavaFX
 * application thread, where Alert.showAndWait is allowed. The int constants are the codes those
 * choice methods return.
 */
package app.core.alert;

import app.core.utilities.ExplainStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Point;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/***
 * Util class to show alert messages on the app
 *
 */
public class MessageUtil {
    /**
     * Return codes of showTrustYesNoMessage; 0 is the fallback for any result other than the trust
     * or OK button.
     */
    public static final int TRUST_ID_DO_NOT_TRUST = 0;
    public static final int TRUST_ID_ALWAYS = 1;
    public static final int TRUST_ID_OK = 2;

    /**
     * Return codes of showFixOrOKMessage, kept in a separate range from the trust codes.
     */
    public static final int FIX_AUTO = 10;
    public static final int FIX_OK = 11;

    public MessageUtil() {

    }

    /**
     * Show info popup message
     *
     * @param title Message title
     * @param msg   Message content
     */
    public static void showInfoMessage(final String title, final String msg) {
        // Queued on the FX thread, so the caller never blocks; the popup is built with
        // MainStage.ref and NORMAL severity.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                TpPopup popup = new TpPopup(MainStage.ref, title, msg, TpPopupSeverity.NORMAL);
                popup.show();
            }
        });
    }

    public static void showInfoMessage(final String title, final String msg, final double parentX, final double parentY, final double parentWidth, final double parentHeight) {
        // The alert is placed from the given parent rectangle (see TPAlertInfo); it blocks only
        // inside the queued task, not the caller.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                TPAlertInfo alert = new TPAlertInfo(title, msg, parentX, parentY, parentWidth, parentHeight);
                alert.showAndWait();
            }
        });
    }

    /**
     * Show info popup message
     *
     * @param msg Message content
     */
    public static void showInfoMessage(final String msg) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The title comes from the General_msg_info_title resource; showAwareAndWait
                // places the alert over the main stage, or over the onboarding wizard when there
                // is no main stage, before blocking.
                TPAlertInfo alert = new TPAlertInfo(Messages.getString("General_msg_info_title"), msg);
                alert.showAwareAndWait();
            }
        });
    }

    public static void showInfoMessageWithImageAndLink(final String title, final String msg, final Image image, final String link, final String linktext, final String prelinkText) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // A raw Dialog lets the content mix a wrapped label, an image and a link row; OK
                // is the only button added.
                Dialog dlg = new Dialog();
                dlg.initStyle(StageStyle.UNDECORATED);
                dlg.setHeaderText(title);

                VBox box = new VBox();
                Label lbl = new Label(msg);
                lbl.setWrapText(true);
                // An exact width makes the text wrap instead of widening the dialog.
                JavaFXUtils.setNodeExactWidth(lbl, 509);  //setting width
                box.getChildren().add(lbl);
                VBox.setMargin(lbl, new Insets(20, 20, 20, 20));

                ImageView imageView = new ImageView(image);
                box.getChildren().add(imageView);
                VBox.setMargin(imageView, new Insets(20, 20, 20, 20));

                HBox linkbox = new HBox(10);
                Label moreinfo = new Label(prelinkText);
                linkbox.getChildren().add(moreinfo);
                // The 3px top margin lowers the prefix text relative to the hyperlink beside it.
                HBox.setMargin(moreinfo, new Insets(3, 0, 0, 0));

                Hyperlink hlink = new Hyperlink(linktext);
                hlink.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        // The link is opened through Tools.openWebsite only when clicked; the
                        // dialog stays open.
                        Tools.openWebsite(link);
                    }
                });
                linkbox.getChildren().add(hlink);
                box.getChildren().add(linkbox);
                VBox.setMargin(linkbox, new Insets(20, 20, 20, 20));

                dlg.getDialogPane().setContent(box);
                dlg.getDialogPane().getStylesheets().add("dialogs.css");
                dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

                // The dialog's window already exists through its pane's scene, so the icon can be
                // set before showing.
                Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
                stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

                // Tools.getStartLocation may return null, in which case the platform's default
                // position is kept.
                Point p = Tools.getStartLocation(MainStage.ref, 520, 300);
                if (p != null) {
                    dlg.setX(p.getX());
                    dlg.setY(p.getY());
                }

                dlg.showAndWait();
            }
        });
    }

    /**
     * Show error popup message
     *
     * @param title Message title
     * @param msg   Message content
     */
    public static void showErrorMessage(final String title, final String msg) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Same as the info popup, but with ERROR severity.
                TpPopup popup = new TpPopup(MainStage.ref, title, msg, TpPopupSeverity.ERROR);
                popup.show();
            }
        });

    }

    /**
     * Show error popup message
     *
     * @param msg
     */
    public static void showErrorMessage(String msg) {
        // Runs inline rather than through runLater, so the caller blocks until the alert is
        // dismissed and must be on the FX thread.
        Alert alert = new Alert(AlertType.ERROR);
        alert.getDialogPane().getStylesheets().add("dialogs.css");
        alert.initStyle(StageStyle.UNDECORATED);
        alert.setHeaderText(Messages.getString("General_msg_error_title"));
        alert.setContentText(msg);
        // Using the preferred size as the minimum keeps long text from being clipped when the pane
        // would otherwise shrink.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        alert.showAndWait();
    }

    /**
     * Show confirmation yes | no message
     *
     * @param msg
     * @return
     */
    public static boolean showYesNoMessage(String msg) {
        TPAlertYesNo yesno = new TPAlertYesNo(msg);
        // Blocks until the user answers; the boolean comes straight from TPAlertYesNo.
        return yesno.showAndWaitForResult();
    }

    /**
     * Show auto fix | ok message
     *
     * @param msg
     * @return
     */
    public static int showFixOrOKMessage(String msg) {
        // Both buttons use OK_DONE, so the button data alone cannot tell them apart; the result is
        // matched by label text below.
        ButtonType trust = new ButtonType("Try Auto Fix", ButtonData.OK_DONE);
        ButtonType ok = new ButtonType(Messages.getString("General_OK"), ButtonData.OK_DONE);

        Alert alert = new Alert(AlertType.WARNING, msg, trust, ok);
        alert.getDialogPane().getStylesheets().add("dialogs.css");
        alert.initStyle(StageStyle.UNDECORATED);
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        alert.showAndWait();

        // The label comparison ignores case: choosing "Try Auto Fix" gives FIX_AUTO, and any other
        // result gives FIX_OK.
        if (alert.getResult().getText().equalsIgnoreCase(trust.getText())) {
            return FIX_AUTO;
        }
        return FIX_OK;
    }


    /**
     * Show trust always | ok | no message
     *
     * @param msg
     * @return
     */
    public static int showTrustYesNoMessage(String msg, Stage ref) {
        // The labels come from resources; trust and OK share OK_DONE, so they are told apart by
        // text, while no is CANCEL_CLOSE.
        ButtonType trust = new ButtonType(Messages.getString("Plugin.trust_always_message"), ButtonData.OK_DONE);
        ButtonType ok = new ButtonType(Messages.getString("General_OK"), ButtonData.OK_DONE);
        ButtonType no = new ButtonType(Messages.getString("Global.no"), ButtonData.CANCEL_CLOSE);

        Alert alert = new Alert(AlertType.WARNING, msg, trust, ok, no);
        alert.getDialogPane().getStylesheets().add("dialogs.css");
        alert.initStyle(StageStyle.UNDECORATED);
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        // With an owner, the alert blocks only that window and is placed by Tools.getStartLocation
        // from ref with 400 and 500; without one, it blocks the whole application and opens at the
        // default position.
        if (ref != null) {
            alert.initOwner(ref);
            alert.initModality(Modality.WINDOW_MODAL);

            Point pos = Tools.getStartLocation(ref, 400, 500);
            alert.setX(pos.x);
            alert.setY(pos.y);

        } else {
            alert.initModality(Modality.APPLICATION_MODAL);
        }

        alert.showAndWait();

        // Trust is checked first, so if the two resource labels were equal ignoring case, the
        // trust code would win. Example: picking no matches neither label and yields
        // TRUST_ID_DO_NOT_TRUST.
        if (alert.getResult().getText().equalsIgnoreCase(trust.getText())) {
            return MessageUtil.TRUST_ID_ALWAYS;
        }

        if (alert.getResult().getText().equalsIgnoreCase(ok.getText())) {
            return MessageUtil.TRUST_ID_OK;
        }
        return MessageUtil.TRUST_ID_DO_NOT_TRUST;

    }

    /**
     * Show dynamic status info window
     *
     * @param ref
     * @param msg
     */
    public static void showDynamicInfoMessage(Stage ref, String msg) {
        // Shown without waiting, so this returns at once, while the application-modal window
        // blocks input to the other windows.
        ExplainStage wnd = new ExplainStage(msg);
        wnd.initOwner(ref);
        wnd.initModality(Modality.APPLICATION_MODAL);
        wnd.show();
    }

    //shows the message and exits the application once the alert is closed
    public static void showInfoMessageThenExit(final String msg) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Same styling as the other info alerts, plus the app icon on the alert's window.
                Alert alert = new Alert(AlertType.INFORMATION);
                alert.getDialogPane().getStylesheets().add("dialogs.css");
                alert.initStyle(StageStyle.UNDECORATED);
                alert.setHeaderText(Messages.getString("General_msg_info_title"));
                alert.setContentText(msg);
                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
                alert.showAndWait();
                // Runs after the alert closes, whichever way it was closed; Platform.exit stops
                // the FX toolkit and System.exit(1) ends the JVM with status 1.
                Platform.exit();
                System.exit(1);
            }
        });
    }
}
