/*
 * Information alert whose body is a message followed by rows of icon and text. Callers queue rows
 * with addLine; createAndShow then builds the content from the message and every queued row and
 * shows the alert, blocking or not. The constructor already places the alert from a parent
 * rectangle, as TPAlertInfo does.
 */
package app.core.alert;

import app.utils.ImagePool;
import app.utils.Tools;

import java.awt.Point;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class TPAlertTitleAndListIconTextOk extends Alert {

    /**
     * Pairs of icon key and text, kept in insertion order, which is the order the rows appear.
     */
    private ArrayList<Pair<String, String>> lines = new ArrayList<>();
    private String msg = "";

    public TPAlertTitleAndListIconTextOk(String title, String msg, double parentX, double parentY, double parentWidth, double parentHeight) {
        super(AlertType.INFORMATION, msg, new ButtonType[0]);
        this.msg = msg;
        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);
        setWidth(400);

        setHeaderText(title);
        setContentText(msg);
        getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

        // The height falls back to 200 while it is still unknown before showing, and never goes
        // below 200.
        double height = 200;
        if (!Double.isNaN(this.getHeight())) {
            height = Math.max(this.getHeight(), 200);
        }
        Point pos = Tools.getStartLocation(400, height, parentX, parentY, parentWidth, parentHeight);
        setX(pos.x);
        setY(pos.y);
    }


    public void addLine(String icon, String text) {
        lines.add(new javafx.util.Pair<>(icon, text));
    }


    public void createAndShow(boolean shouldWait) {
        VBox container = new VBox(10);

        Label lbl = new Label(msg);
        container.getChildren().add(lbl);
        VBox.setMargin(lbl, new Insets(10, 0, 20, 0));

        for (javafx.util.Pair<String, String> line : lines) {
            HBox linebox = new HBox(15);
            // The icon is requested from ImagePool at 32 by 32, matching the label's minimum
            // height so short text rows line up with their icon.
            linebox.getChildren().add(new ImageView(ImagePool.get().getImage(line.getKey(), 32, 32)));

            Label lineLbl = new Label(line.getValue());
            lineLbl.setWrapText(true);
            lineLbl.setMinHeight(32);
            lineLbl.setPadding(new Insets(0, 30, 0, 0));

            linebox.getChildren().add(lineLbl);
            container.getChildren().add(linebox);
        }


        // The content is replaced on each call, so calling again rebuilds it from all rows added
        // so far.
        getDialogPane().setContent(container);


        // true blocks until the alert is closed; false returns at once.
        if (shouldWait) {
            showAndWait();
        } else {
            show();
        }
    }
}
