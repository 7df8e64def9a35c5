/*
 * Shows an undecorated modal-style window for creating a custom state, or editing one, with an id,
 * a display name, a default value and a value type. The constructor builds the whole UI and wires
 * Cancel, Save, Escape and title-bar dragging. Callers that edit an existing state must call
 * setData after construction to fill the fields and lock the id. Save validates the trimmed input
 * and then hands it to ValueManager, either to update the existing entry or to add a new one under
 * stateFolder. The caller's OnResultListener then receives the saved Value, and the stage hides
 * itself.
 */
package app.section.values.stages;

import app.core.alert.TpPopup;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Stage to add a custom state.
 */
public class AddCustomStateStage extends Stage {

    // Reference for the stage for anonymous objects.
    private AddCustomStateStage ref = this;
    
    // Offsets for making the stage dragable.
    private double xOffset = 0;
    /**
     * Scene coordinates of the last mouse press on the title bar, read by the drag handler so the
     * stage keeps the same grab point under the cursor.
     */
    private double yOffset = 0;
    
    // UI.
    private TextField idField;
    private TextField prettyNameField;
    private TextField initValueField;
    private ComboBox<IntStringPair> typeSelector;
    private CheckBox persistentCheck;

    // Edit state.
    private boolean isEditing = false;
    /**
     * Set only by setData; isEditing decides in the Save handler whether ValueManager updates an
     * existing state or adds a new one.
     */
    private Value editState = null;

    /**
     * The constructor.
     * 
     * @param params any params supply from the caller.
     * @param onResultListener the event handler.
     * @param stateFolder the folder to store this state at.
     */
    public AddCustomStateStage(Object[] params, OnResultListener onResultListener, String stateFolder) {

        // Set stage type.
        initStyle(StageStyle.UNDECORATED);
        
        // Set root.
        StackPane stageContainer = new StackPane ();
        // The stylesheet and style class go on the outer container so the base stage look covers
        // every region of the BorderPane.
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");
        
        BorderPane root = new BorderPane();
        
        // Bottom controlls.
        root.setBottom(JavaFXUtils.addActionBottomControls(Messages.getString("General_cancel"), new EventHandler<ActionEvent>() { @Override public void handle(ActionEvent e) {
            // Cancel.
            ref.hide();
            // Cancel hides the stage before notifying the listener, so the listener runs with the
            // window already closed and nothing is saved.
            onResultListener.onCanceled();
        }}, Messages.getString("General_save"), new EventHandler<ActionEvent>() { @Override public void handle(ActionEvent e) {
            // Add or edit the custom state.
            
            // Check input.
            String id = idField.getText().trim();
            // All three text inputs are trimmed first, so an id of "  speed " is checked and saved
            // as "speed", and a whitespace-only name counts as empty.
            String name = prettyNameField.getText().trim();
            String def = initValueField.getText().trim();
            // The combo box value is passed on unchecked; it is null when the user picked no entry
            // and setData did not set one.
            IntStringPair valueType = typeSelector.getValue();
            // Only id and name are required; an empty default value is accepted and saved as an
            // empty string.
            if (id.isEmpty() || name.isEmpty()) {
                
                // Error.
                TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("BadCustomState.not_all_fields_supplied"));
                return;
            }
            // Only the space character is rejected, and only inside the trimmed id: "my id" fails
            // here, while " myid " has already become "myid" and passes.
            if (id.contains(" ")) {
                
                // Error.
                TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("BadCustomState.used_spaces_in_id"));
                return;
                
            }
            
            // Add the state.
            Value savedState = null;
            // In edit mode the id field is disabled and holds the id set by setData, so the update
            // targets that existing state and the duplicate check below is skipped.
            if (isEditing) {
                
                // Update existing state.
                savedState = ValueManager.get().updateAndSave(
                        id, name, def, valueType);
            }
            else {
                
                // Check if id is not already used.
                if (ValueManager.get().doesIdExist(id)) {
                    
                    // Error.
                    TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("BadCustomState.id_already_in_use"));
                    return;
                }

                // Add new state.
                savedState = ValueManager.get().addAndSave(
                        id, name, def, valueType, stateFolder);
            }
            
            // Fire event.
            onResultListener.onSuccess(savedState);
            
            // Close stage.
            ref.hide();
            
        }}));
        
        // Add top bar.
        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddCustomStateStage.Title"));
        // Dragging is attached to the title bar only, because the undecorated style removes the
        // window frame the user would normally drag.
        setDraggable(titleBar);
        root.setTop(titleBar);
        
        // Add the content.
        root.setLeft(getLeftControls());
        // The middle and right regions are currently empty boxes; all inputs live in the left
        // column.
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());
        
        // Add to root.
        stageContainer.getChildren().add(root);
        
        // Set scene.
        Scene scene = new Scene(stageContainer, 450, 650);
        // The scene fill matches the dark stage background so no default white shows around the
        // styled container.
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);
        
        // Add key listener.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() { @Override public void handle(KeyEvent event) {
            // Escape hides the stage directly without going through the cancel handler. Every key
            // event on the scene is consumed, not just Escape.
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                ref.hide();
            }
            event.consume();
        }});
        
        // Get size and position.
        Point pos = Tools.getStartLocation(MainStage.ref, 450, 500);
        
        // Set position.
        setX(pos.x);
        setY(pos.y);
    }
    
    /**
     * Called by us to make a stage draggable.
     * 
     * @param root the root to make draggable (used to drag the stage).
     */
    public void setDraggable(BorderPane root) {
        
        // We need to add an offset because the location is not where we want the stage to be placed but
        // where we positioned the mouse to start dragging.
        // We need to save the location of the mouse cursor when it started dragging to correctly
        // calculate the final position of our stage during dragging.
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            // Stores where inside the window the press happened. For example, pressing at scene
            // (30, 10) means the stage corner stays 30 px left of and 10 px above the cursor.
            @Override public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        
        // Move stage when title bar is dragged.
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                // These calculations take into account the stage offset.
                ref.setX(event.getScreenX() - xOffset);
                // Continuing the example, dragging to screen (500, 300) places the stage at (470,
                // 290), so the window moves with the cursor instead of jumping to it.
                ref.setY(event.getScreenY() - yOffset);
            }
        });
    }
    
    /**
     * Returns the left controls.
     * 
     * @return the VBox with controls.
     */
    private VBox getLeftControls() {
        
        // The box to return.
        VBox box = new VBox();
        
        // Set margin.
        BorderPane.setMargin(box, new Insets(20, 20, 20, 20));
        
        // Create ID.
        HBox idLine = new HBox(10);
        Label lbl = new Label(Messages.getString("AddCustomStateStage.label_custom_state_id"));
        lbl.getStyleClass().add("StandardLabelBold");
        JavaFXUtils.setNodeExactWidth(lbl, 200);
        idField = new TextField();
        // During construction isEditing is still false, so this branch does not disable the field;
        // setData disables it when edit data arrives.
        if (isEditing) {
            // The id can't be edited.
            idField.setDisable(true);
        }
        JavaFXUtils.setNodeExactWidth(idField, 200);
        idField.getStyleClass().add("StandardTextfield");
        idLine.getChildren().addAll(lbl, idField);
        // The 4 px top margin shifts each label down to line up with the text inside the field
        // beside it.
        HBox.setMargin(lbl, new Insets(4, 0, 0, 0));
        VBox.setMargin(idLine, new Insets(10, 0, 30, 0));
        
        // Add explanation text.
        Label explanationLabel = new Label(Messages.getString("AddCustomStateStage.label_custom_state_id_explanation"));
        explanationLabel.setWrapText(true);
        explanationLabel.getStyleClass().add("washedWhiteLabel");
        JavaFXUtils.setNodeExactWidth(explanationLabel, 410);
        
        // Pretty name line.
        HBox prettyNameLine = new HBox(10);
        lbl = new Label(Messages.getString("AddCustomStateStage.label_custom_state_pretty_name"));
        lbl.getStyleClass().add("StandardLabelBold");
        JavaFXUtils.setNodeExactWidth(lbl, 200);
        prettyNameField = new TextField();
        JavaFXUtils.setNodeExactWidth(prettyNameField, 200);
        prettyNameField.getStyleClass().add("StandardTextfield");
        prettyNameLine.getChildren().addAll(lbl, prettyNameField);
        HBox.setMargin(lbl, new Insets(4, 0, 0, 0));
        VBox.setMargin(prettyNameLine, new Insets(10, 0, 30, 0));
        
        // Add explanation text.
        Label explanationLabel2 = new Label(Messages.getString("AddCustomStateStage.label_custom_state_pretty_name_explanation"));
        explanationLabel2.setWrapText(true);
        explanationLabel2.getStyleClass().add("washedWhiteLabel");
        JavaFXUtils.setNodeExactWidth(explanationLabel2, 410);
        
        // Default state.
        HBox defaultLine = new HBox(10);
        lbl = new Label(Messages.getString("AddCustomStateStage.label_custom_state_default_value"));
        lbl.getStyleClass().add("StandardLabelBold");
        JavaFXUtils.setNodeExactWidth(lbl, 200);
        initValueField = new TextField();
        JavaFXUtils.setNodeExactWidth(initValueField, 200);
        initValueField.getStyleClass().add("StandardTextfield");
        defaultLine.getChildren().addAll(lbl, initValueField);
        HBox.setMargin(lbl, new Insets(4, 0, 0, 0));
        VBox.setMargin(defaultLine, new Insets(10, 0, 30, 0));

        // Add explanation text.
        Label explanationLabel3 = new Label(Messages.getString("AddCustomStateStage.label_custom_state_default_value_explanation"));
        explanationLabel3.setWrapText(true);
        explanationLabel3.getStyleClass().add("washedWhiteLabel");
        JavaFXUtils.setNodeExactWidth(explanationLabel3, 410);

        // Value type.
        Label valueTypeExplanationLabel = new Label(Messages.getString("AddValueStage.label_value_type_explanation"));
        valueTypeExplanationLabel.setWrapText(true);
        valueTypeExplanationLabel.getStyleClass().add("washedWhiteLabel");
        JavaFXUtils.setNodeExactWidth(valueTypeExplanationLabel, 410);
        HBox typeLine = new HBox(10);
        lbl = new Label(Messages.getString("AddValueStage.label_value_type"));
        lbl.getStyleClass().add("StandardLabelBold");
        JavaFXUtils.setNodeExactWidth(lbl, 200);
        typeSelector = new ComboBox<IntStringPair>();
        // Each entry pairs an integer type code with its localized label; the Save handler passes
        // the whole pair, not just the code, to ValueManager.
        typeSelector.getItems().add(new IntStringPair(-1, Messages.getString("Global.freeform")));
        typeSelector.getItems().add(new IntStringPair(0, Messages.getString("Global.text")));
        typeSelector.getItems().add(new IntStringPair(1, Messages.getString("Global.number")));
        typeSelector.getItems().add(new IntStringPair(3, Messages.getString("Global.time")));
        JavaFXUtils.setNodeExactWidth(typeSelector, 200);
        typeSelector.getStyleClass().add("StandardComboBox");
        typeLine.getChildren().addAll(lbl, typeSelector);
        HBox.setMargin(lbl, new Insets(4, 0, 0, 0));
        VBox.setMargin(typeLine, new Insets(10, 0, 30, 0));
        
        // Persistent.
        persistentCheck = new CheckBox(Messages.getString("AddValueStage.label_value_is_persistent"));
        JavaFXUtils.setNodeExactWidth(persistentCheck, 410);
        persistentCheck.getStyleClass().add("StandardLabel");
        persistentCheck.setWrapText(true);
        VBox.setMargin(persistentCheck, new Insets(30, 0, 0, 0));

        // Add to box.
        box.getChildren().addAll(
                explanationLabel,
                idLine,
                explanationLabel2,
                prettyNameLine,
                explanationLabel3,
                defaultLine,
                valueTypeExplanationLabel,
                typeLine);
        
        // Return the box.
        return box;
    }
    
    /**
     * Returns the middle controls.
     * 
     * @return the VBox with controls.
     */
    private VBox getMiddelControls() {
        
        // The box to return.
        VBox box = new VBox(10);
        
        // Done.
        return box;
    }
    
    /**
     * Returns the right controls.
     * 
     * @return the VBox with controls.
     */
    private VBox getRightControls() {
        
        // The box to return.
        VBox box = new VBox(10);
        
        // Done.
        return box;
    }
    
    /**
     * Set the data to edit.
     * 
     * @param editCustomState the custom state to edit.
     */
    public void setData(Value editCustomState) {
        
        // Save data.
        isEditing = true;
        // Both the flag and the state are stored before the fields are filled, so a Save after
        // this call goes down the update path.
        editState = editCustomState;

        // Set UI data.
        if (idField != null) {
            // The null checks matter only if setData runs before the constructor has built the
            // fields; after construction all four are non-null and get filled.
            idField.setText(editCustomState.getId());
            // Locking the id keeps the key that the update path relies on, since Save reads the id
            // back from this field.
            idField.setDisable(true);
        }
        if (prettyNameField != null) {
            prettyNameField.setText(editCustomState.getPrettyName());
        }
        if (initValueField != null) {
            initValueField.setText(editCustomState.getDefaultValue());
        }
        if (typeSelector != null) {
            // Selects the entry returned by the state itself; it shows as chosen only if it
            // matches one of the items added in getLeftControls.
            typeSelector.setValue(editCustomState.getTypeComboBoxItem());
        }
    }
    
    /*
     * Event handler.
     */
    
    public interface OnResultListener {
        /**
         * Receives the Value returned by ValueManager's add or update call, after validation has
         * passed and just before the stage hides.
         */
        public void onSuccess(Value newState);
        /**
         * Called only from the Cancel button; closing with Escape does not trigger it.
         */
        public void onCanceled();
    }
}
