/*
 * Undecorated window that shows a fixed message under a "Progress" title bar, with text only and
 * no progress indicator. The title bar doubles as the drag handle, and the owner closes the window
 * through closeStage. The message is read once when the content is built, so calling setMsg
 * afterwards changes the field but not the label.
 */
package app.core.alert;

import app.utils.JavaFXUtils;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressDialog extends Stage {

    /**
     * Self-reference the drag handlers use to move this stage.
     */
    private ProgressDialog ref = this;

    /**
     * Pointer position inside the scene at mouse press, shared between the press and drag
     * handlers.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    private String title = "";
    private String msg = "";

    public static ProgressDialog newInstance(Stage ref, String message) {
        // Returns a new dialog that is not yet shown; the caller must call show.
        return new ProgressDialog(message);
    }


    public ProgressDialog(String message) {
        super();
        msg = message;

        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        BorderPane root = new BorderPane();
        BorderPane titleBar = JavaFXUtils.addTitleBarWithoutControls("Progress");
        setDraggable(titleBar);
        root.setTop(titleBar);

        root.setLeft(getLeftControls());
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());

        stageContainer.getChildren().add(root);

        // A fixed 500 by 80 scene with a dark fill behind the styled container.
        Scene scene = new Scene(stageContainer, 500, 80);
        scene.setFill(Color.valueOf("#1e1e1e"));

        setScene(scene);
    }


    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Recording the grab point in scene coordinates lets the drag keep that point
                // under the cursor.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });


        root.setOnMouseDragged(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Example: pressed at scene (30,10) and dragged to screen (530,310), the stage
                // moves to (500,300).
                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY() - yOffset);
            }
        });
    }


    private VBox getLeftControls() {
        VBox box = new VBox(20);

        Label lbl = new Label(msg);
        lbl.getStyleClass().add("whiteLabel");
        VBox.setMargin(lbl, new Insets(10, 10, 10, 10));
        box.getChildren().add(lbl);

        return box;
    }


    private VBox getMiddelControls() {
        VBox box = new VBox(10);

        return box;
    }


    private VBox getRightControls() {
        VBox box = new VBox(10);

        return box;
    }


    public void closeStage() {
        close();
    }


    public String getProgressTitle() {
        return title;
    }

    /**
     * Only stored; the title bar text was set to Progress in the constructor, so this does not
     * change it.
     */
    public void setProgressTitle(String title) {
        this.title = title;
    }


    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
