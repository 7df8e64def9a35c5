/*
 * Information alerts in the app's undecorated style, with two ways of placing them. One
 * constructor uses a wrapped, fixed-width label, and showAwareAndWait places that alert over the
 * main stage or the onboarding wizard. The other uses plain content text and is placed at once
 * from a parent rectangle passed as numbers.
 */
package app.core.alert;

import app.mainscreen.MainStage;
import app.onboarding.OnboardingWizard;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Point;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TPAlertInfo extends Alert {

    public TPAlertInfo(String title, String msg) {
        super(AlertType.INFORMATION, msg, new ButtonType[0]);
        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);
        setWidth(400);

        setHeaderText(title);

        // Custom content replaces the default text so it wraps at 360px inside the 400px alert, in
        // white 13px type.
        HBox box = new HBox();
        Label lbl = new Label(msg);
        JavaFXUtils.setNodeExactWidth(lbl, 360);
        lbl.setWrapText(true);
        lbl.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-line-spacing: 2px;");
        box.getChildren().add(lbl);
        box.setPadding(new Insets(10, 20, 0, 20));

        getDialogPane().setContent(box);
        getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
    }


    public TPAlertInfo(String title, String msg, double parentX, double parentY, double parentWidth, double parentHeight) {
        super(AlertType.INFORMATION, msg, new ButtonType[0]);
        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);
        setWidth(400);

        setHeaderText(title);
        setContentText(msg);
        getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

        // Before showing, getHeight is NaN, so 200 is used; once the height is known it is raised
        // to at least 200, so 150 becomes 200 and 260 stays 260.
        double height = 200;
        if (!Double.isNaN(this.getHeight())) {
            height = Math.max(this.getHeight(), 200);
        }
        Point pos = Tools.getStartLocation(400, height, parentX, parentY, parentWidth, parentHeight);
        setX(pos.x);
        setY(pos.y);
    }


    public void showAwareAndWait() {
        // Placement has to happen before showAndWait so the window opens at the computed spot.
        placeParentAware(null);
        showAndWait();
    }

    private void placeParentAware(Stage parent) {
        // Fallback order: the given parent, then MainStage.ref, then OnboardingWizard.ref.
        if (parent == null) {
            parent = MainStage.ref;
        }
        if (parent == null) {
            parent = OnboardingWizard.ref;
        }
        double height = 200;
        if (!Double.isNaN(this.getHeight())) {
            height = Math.max(this.getHeight(), 200);
        }
        Point pos = Tools.getStartLocation(parent, 400, height);
        setX(pos.x);
        setY(pos.y);
    }

}
