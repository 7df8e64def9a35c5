/*
 * Shows an undecorated dialog with one text field that either creates a new OnObsCPUToTextEvent or
 * edits an existing one. The constructor builds the layout, reads an optional insertion index from
 * args and wires the save handler. Calling setData afterwards switches the dialog into edit mode
 * and fills the field. On save, the text goes into the new or edited event, the parent
 * TouchButtonStage adds it or reloads, and the window hides.
 */
package app.integrations.obs.stages;

import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.utils.JavaFXUtils;

import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddObsCpuEventStage extends Stage {

    /**
     * Filled once by the static block below with four integer values; as a HashSet it keeps no
     * insertion order and drops duplicates.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);

    }

    private AddObsCpuEventStage ref = this;
    /**
     * Pointer position inside the scene at the last title-bar press; the drag handler subtracts it
     * from the screen position.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    private TextField updateTextfield;

    /**
     * Set only by setData; it decides whether saving edits editAction or creates a new event.
     */
    private boolean isEditing = false;
    private BaseAction editAction = null;

    /**
     * Stays -1 when args is empty; otherwise it is passed to addEvent as the position for a new
     * event.
     */
    private int resultIndex = -1;


    /**
     * @param parent
     * @param args   the last element, if any, is the index the new event is added at
     */
    public AddObsCpuEventStage(final Stage parent, Object[] args) {

        this.initStyle(StageStyle.UNDECORATED);

        StackPane p = new StackPane();
        JavaFXUtils.applyBaseStyling(p, this);
        p.getStylesheets().add("frames.css");
        p.getStyleClass().add("baseStage");

        if (args.length > 0) {
            // The last element must be an Integer or this cast throws ClassCastException; args of
            // {"x", 2} give an index of 2.
            resultIndex = (Integer) args[args.length - 1];
        }

        BorderPane root = new BorderPane();


        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                //save data...
                String inputValue = updateTextfield.getText();
                // Both casts below assume editAction is an OnObsCPUToTextEvent; the parent reloads
                // so its view shows the changed text.
                if (isEditing) {
                    ((OnObsCPUToTextEvent) editAction).setText(inputValue);
                    ((OnObsCPUToTextEvent) editAction).resetActionLineViews();
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).reloadActionsAndEvents();
                    }
                } else {
                    // With a parent that is not a TouchButtonStage, the new event is built but not
                    // handed to anything before the dialog hides.
                    OnObsCPUToTextEvent action = new OnObsCPUToTextEvent();
                    action.setText(inputValue);
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).addEvent(action, resultIndex);
                    }
                }
                // Runs in both branches, so saving always closes the dialog.
                hide();
            }


        }));

        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddObsCpuEventStage.Title"));
        setDraggable(titleBar);

        root.setTop(titleBar);
        // getLeftControls creates updateTextfield, so it has run before setData or the save
        // handler can read the field.
        root.setLeft(getLeftControls());
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());

        p.getChildren().add(root);

        Scene scene = new Scene(p, 550, 450);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);


        // Escape closes the dialog without saving; every key event reaching this handler is
        // consumed, Escape or not.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    hide();
                }
                event.consume();

            }
        });

    }

    /**
     * The pressed point stays under the cursor: a press at scene x 40 followed by a drag to screen
     * x 500 puts the window at x 460.
     */
    public void setDraggable(BorderPane title) {
        title.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();

            }
        });

        title.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY() - yOffset);
            }
        });
    }

    /**
     * left side layout
     * <p>
     * Explanation label, then the label and textfield for the update text.
     */
    private BorderPane getLeftControls() {

        BorderPane box = new BorderPane();
        Label lblExplain = new Label(Messages.getString("AddObsCpuEventStage.Label_explain"));
        lblExplain.setWrapText(true);
        lblExplain.setPrefWidth(500);
        lblExplain.setMaxWidth(500);
        lblExplain.getStyleClass().add("StandardLabel");

        box.setTop(lblExplain);

        Label lblPage = new Label(Messages.getString("AddObsCpuEventStage.Label_update_text"));
        lblPage.getStyleClass().add("StandardLabel");

        box.setLeft(lblPage);


        updateTextfield = new TextField();
        updateTextfield.getStyleClass().add("StandardTextfield");
        updateTextfield.setPrefWidth(400);
        updateTextfield.setMaxWidth(400);


        box.setRight(updateTextfield);

        BorderPane.setMargin(lblExplain, new Insets(23, 10, 10, 10));
        BorderPane.setMargin(lblPage, new Insets(23, 10, 10, 10));
        BorderPane.setMargin(updateTextfield, new Insets(20, 10, 10, 10));

        return box;
    }

    /**
     * middle side layout (empty)
     */
    private VBox getMiddelControls() {

        VBox box = new VBox(10);

        return box;
    }

    /**
     * right side layout (empty)
     */
    private VBox getRightControls() {

        VBox box = new VBox(10);

        return box;
    }

    /**
     * Call only after construction; an argument that is not an OnObsCPUToTextEvent throws
     * ClassCastException at the cast below.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        isEditing = true;
        updateTextfield.setText(((OnObsCPUToTextEvent) editAction).getText());
    }

}
