/*
 * Builds an undecorated JavaFX dialog for entering a PowerShell script path and an optional
 * command line. Labels sit on the left, text fields in the middle and a file-chooser button on the
 * right. The constructor assembles a BorderPane from the three builder methods and the shared
 * title and bottom bars, then wires Escape to hide the window and mouse drags to move it. The
 * chooser writes the chosen file's absolute path into the script field and saves its folder in
 * preferences for the next opening.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@Deprecated
public class AddRunPowershellScriptStage extends Stage {

    /**
     * ref and stage both point at this window, so anonymous handlers, whose own this is the
     * handler, can still hide or move it.
     */
    private AddRunPowershellScriptStage ref = this;
    private Stage parent;

    /**
     * Offsets of the press point inside the scene, written by the press handler and read by the
     * drag handler.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    private Stage stage = this;

    private TextField scriptPathTextfield;
    private TextField cmdLineTextfield;

    private boolean isEditing = false;

    private BaseAction editAction = null;

    public AddRunPowershellScriptStage(Stage parent, Object[] args) {
        this.parent = parent;

        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        BorderPane root = new BorderPane();
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        }));
        // The title bar includes a help entry whose text is loaded from the named resource.
        root.setTop(JavaFXUtils.addTitleBarHelp(this, Messages.getString("RunPowerScript.Title"), "/resources/help_run_powershell.txt"));
        root.setLeft(getLeftControls());
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());

        stageContainer.getChildren().add(root);

        // The scene has a fixed size of 600 by 200, and the dark fill shows behind the styled
        // container.
        Scene scene = new Scene(stageContainer, 600, 200);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                }
                // Every key event is consumed here, Escape or not, so none of them propagates past
                // the scene.
                event.consume();
            }
        });

        setDraggable(root);
    }

    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Records where inside the scene the press landed, so that dragging keeps that
                // point under the cursor.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The new window origin is the screen cursor minus the press offset, e.g. pressing
                // at scene x 40 and dragging to screen x 500 places the window at x 460.
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }
        });
    }

    private VBox getLeftControls() {
        VBox box = new VBox(20);

        Label appPath = new Label(Messages.getString("RunPowerScript.Label_script_path"));
        appPath.getStyleClass().add("StandardLabel");

        Label cmdLine = new Label(Messages.getString("RunPowerScript.Label_optional_command_line"));
        cmdLine.getStyleClass().add("StandardLabel");

        box.getChildren().add(appPath);
        box.getChildren().add(cmdLine);


        // The top margin of 32 pushes the first label down to line up with the script field, which
        // has a top margin of 30 in the middle column.
        VBox.setMargin(appPath, new Insets(32, 10, 0, 25));
        VBox.setMargin(cmdLine, new Insets(0, 10, 0, 25));

        return box;
    }

    private VBox getMiddelControls() {
        VBox box = new VBox(10);

        scriptPathTextfield = new TextField();
        scriptPathTextfield.getStyleClass().add("StandardTextfield");
        cmdLineTextfield = new TextField();
        cmdLineTextfield.getStyleClass().add("StandardTextfield");

        box.getChildren().add(scriptPathTextfield);
        box.getChildren().add(cmdLineTextfield);

        VBox.setMargin(scriptPathTextfield, new Insets(30, 10, 0, 0));
        VBox.setMargin(cmdLineTextfield, new Insets(0, 10, 0, 0));

        return box;
    }

    private VBox getRightControls() {
        // The saved folder is read once here and captured by the handler, so every click in this
        // dialog starts from the folder that was saved before the dialog opened.
        String lastPath = Pref.get().getLastPathScript();

        VBox box = new VBox(10);

        Button btn = new Button(Messages.getString("RunPowerScript.Button_choose"));
        btn.getStyleClass().add("StandardInframeButton");
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(Messages.getString("RunPowerScript.open_file_powershell_script_title"));
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter(Messages.getString("RunPowerScript.open_file_powershell_script_extension"), "*.ps1")
                );
                // A saved path is set as the initial directory only if it exists; otherwise the
                // chooser opens at its default location.
                File startingPathFile = new File(lastPath);
                if (startingPathFile.exists()) {
                    fileChooser.setInitialDirectory(startingPathFile);
                }
                // The dialog is owned by this stage, and a null result means the chooser was
                // cancelled and nothing changes.
                File chosenFile = fileChooser.showOpenDialog(stage);
                if (chosenFile != null) {
                    scriptPathTextfield.setText(chosenFile.getAbsolutePath());
                    // The parent folder is stored, not the file, so the next chooser opens in that
                    // folder.
                    Pref.get().setLastPathScript(chosenFile.getParent());
                }
            }
        });

        box.getChildren().add(btn);
        VBox.setMargin(btn, new Insets(30, 10, 0, 0));

        return box;
    }

    /**
     * Stores the action to be edited and marks the dialog as editing.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        isEditing = true;
    }
}
