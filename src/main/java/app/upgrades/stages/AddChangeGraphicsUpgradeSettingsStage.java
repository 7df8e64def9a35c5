/*
 * Builds an undecorated dialog that creates or edits a ChangeGraphicsUpgradeSettingsAction. The
 * constructor assembles a title bar, a scroll panel and the OK controls. The scroll panel holds an
 * upgrade combobox above a settings container, and choosing an entry loads that upgrade model and
 * draws its settings into the container. setData is called after construction and switches the
 * dialog into edit mode for an existing action. On OK, the chosen upgrade's id and JSON text are
 * written under "kUI" and "kUD", then the action is handed to the parent or the parent is told to
 * reload; Escape hides the dialog without writing anything.
 */
package app.upgrades.stages;

import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.utils.JavaFXUtils;

import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

//This stage loads the selected upgrade model and lets the user edit its settings for the action
public class AddChangeGraphicsUpgradeSettingsStage extends Stage{

    //Ids of the contexts this stage is allowed in
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static{
        // Filled once when the class loads, before any instance exists.
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(4);
    }

    //Self reference while still inside the constructor
    private AddChangeGraphicsUpgradeSettingsStage ref = this;

    //dragging the window
    private double xOffset = 0;
    /**
     * Scene coordinates of the last mouse press on the title bar, used by setDraggable to keep
     * that point under the cursor.
     */
    private double yOffset = 0;

    //constants for defining the window size
    private final int WINDOW_WIDTH = 400;
    private final int WINDOW_HEIGHT = 400;

    //It needs to know the current upgrade so we can drive that
    private BaseUpgradeModel currentUpgrade;

    //Used for edit
    private boolean isEditing = false;
    /**
     * Set only by setData; while isEditing is false it stays null and the OK handler never reads
     * it.
     */
    private ChangeGraphicsUpgradeSettingsAction editAction = null;

    /**
     * Created in getLeftControls during construction, so setData can rely on it being non-null.
     */
    private ComboBox<String> guPack;
    /**
     * Replaced in getLeftControls; the selected upgrade model draws its settings controls into it,
     * and it is emptied when the selection has no model.
     */
    private VBox guSettingsContainer = new VBox();

    //The result index
    private int resultIndex = -1;

    /**
     * args may be null or empty; otherwise its last element is taken as the insert position passed
     * to a TouchButtonStage parent.
     */
    public AddChangeGraphicsUpgradeSettingsStage(Stage parent, Object[] args){
        // Must run before the stage is first shown; without native decorations, the custom title
        // bar and setDraggable provide closing and moving.
        this.initStyle(StageStyle.UNDECORATED);

         StackPane stageContainer = new StackPane();
         JavaFXUtils.applyBaseStyling(stageContainer,this);
         stageContainer.getStylesheets().add("frames.css");
         stageContainer.getStyleClass().add("baseStage");

         if(args != null && args.length > 0){
            // Unboxing cast: a last element that is not an Integer throws ClassCastException, and
            // a null one throws NullPointerException.
            resultIndex = (int)args[args.length-1];
         }

        //Setup main layout
        BorderPane root = new BorderPane();
        
        //Add bottom controls                   
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {              

                // In edit mode the existing action is rewritten in place rather than added again,
                // so the parent only has to refresh its lists.
                if(isEditing){
                    //Update the data of the action
                    if(currentUpgrade == null){
                        // With no upgrade selected, the id -1 and an empty settings string are
                        // stored.
                        editAction.updateData("kUI", -1);
                        editAction.updateData("kUD", "");
                    }
                    else{
                        // The id lets setData find the model again, and the JSON text from
                        // toJsonString is what setData later passes to loadData.
                        editAction.updateData("kUI", currentUpgrade.getId());
                        editAction.updateData("kUD", currentUpgrade.toJsonString());
                    }
                    
                    editAction.resetActionLineViews();
                    // A parent of any other type gets no reload here, and in the add branch it
                    // never receives the new action.
                    if(parent instanceof TouchButtonStage){
                        ((TouchButtonStage)parent).reloadActionsAndEvents();
                    }else if(parent instanceof FlowEditorStage){
                        ((FlowEditorStage)parent).reloadActionsAndEvents();
                    }                
                }
                else{                   

                    //Add new instance of the action
                    ChangeGraphicsUpgradeSettingsAction action = new ChangeGraphicsUpgradeSettingsAction();
                    // Same data as the edit branch, written into a fresh action.
                    if(currentUpgrade == null){
                        action.updateData("kUI", -1);
                        action.updateData("kUD", "");
                    }
                    else{
                        action.updateData("kUI", currentUpgrade.getId());
                        action.updateData("kUD", currentUpgrade.toJsonString());
                    }

                    //append to the parent stage
                    if(parent instanceof TouchButtonStage){
                        ((TouchButtonStage)parent).addAction(action, resultIndex);
                    }else if(parent instanceof FlowEditorStage){
                        ((FlowEditorStage)parent).addAction(action);        
                    }

                }

                // ref is needed because inside this anonymous handler, this refers to the
                // EventHandler, not the stage.
                ref.hide();
            }
        }));

		//Add the title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddChangeButtonVisualsAction.Title"));
        // Dragging is bound to the title bar only, so presses elsewhere in the dialog do not move
        // the window.
        this.setDraggable(titleBar);
		root.setTop(titleBar);

        //Add the upgrade selection view
        root.setLeft(getLeftControls());

        //Add the layout to the container
        stageContainer.getChildren().add(root);
        
        //Init scene
        Scene scene = new Scene(stageContainer, WINDOW_WIDTH, WINDOW_HEIGHT);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);
        
        //Key pressed
        scene.setOnKeyPressed(new EventHandler<KeyEvent>(){
            public void handle(KeyEvent ev){
                if (ev.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                }
                // Every key press is consumed, not only Escape.
                ev.consume();
            }
        });
    }

    /**
     * Keeps the pressed point under the cursor: a press at scene x 50 followed by a drag to screen
     * x 300 puts the window at x 250.
     */
    public void setDraggable(BorderPane root){
        //add dragging
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    xOffset = event.getSceneX();
                    yOffset = event.getSceneY();
                }
            });
            root.setOnMouseDragged(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Screen position minus the stored scene offset gives the window's new
                    // top-left corner.
                    ref.setX(event.getScreenX() - xOffset);
                    ref.setY(event.getScreenY() - yOffset);
                }
            });
    }

    //This is the left panel
    private ScrollPane getLeftControls(){
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("OnPressActionScrollPane"); 
        VBox guContainer = new VBox();
        scrollPane.setContent(guContainer);
        // Equals WINDOW_WIDTH, so the panel spans the whole dialog.
        scrollPane.setPrefWidth(400);

        //this container will contain all the required settings we need of the item we're adding
        guSettingsContainer = new VBox();

        // Min, preferred and max widths are all 180, which fixes the width whatever the entry
        // lengths.
        guPack = new ComboBox<String>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(180d);
        guPack.setMaxWidth(180d);
        guPack.setMinWidth(180d);
        // The same argument 1 is passed to createSettingsVisuals when an entry is chosen.
        UpgradeApi.fillGraphicsUpdateList(guPack,1);        
        // Set before the listener is attached, so this initial value loads nothing and
        // currentUpgrade stays null.
        guPack.setValue("No Upgrade");
        guPack.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            
            //load the settings of the selected upgrade, or clear them
            BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
            if(model != null){
                currentUpgrade = model;
                currentUpgrade.clearSettings();
                // ref is passed so the settings visuals are built against this stage.
                currentUpgrade.createSettingsVisuals(guSettingsContainer,1,ref);
            }
            else{
                // currentUpgrade becomes null as well, so a later OK stores -1 and an empty
                // string.
                guSettingsContainer.getChildren().clear();
                currentUpgrade = null;
            }
            
        });

        guContainer.getChildren().add(guPack);
        // Adding in this order places the combobox above the settings it controls.
        guContainer.getChildren().add(guSettingsContainer);

        //Add margins
        VBox.setMargin(guPack, new Insets(20,0,0,40)); 
        VBox.setMargin(guSettingsContainer, new Insets(10,0,30,40)); 

        return scrollPane;
    }

    //Set the action
    public void setData(ChangeGraphicsUpgradeSettingsAction editAction){
        // isEditing becomes true even if no model matches the stored id; in that case OK rewrites
        // the action from whatever is selected at that time.
        this.editAction = editAction;
        this.isEditing = true;

        //Set the current model
        BaseUpgradeModel model = UpgradeApi.getUpgradeModel((int)editAction.getData("kUI"));
        if(model != null){
            currentUpgrade = model;
            // Changing the combobox value fires the selection listener above before the following
            // lines run.
            guPack.setValue(model.getTitle());

            //create the settings
            currentUpgrade.createSettingsVisuals(guSettingsContainer,1,ref);

            //set the data
            currentUpgrade.loadData((String)editAction.getData("kUD"));
            // loadData receives the JSON text written by toJsonString in the OK handler, and only
            // after that is updateVisuals called.
            currentUpgrade.updateVisuals();
        }
    }    

}
